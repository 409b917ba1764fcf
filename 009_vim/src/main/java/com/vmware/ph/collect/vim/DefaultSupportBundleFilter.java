package com.vmware.ph.collect.vim;

import com.vmware.ph.dataset.FileListFilter;
import com.vmware.ph.utils.Exceptions;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSupportBundleFilter implements SupportBundleFilter {
	static final Logger log = LoggerFactory.getLogger(DefaultSupportBundleFilter.class);

	@Override
	public void applyFilter(FileListFilter filter, File folder) {
		Exceptions.traceEnteringWithInput(log, "Applying file filter " + filter + " on folder " + folder.getAbsolutePath());
		FileFilter includeFilesFilter = null;

		if (filter.getIncludePatterns() != null && filter.getIncludePatterns().size() > 0) {
			List<String> includePatterns = prepareFilteringPatterns(filter.getIncludePatterns());
			includeFilesFilter = new FullPathFileFilter(includePatterns);
			log.trace("Created filter to include files with patterns: " + includePatterns);
		}

		FileFilter excludeFilesFilter = null;
		if (filter.getExcludePatterns() != null && filter.getExcludePatterns().size() > 0) {
			List<String> excludePatterns = prepareFilteringPatterns(filter.getExcludePatterns());
			excludeFilesFilter = new FullPathFileFilter(excludePatterns);
			log.trace("Created filter to exclude files with patterns: " + excludePatterns);
		}

		// Exclusions run first, so an excluded file is deleted even when an include pattern also
		// matches it.
		if (excludeFilesFilter != null) {
			Set<File> excludeFiles = listFoldersRecursively(excludeFilesFilter, folder);
			if (excludeFiles != null && excludeFiles.size() > 0) {
				for (File fileToExclude : excludeFiles) {
					if (fileToExclude.delete()) {
						log.trace(" File " + fileToExclude + " was deleted becasue it was explicitly selected by" +
								" an exclusion pattern.");
					} else {
						log.warn("File " + fileToExclude + " cannot be deleted, but it was explicitly selected by" +
								" an exclusion pattern. It will be included in the support bundle.");
					}
				}
			}
		}

		if (includeFilesFilter != null) {
			// With include patterns, every file not matching them is deleted, and folders emptied
			// by this are removed bottom-up.
			new VisitorPattern(folder, includeFilesFilter) {
				@Override
				public void visitIncludedFile(File file) {
					//Nothing to do, file should not be deleted as it matches the include filter.
					log.trace("Leaving file " + file + " from folder " + folder);
				}

				@Override
				public void visitExcludedFile(File file) {
					boolean fileDeleted = file.delete();
					if (!fileDeleted) {
						log.warn("Cannot delete file " + file + " from folder " + folder + ", it will be included" +
								" in the support bundle");
					}
				}

				@Override
				public void visitFolder(File folder) {
					//Delete all empty folders
					if (folder.listFiles() == null || folder.listFiles().length == 0) {
						if (folder.delete()) {
							log.trace("Deleted folder " + folder + " because it is empty");
						} else {
							log.warn("Cannot deleted folder " + folder + " it is empty. It will be included in the" +
									" support bundle.");
						}
					}
				}
			}.run();
		} else {
			// Without include patterns no file is deleted here; only empty folders, including ones
			// left by the exclusion step, are removed.
			deleteEmptyFoldersRecursively(folder);
			log.info("There are no include files filter, assuming that all files should be included.");
		}
	}

	private static List<String> prepareFilteringPatterns(List<String> originalPatterns) {
		List<String> result = new ArrayList<String>(originalPatterns.size());

		for (String pattern : originalPatterns) {
			//Prefixing with "*" makes every pattern match as a suffix of the absolute path. Example both
			// "/usr/lib/vmware/local/vecs/vecs-cli" and "vecs-cli" will match "/usr/lib/vmware/local/vecs/vecs-cli",
			//while neither "/usr/lib/vmware/local/vecs/vecs-c" nor "vecs-c" will match it.

			if (null != pattern && 0 < pattern.trim().length()) {
				result.add("*" + pattern);
			}
		}
		return result;
	}

	/**
	 * Visits files and folders recursively optionally applying the filter. The visitor class is notified for the
	 * following events:
	 * <ul>
	 *     <li>Visiting a sub-folder after its contents were traversed.</li>
	 *     <li>Visiting a file that should be included (meaning the filter accepted the file).</li>
	 *     <li>Visiting a file that should be excluded (meaning the filter did not accept the file).</li>
	 * </ul>
	 */
	private abstract static class VisitorPattern implements Runnable {
		private final File folderToTraverse;
		private final FileFilter filter;

		public VisitorPattern(File folder, FileFilter filter) {
			this.folderToTraverse = folder;
			this.filter = filter;
		}

		@Override
		public void run() {
			if (folderToTraverse.exists()) {
				traverseFolder(folderToTraverse);
			}
		}

		/**
		 * Files are classified before recursing; a listFiles() of null (unreadable or not a
		 * folder) or empty does nothing.
		 */
		private void traverseFolder(File folder) {
			//First check which files leave
			File[] allFiles = folder.listFiles();
			if (allFiles != null && allFiles.length > 0) {
				Set<File> includedFiles = new HashSet<>();
				// A null filter treats every file as included.
				if (filter == null) {
					includedFiles.addAll(Arrays.asList(allFiles));
				} else {
					includedFiles.addAll(Arrays.asList(folder.listFiles(filter)));
				}

				//Visit files as included or not and recursively go into the sub-folders.
				for (File file : allFiles) {
					if (file.isFile() && includedFiles.contains(file)) {
						visitIncludedFile(file);
					} else if (file.isFile()) {
						visitExcludedFile(file);
					} else if (file.isDirectory()) {
						// Children are traversed before visitFolder, giving a post-order walk so
						// parents see their children already processed.
						traverseFolder(file);
						visitFolder(file);
					}
				}
			}
		}

		public void visitIncludedFile(File file) {

		}

		public void visitExcludedFile(File file) {

		}

		public void visitFolder(File folder) {

		}
	}

	/**
	 * Lists all files in folder and all of its sub-folders and returns the set of all files that
	 * are accepted by the filter.
	 *
	 * @param filter the filter to apply, not null
	 * @param folder the folder to list, not null
	 * @return the set of all files that are accepted by the filter, the result is never null, it is
	 * a set.
	 */
	private static Set<File> listFoldersRecursively(FileFilter filter, File folder) {
		final Set<File> result = new HashSet<File>();
		new VisitorPattern(folder, filter) {
			@Override
			public void visitIncludedFile(File file) {
				result.add(file);
			}
		}.run();

		return result;
	}

	/**
	 * Deletes all empty folders recursively starting from rootFolder. If a folder is not empty but there are
	 * empty sub-folders they will also be deleted. The rootFolder could end up empty after the method execution and
	 * it will not be deleted automatically, as well as any folder that was not empty before the execution of this
	 * method (meaning that it contained at least one file).
	 *
	 * @param rootFolder the folder to start from
	 */
	private static void deleteEmptyFoldersRecursively(File rootFolder) {
		// The root itself is never passed to visitFolder, so it survives even if it ends up empty.
		new VisitorPattern(rootFolder, null) {
			@Override
			public void visitFolder(File folder) {
				File[] children = folder.listFiles();
				if (children == null || children.length == 0) {
					FileUtils.deleteQuietly(folder);
				}
			}
		}.run();
	}

	/**
	 * Filters using the provided wildcards. If an absolute path matches any of the wildcards the file is accepted.
	 */
	private static class FullPathFileFilter implements FileFilter {

		private final Set<String> wildcards = new HashSet<>();

		private FullPathFileFilter(List<String> wildcards) {
			this.wildcards.addAll(wildcards);
		}

		@Override
		public boolean accept(File file) {
			String name = file.getAbsolutePath();
			for (String wildcard : wildcards) {
				// Matching is against the absolute path, with case sensitivity following the
				// operating system.
				if (FilenameUtils.wildcardMatch(name, wildcard, IOCase.SYSTEM)) {
					log.trace(wildcard + " matches " + name);
					return true;
				}
			}
			return false;
		}
	}

}
