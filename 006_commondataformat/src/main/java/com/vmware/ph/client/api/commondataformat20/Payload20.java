package com.vmware.ph.client.api.commondataformat20;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.types.JsonLd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The {@link Payload20} representation; holds the CDFs it was built from, also split by kind.
 */
public class Payload20 implements Payload {
    /**
     * The builder is not thread-safe. It drops null CDFs that are added one at a time, and
     * accumulates everything in insertion order, keeping duplicates.
     */
    public static class Builder {
        List<CdfAble> cdfs = new ArrayList<CdfAble>();

        /**
         * Adds a CDF to the payload
         * 
         * @param cdf the CDF that should be added to the {@link Payload20}
         * @return the {@link Builder} that was extended with the cdf
         */
        public Builder add(CdfAble cdf) {
            if (null != cdf) {
                cdfs.add(cdf);
            }
            return this;
        }

        /**
         * Adds a list of CDFs to the payload
         * 
         * @param cdfables a collection of CDFs that should be added to the {@link Payload20}
         * @return the {@link Builder} that was extended with the cdfables
         */
        public Builder add(Collection<CdfAble> cdfables) {
            if (null != cdfables) {
                // The collection is added as a whole. Null elements inside it are not filtered
                // out, unlike with add(CdfAble).
                cdfs.addAll(cdfables);
            }
            return this;
        }

        /**
         * Adds all objects from a payload
         * 
         * @param payload all cdfs from the payload are added to this {@link Payload20}
         * @return the {@link Builder} that was extended with the cdfs from the payload
         */
        public Builder add(Payload20 payload) {
            if (null != payload) {
                cdfs.addAll(payload.getCdfs());
            }
            return this;
        }

        /**
         * Builds the {@link Payload20} object without any constraint checks
         */
        public Payload20 build() {
            // The constructor copies cdfs into a new list, so later add calls on this builder do
            // not change a payload that was already built.
            return new Payload20(cdfs);
        }

        @Override
        public String toString() {
            return Payload20.class.getSimpleName() + "." + Builder.class.getSimpleName() + cdfs;
        }
    }

    protected final List<CdfAble> _cdfs;

    protected List<FreeFormData> _freeforms = null;
    protected List<Resource> _resources = null;
    protected List<JsonLd> _jsons = null;

    /**
     * Sorts each CDF into the typed lists by instanceof. These checks are independent, so one
     * object that implements several types shows up in several lists. Every CDF is also kept in
     * _cdfs in its original order. A null cdfables collection throws NullPointerException.
     */
    protected Payload20(Collection<CdfAble> cdfables) {
        List<FreeFormData> freeforms = new ArrayList<FreeFormData>();
        List<Resource> resources = new ArrayList<Resource>();
        List<JsonLd> jsons = new ArrayList<JsonLd>();
        List<CdfAble> list = new ArrayList<CdfAble>();

        for (CdfAble cdf : cdfables) {
            if (cdf instanceof FreeFormData) {
                freeforms.add((FreeFormData) cdf);
            }
            if (cdf instanceof Resource) {
                resources.add((Resource) cdf);
            }
            if (cdf instanceof JsonLd) {
                jsons.add((JsonLd) cdf);
            }
            list.add(cdf);
        }

        // These lists were just created, so they are never null here, and the getters below never
        // return null for objects built by this constructor.
        if (null != freeforms) {
            _freeforms = freeforms;
        }
        if (null != resources) {
            _resources = resources;
        }
        if (null != jsons) {
            _jsons = jsons;
        }
        _cdfs = list;
    }

    public List<FreeFormData> getFreeforms() {
        return _freeforms;
    }

    public List<Resource> getResources() {
        return _resources;
    }

    public List<JsonLd> getJsons() {
        return _jsons;
    }

    /**
     * @return a collection of all CDFs
     */
    public List<CdfAble> getCdfs() {
        return _cdfs;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses all four lists, but equality compares only _cdfs. This is still
        // consistent, because the typed lists are derived from _cdfs.
        result = prime * result + ((_cdfs == null) ? 0 : _cdfs.hashCode());
        result = prime * result + ((_freeforms == null) ? 0 : _freeforms.hashCode());
        result = prime * result + ((_jsons == null) ? 0 : _jsons.hashCode());
        result = prime * result + ((_resources == null) ? 0 : _resources.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (null == obj)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Payload20 other = (Payload20) obj;

        return _cdfs.equals(other._cdfs);
    }

    @Override
    public String toString() {
        // The resource, freeform and json counts are taken from the typed lists, so together they
        // can add up to more or less than the cdfs count.
        return new StringBuilder().append(getClass().getSimpleName()).append("[Contains ")
                .append(_cdfs.size()).append(" cdfs (").append(_resources.size())
                .append(" resources,").append(_freeforms.size()).append(" freeforms, ")
                .append(_jsons.size()).append(" jsons").append("): ").append(_cdfs).append("]")
                .toString();
    }

}
