/*
 * Holds a fixed pair of include and exclude pattern lists used to filter file lists. Null
 * arguments become empty lists, and both getters return read-only wrappers. A shared default
 * instance has both lists empty, so isEmpty on it returns true.
 */
package com.vmware.ph.dataset;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * This class captures include and exclude patterns used when filtering
 * file lists
 */
public final class FileListFilter {
   public static final FileListFilter DEFAULT_FILE_LIST_FILTER = defaultFileListFilter();

   private final List<String> includePatterns;
   private final List<String> excludePatterns;

   /**
    * Default constructor
    */
   private FileListFilter() {
      // Passing two nulls gives an instance with two empty lists, like the default one.
      this(null, null);
   }

   public FileListFilter(
            @Nullable final List<String> includePatterns,
            @Nullable final List<String> excludePatterns) {
      this.includePatterns = unmodifiableList(includePatterns);
      this.excludePatterns = unmodifiableList(excludePatterns);
   }

   private List<String> unmodifiableList(final List<String> patterns) {
      // Null means no patterns, so callers never see a null list.
      final List<String> list = null == patterns ? Collections.EMPTY_LIST
               : patterns;
      // The wrapper is a view, not a copy: later changes to the caller's list still show through
      // it.
      return Collections.unmodifiableList(list);
   }

   /**
    * Bundle of include patterns
    */
   public List<String> getIncludePatterns() {
      return this.includePatterns;
   }

   /**
    * Bundle of exclude patterns
    */
   public List<String> getExcludePatterns() {
      return this.excludePatterns;
   }

   private static final FileListFilter defaultFileListFilter() {
      final List<String> empty = Collections.emptyList();
      return new FileListFilter(empty, empty);
   }

   @Override
   public String toString() {
      return "FileListFilter[" + "includePatterns=" + this.includePatterns
               + "," + "excludePatterns=" + this.excludePatterns + "]";
   }

   /**
    * Check if neither include nor exclude patterns are set
    */
   public boolean isEmpty() {
      // Both lists must be empty; for example, no includes with one exclude pattern returns false.
      final boolean doesntHaveIncluded = 0 == getIncludePatterns().size();
      final boolean doesntHaveExcluded = 0 == getExcludePatterns().size();
      return doesntHaveIncluded && doesntHaveExcluded;
   }
}
