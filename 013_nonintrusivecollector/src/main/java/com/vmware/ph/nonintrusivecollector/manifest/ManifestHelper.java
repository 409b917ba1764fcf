/*
 * Consumes the manifest envelope in three steps. It parses the envelope from JSON, picks the Esx
 * manifest that matches a given version, and builds a FileListFilter from that manifest's include
 * and exclude patterns, with path separators adapted to the OS.
 */
package com.vmware.ph.nonintrusivecollector.manifest;

import com.vmware.ph.common.JacksonSerializer;
import com.vmware.ph.dataset.FileListFilter;
import com.vmware.ph.dataset.ProductVersion;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestHelper {
   private final Logger log = LoggerFactory.getLogger(getClass());

   /**
    * Returns the first EsxWithVersion whose parsed version equals esxVersion, or else the default,
    * which may be null. An entry whose version fails to parse is logged and skipped.
    */
   @Nullable
   public Esx getEsxManifest(Envelope env, ProductVersion esxVersion) {
      Esx res = env.defaultEsxManifest;

      if (null != env.esxManifestForVersion) {
         for (final EsxWithVersion emf : env.esxManifestForVersion) {
            try {
               if (esxVersion.equals(new ProductVersion(emf.esxVersion))) {
                  res = emf;
                  break;
               }
            } catch (final Exception e) {
               log.warn("Error parsing  {}.version from {}. Continuing with other manifests, if any.",
                     EsxWithVersion.class.getSimpleName(), emf.esxVersion);
            }
         }
      }
      
      return res;
   }

   /**
    * Returns null instead of throwing when the JSON can't be read, so callers must check for null.
    */
   public Envelope deserializeManifest(String json) {
      final JacksonSerializer js = new JacksonSerializer();
      try {
         return js.readValue(json, Envelope.class);
      } catch (final IOException e) {
         final String msg = String.format(
               "Failed deserializing %1$s from [%2$s]. Returning null instead of manifest ...", Envelope.class, json);
         log.warn(msg, e);
         return null;
      }
   }

   public FileListFilter getFileListFilter(Esx esxManifests) {
      return new FileListFilter(toOsDependentPatternList(esxManifests.fileFilterForIncluded),
            toOsDependentPatternList(esxManifests.fileFilterForExcluded));
   }

   private static List<String> toOsDependentPatternList(String[] linuxPathPattern) {
      List<String> res = new LinkedList<>();
      final boolean isWin = 0 <= System.getProperty("os.name").toLowerCase().indexOf("win");
      for (String s : linuxPathPattern) {
         if (isWin) {
            s = s.replace('/', '\\');
         }
         res.add(s);
      }
      return res;
   }
}
