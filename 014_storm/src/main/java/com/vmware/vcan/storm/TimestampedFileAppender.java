package com.vmware.vcan.storm;

import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * An implementation of {@link ch.qos.logback.core.FileAppender} which will insert a timestamp into
 * the configured filename, before its suffix. It also allows management of old log files
 *
 * Example log file configurations:
 *
 * /var/log/vmware/vcd_phonehome.log - will create a file named
 * /var/log/vmware/vcd_phonehome-<timestamp>.log
 *
 * vcd_phonehome.log - will create the file in the process working directory
 *
 */
public class TimestampedFileAppender extends FileAppender {


    private String filePattern;

    /**
     * How many historical files to keep
     */
    private int maxHistory;

    /**
     * The date pattern to be used when generating the time based
     * file names.
     */
    private String datePattern = "yyyyMMdd'T'HHmmss";



    public void setFile(String filePattern) {
        this.filePattern = filePattern;
        cleanupOldLogFiles();
        String logFileNameWithTimestamp = createTimestampedFileName(filePattern);
        super.setFile(logFileNameWithTimestamp);
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
        cleanupOldLogFiles();
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }


    private void cleanupOldLogFiles() {
        if (maxHistory <= 0 || filePattern == null || filePattern.isEmpty()) {
            return;
        }
        File logDirectory = determineLogDirectory(filePattern);
        final String logPathPrefix = determineLogPathPrefix(filePattern);
        // match on the file name, as the listed paths may be absolute while the prefix is relative
        final String logNamePrefix = new File(logPathPrefix).getName();
        final String logSuffix = filePattern.substring(logPathPrefix.length());
        File[] matchingLogFiles = logDirectory.listFiles(file -> isTimestampedLogFile(file.getName(), logNamePrefix, logSuffix));
        deleteOldLogFiles(matchingLogFiles);
    }

    /**
     * Whether {@code name} is the prefix, "-", a timestamp in {@link #datePattern} and the suffix, as
     * {@link #createTimestampedFileName} writes them, and not just another file that starts alike.
     */
    private boolean isTimestampedLogFile(String name, String namePrefix, String suffix) {
        if (!name.startsWith(namePrefix + "-") || !name.endsWith(suffix)) {
            return false;
        }
        String timestamp = name.substring(namePrefix.length() + 1, name.length() - suffix.length());
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
        dateFormat.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return dateFormat.parse(timestamp, position) != null && position.getIndex() == timestamp.length();
    }

    private void deleteOldLogFiles(File[] matchingLogFiles) {
        // we have a new file we haven't created so increment file count
        int logFileCountIncludingNewFile = matchingLogFiles.length + 1;
        if (logFileCountIncludingNewFile <= maxHistory) {
            return;
        }
        int numberOfFilesToDelete = logFileCountIncludingNewFile - maxHistory;
        // sort files by date, oldest files will be first
        Arrays.sort(matchingLogFiles, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
        for (int i = 0; i < numberOfFilesToDelete; i++) {
            if (!matchingLogFiles[i].delete()) {
                addWarn("Failed to delete log file " + matchingLogFiles[i].getName() + " when trying to cleanup old log files");
            } else {
                addInfo("Deleted old log file " + matchingLogFiles[i].getName() + " during cleanup");
            }
        }
    }

    /**
     * Given the log file {@code filePattern}, insert a timestamp before the suffix of the log file name.
     */
    private String createTimestampedFileName(String filePattern) {
        final String logPathPrefix = determineLogPathPrefix(filePattern);
        final boolean containsSuffix = filePattern.lastIndexOf(".") > filePattern.lastIndexOf(File.separator);
        final String logSuffix = containsSuffix ? filePattern.substring(filePattern.lastIndexOf(".")) : "";

        // throws IllegalArgumentException if date pattern is invalid
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
            return logPathPrefix + "-" + dateFormat.format(new Date()) + logSuffix;
        } catch (IllegalArgumentException iae) {
            addError("Date pattern is invalid: " + iae.getMessage());
            throw iae;
        }
    }

    /**
     * Determines the log directory to use
     */
    private File determineLogDirectory(String file) {
        final String logDirectoryPath;
        if (file.contains(File.separator)) {
            logDirectoryPath = file.substring(0, file.lastIndexOf(File.separator));
        } else {
            // working directory
            logDirectoryPath = Paths.get("").toAbsolutePath().toString();
        }

        File logDirectory = new File(logDirectoryPath);
        if (!logDirectory.exists()) {
            String errorMessage = "Log directory " + logDirectory.getPath() + " does not exist";
            addError(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        return logDirectory;
    }

    private String determineLogPathPrefix(String filePattern) {
        // only a dot in the file name starts a suffix, not one in a directory name
        return filePattern.lastIndexOf(".") > filePattern.lastIndexOf(File.separator)
                ? filePattern.substring(0, filePattern.lastIndexOf(".")) : filePattern;
    }

}
