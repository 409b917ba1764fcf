package com.vmware.ph.admin.data;

import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class encapsulates the target dataset for upload, including <br>
 * 1. whether collect from new entities <br>
 * 2. the inclusion and exclusion lists, each of which consists of a set of <br>
 * inventory entities
 *
 *
 */
public final class JDataset extends BaseData {

   private boolean collectFromNewEntities;
   private Set<JEntity> included;
   private Set<JEntity> excluded;

   protected JDataset() {
   }

   public JDataset(boolean collectFromNewEntities, Set<JEntity> included, Set<JEntity> excluded) {
      super();

      this.collectFromNewEntities = collectFromNewEntities;
      this.included = included;
      this.excluded = excluded;
   }

   public boolean isCollectFromNewEntities() {
      return collectFromNewEntities;
   }

   public Set<JEntity> getIncluded() {
      return included;
   }

   public Set<JEntity> getExcluded() {
      return excluded;
   }

   @Override
   public int hashCode() {
      return new HashCodeBuilder(29, 105)
            .append(collectFromNewEntities)
            .append(included)
            .append(excluded)
            .build();
   }

   @Override
   public boolean equals(Object obj) {

      if (obj == null) {
         return false;
      }
      if (this == obj) {
         return true;
      }
      if (obj instanceof JDataset) {
         JDataset rhs = (JDataset)obj;
         return collectFromNewEntities == rhs.collectFromNewEntities
               && ObjectUtils.equals(included, rhs.included)
               && ObjectUtils.equals(excluded, rhs.excluded);
      }
      return false;
   }
}
