/*
 * Buffers byte chunks on disk in a fixed ring of numbered cache files and hands out the oldest
 * closed file to be consumed. writeData appends to the file at currentCacheFileIndex and moves on
 * to the next slot once the size limit is reached, so every slot below that index holds closed
 * data. getBufferedData transforms slot 0 into a temp file (by default a gzip of header plus data)
 * and returns a stream over it. releaseData(true) then shifts every later file down one slot. Each
 * getBufferedData must be paired with releaseData, because only one read may be open at a time,
 * and a helper keeps a "header" file in the folder while data is buffered.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.common.compress.GzipUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class RotatingFileBuffer implements Buffer, Closeable {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per file; a file is split only after a write brings it to
     * or past this size, so it can end larger by part of one chunk.
     */
    private final static long DEFAULT_CACHE_FILE_SIZE_BYTES = 5 * 1024 * 1024;
    final static int DEFAULT_NUMBER_OF_CACHE_FILES = 5;
    static final String DEFAULT_CACHE_FILE_NAME_PREFIX = "cachefile";
    static final String DEFAULT_BUFFER_IDENTIFIER = "aggregation";

    private static final Logger log = LoggerFactory.getLogger(RotatingFileBuffer.class);

    private final long cacheFileSizeBytes;
    private final int maxNumberOfCacheFiles;
    private final String cacheFileNamePrefix;
    /**
     * Slot i holds the file named prefix_identifier_i; slot 0 holds the oldest data and higher
     * slots are newer.
     */
    private final File[] cacheFiles;
    /**
     * Holds the transformed copy of slot 0 between a read and its release, so a failed read can be
     * retried without transforming again.
     */
    private final File tempFile;

    /**
     * Opened lazily in append mode by writeData and closed whenever writing moves to another slot,
     * so a reopened stream continues the existing file.
     */
    private OutputStream currentFileOutputStream;
    /**
     * Stream handed out by the last getBufferedData; closed by releaseData or close.
     */
    private InputStream lastFileInputStream;

    /**
     * True between getBufferedData and releaseData; while it is set, rotateFiles leaves slot 0 in
     * place.
     */
    private boolean isCurrentlyReading = false;

    /**
     * Bytes in the current file, counted from writes or taken from the file length at startup, and
     * compared against cacheFileSizeBytes.
     */
    private long currentFileSize;
    /**
     * Slot being written; every slot below it holds closed data ready to consume.
     */
    private int currentCacheFileIndex;

    private final FileTransformer fileTransformer;
    private final SneakernetCaseImplementation sneakernet;

    interface FileTransformer {

        /**
         * getBufferedData calls this on slot 0 to fill the temp file it hands out.
         */
        void transformFile(File input, File output) throws IOException;

    }

    /**
     * Copies input to output behind the optional header, then gzips that output into a sibling
     * ".gzip" file and moves it back over output, so output ends as the compressed header plus
     * data.
     */
    static class GzipFileTransformer implements FileTransformer {

        private final HeaderProvider fileHeaderProvider;

        GzipFileTransformer(HeaderProvider fileHeaderProvider) {
            this.fileHeaderProvider = fileHeaderProvider;
        }

        @Override
        public void transformFile(File input, File output) throws IOException {
            byte[] buffer = new byte[1024];
            try (InputStream in = new FileInputStream(input);
                    OutputStream out = new FileOutputStream(output)) {

                // A null provider gives a transformed file with the data alone and no header.
                if (fileHeaderProvider != null) {
                    out.write(fileHeaderProvider.getHeader());
                }

                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            File temp = new File(output.getParentFile(), output.getName() + ".gzip");
            GzipUtil.gzipFile(output, temp);
            // The atomic move swaps the uncompressed copy for the full gzip in one step under the
            // output name.
            Files.move(temp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /**
     * Keeps a file named "header" holding the provider's bytes in the cache folder while the
     * buffer holds data, and removes it when the buffer empties or closes.
     */
    static class SneakernetCaseImplementation implements AutoCloseable {
        private final HeaderProvider headerProvider;
        private final File folder;
        private final String absolutePath;

        /**
         * Records whether this instance wrote the header file, so writeData does not rewrite it
         * for every chunk; deleteHeaderFile resets it.
         */
        private Boolean headerFileAlreadyExists;
        private final Object headerFileAlreadyExistsLock = new Object();

        SneakernetCaseImplementation(HeaderProvider headerProvider,
                File folder) {
            assert null != headerProvider;
            this.headerProvider = headerProvider;
            this.folder = folder;
            // Interned so that every instance for the same folder path locks one shared String
            // object, which serializes header writes and deletes across buffers sharing the
            // folder.
            this.absolutePath = folder.getAbsolutePath().intern();
            this.headerFileAlreadyExists = false;
        }

        public void createHeaderFileIfNeeded() {
            // the path lock first, as in createHeaderFile() and deleteHeaderFile(): one lock order
            synchronized (this.absolutePath) {
                if (!headerFileAlreadyExists) {
                    createHeaderFile();
                }
            }
        }

        /**
         * Writes unconditionally and replaces any existing header file; an IOException is only
         * logged and leaves the flag unset, so the next createHeaderFileIfNeeded tries again.
         */
        public void createHeaderFile() {
            assert folder.isDirectory();
            File headerFile = getHeaderFile();
            /*
             * This `synchronized` is here so that we don't interfere with the deleteHeaderFile() method, which
             * synchronizes on the same `this.absolutePath` object.
             */
            synchronized (this.absolutePath) {
                try (FileOutputStream out = new FileOutputStream(headerFile)) {
                    out.write(this.headerProvider.getHeader());
                    synchronized (this.headerFileAlreadyExistsLock) {
                        this.headerFileAlreadyExists = true;
                    }
                } catch (IOException e) {
                    String msg = "Writing header file to buffer folder " + folder + ". This means that sneakernet case"
                            + " may not work. Everything else remains unaffected. Program continues.";
                    log.error(msg, e);
                }
            }
        }

        /**
         * The result of delete is ignored; the flag is cleared either way.
         */
        public void deleteHeaderFile() {
            /*
             * This `synchronized` is here so that we don't interfere with the createHeaderFile() method, which
             * synchronizes on the same `this.absolutePath` object.
             */
            synchronized (this.absolutePath) {
                getHeaderFile().delete();
                synchronized(this.headerFileAlreadyExistsLock) {
                    this.headerFileAlreadyExists = false;
                }
            }
        }

        @Override
        public void close() throws Exception {
            deleteHeaderFile();
        }

        File getHeaderFile() {
            return new File(this.folder, "header");
        }
    }

    /**
     * Supplies the bytes placed before the data at the start of each transformed file, and the
     * content of the sneakernet header file.
     */
    public interface HeaderProvider {

        byte[] getHeader();

        /**
         * A {@link HeaderProvider} that always returns a fixed one.
         */
        class FixedOne implements HeaderProvider {
            private final byte [] header;

            public FixedOne(byte[] header) {
                this.header = header;
            }

            @Override
            public byte[] getHeader() {
                return header;
            }
        }
    }


    /**
     * Creates new rotating file buffer with default configuration: {@link #DEFAULT_CACHE_FILE_SIZE_BYTES}-byte
     * maximum for each file and maximum of {@link #DEFAULT_NUMBER_OF_CACHE_FILES} files. The consumed data is
     * gzip-compressed.
     *
     * @param cacheFolder The folder where cache files will be put/read.
     */
    public RotatingFileBuffer(File cacheFolder, HeaderProvider headerProvider) {
        this(cacheFolder, headerProvider, DEFAULT_CACHE_FILE_SIZE_BYTES, DEFAULT_NUMBER_OF_CACHE_FILES);
    }

    /**
     * Creates new rotating file buffer with given parameters.
     *
     * @param cacheFolder The folder where cache files will be put/read.
     * @param cacheFileSizeBytes The size of each file in terms of how much bytes it will contain
     * @param numberOfCacheFiles Maximum of files in the cache folder
     */
    public RotatingFileBuffer(File cacheFolder, HeaderProvider fileHeaderProvider, long cacheFileSizeBytes,
            int numberOfCacheFiles) {

        this(cacheFolder,
             DEFAULT_BUFFER_IDENTIFIER,
             cacheFileSizeBytes,
             numberOfCacheFiles,
             DEFAULT_CACHE_FILE_NAME_PREFIX,
             new GzipFileTransformer(fileHeaderProvider),
             new SneakernetCaseImplementation(fileHeaderProvider, cacheFolder));
    }

    /**
     * Package-level constructor that injects the name parts, transformer and sneakernet helper;
     * passing null for either of the last two turns off transformation or the header file.
     */
    RotatingFileBuffer(File cacheFolder,
            String bufferIdentifier,
            long cacheFileSizeBytes,
            int numberOfCacheFiles,
            String cacheFileNamePrefix,
            FileTransformer fileTransformer,
            SneakernetCaseImplementation sneakernet) {

        this.cacheFileSizeBytes = cacheFileSizeBytes;
        this.maxNumberOfCacheFiles = numberOfCacheFiles;
        this.cacheFileNamePrefix = cacheFileNamePrefix;
        this.fileTransformer = fileTransformer;
        this.sneakernet = sneakernet;

        cacheFolder.mkdirs();

        // With the defaults the files are cachefile_aggregation_0 to cachefile_aggregation_4 in
        // cacheFolder.
        this.cacheFiles = new File[numberOfCacheFiles];
        for (int i = 0; i < numberOfCacheFiles; ++i) {
            this.cacheFiles[i] = new File(cacheFolder,
                                          this.cacheFileNamePrefix + '_' + bufferIdentifier + '_' + i);
        }
        // With the defaults this is "aggregation_tmp", which does not follow the cache file
        // pattern, so initialize never counts it as data.
        this.tempFile = new File(cacheFolder, bufferIdentifier + "_tmp");

        this.currentFileSize = 0;

        // Picks up files left by an earlier instance, so buffered data survives a restart.
        initialize();
    }

    @Override
    public synchronized void writeData(byte[] b, int off, int len) throws IOException {
        log.trace("Writing a data chunk with size {} ...", len);

        // The stream is null at first and after every split or rotation; reopening in append mode
        // keeps the bytes already in the file.
        if (this.currentFileOutputStream == null) {
            try {
                this.currentFileOutputStream =
                    new FileOutputStream(this.cacheFiles[this.currentCacheFileIndex], true);
            } catch (FileNotFoundException e) {
                log.error(
                    "While writing data to the buffer, FileOutputStream couldn't be open. As a result the buffer "
                        + "can't continue working normally and will exit. The data chunk will be lost, however the "
                        + "existing buffer data will be used next time the buffer is created. Check the exception for "
                        + "the root cause, probably there is a problem with creating the file such as insufficient "
                        + "disk space, write access violation, etc.", e);
                throw new RuntimeException("Can't open cache file for writing.", e);
            }
        }

        this.currentFileOutputStream.write(b, off, len);
        this.currentFileOutputStream.flush();

        this.currentFileSize += len;

        // The header file appears with the first buffered chunk; later calls only check the cached
        // flag.
        if (null != this.sneakernet) {
            this.sneakernet.createHeaderFileIfNeeded();
        }

        // Example with a 100-byte limit: chunks of 60 and 60 bring the size to 120, so the split
        // happens after the second chunk and that file keeps all 120 bytes; a chunk is never cut.
        if (this.currentFileSize >= this.cacheFileSizeBytes) {
            log.debug("The size limit of the file {} has been exceeded, new file will be created.",
                      this.cacheFiles[this.currentCacheFileIndex]);

            splitCurrentFile();
        }
    }

    @Override
    public synchronized boolean isReadyToConsume() {
        // Index 0 means only the file being written exists; any higher index means slot 0 is
        // closed and can be read.
        return this.currentCacheFileIndex > 0;
    }

    @Override
    public synchronized BufferedData getBufferedData() {
        log.debug("Getting data for reading...");

        // Only one read may be outstanding; a second caller gets null until releaseData is called.
        if (this.isCurrentlyReading) {
            log.error(
                "A repeated attempt was made to obtain data for reading from the buffer but data has not "
                    + "been released from its first attempt. Returning null. Data must be released after reading is "
                    + "finished");
            return null;
        }

        // Closes the partial file 0 so it can be consumed; after the split, writes go to slot 1.
        if (this.currentCacheFileIndex == 0) {
            if (!this.cacheFiles[0].exists()) {
                log.info("No data has been written yet, returning null.");
                return null;
            }

            log.debug("There's only one cache file. A new file will be created so that the first one is consumed.");
            splitCurrentFile();
        }

        try {
            long dataLength;
            if (this.fileTransformer != null) {
                // An existing temp file was left by an earlier read that was not released
                // successfully, and slot 0 has not changed since, because rotating from slot 0
                // deletes it.
                if (!this.tempFile.exists()) {
                    log.debug("Applying data transformation to the file...");
                    this.fileTransformer.transformFile(this.cacheFiles[0], this.tempFile);

                    log.debug("File successfully tranformed.");
                }
                this.lastFileInputStream = new FileInputStream(this.tempFile);
                // The reported length is that of the transformed file, not of the raw cache file.
                dataLength = this.tempFile.length();
            } else {
                this.lastFileInputStream = new FileInputStream(this.cacheFiles[0]);
                dataLength = this.cacheFiles[0].length();
            }

            this.isCurrentlyReading = true;

            log.debug("File input stream has been open, it will be returned.");

            return new BufferedData(this.lastFileInputStream, dataLength);

        } catch (IOException e) {
            log.error(
                "While preparing data to consume there was an IO exception. Returning null. See the root cause "
                    + "exception, probably couldn't tranform the file or open it for reading.", e);
            // Removes a partial transform so the next attempt starts over.
            deleteTempFile();
            return null;
        }
    }

    @Override
    public synchronized void releaseData(boolean isSuccessfullyRead) {
        log.debug("Releasing data, reading was successful: {}", isSuccessfullyRead);

        // Cleared before rotating, so the rotation below drops slot 0 instead of keeping it.
        this.isCurrentlyReading = false;
        closeLastFileInputStream();

        if (isSuccessfullyRead) {
            log.debug("Reading was successful, so the top file will be removed.");

            rotateFiles();
            deleteTempFile();
            // Index 0 after rotating means only the writing slot is left: if it has no file
            // nothing is buffered and the header goes, otherwise the header is written again.
            if (null != this.sneakernet && 0 == this.currentCacheFileIndex) {
                if (!this.cacheFiles[0].exists()) {
                    this.sneakernet.deleteHeaderFile();
                } else {
                    this.sneakernet.createHeaderFile();
                }
            }
        }
    }

    /**
     * Closes the current file and moves writing to the next slot, dropping old data first when the
     * last slot is in use. Example with 5 slots while writing slot 4: rotateFiles moves 1 to 0, 2
     * to 1, 3 to 2 and 4 to 3 and sets the index to 3, then the increment returns it to 4 with an
     * empty file, so the old slot 0 data is lost (slot 1 instead while a read is open).
     */
    private synchronized void splitCurrentFile() {
        if (this.currentCacheFileIndex == this.maxNumberOfCacheFiles - 1) {
            log.debug("MAX number of cache files {} has been reached, the oldest one will be removed",
                      this.maxNumberOfCacheFiles);

            rotateFiles();
        }

        // If nothing was written to the current slot there is nothing to close, so the index stays
        // and an empty slot is never skipped.
        if (this.cacheFiles[this.currentCacheFileIndex].exists()) {
            closeCurrentFileOutputStream();
            this.currentCacheFileIndex++;
            this.currentFileSize = 0;
        }
    }

    /**
     * Moves each file from slot fromIndex+1 up to currentCacheFileIndex down one slot, overwriting
     * the file at fromIndex, and lowers the index by one. The writing file moves too; its stream
     * is closed here, so the next write reopens it at its new slot in append mode and
     * currentFileSize stays valid.
     */
    private synchronized void rotateFiles() {
        log.debug("Removing oldest cache file, current cache file index: {}, current cache file exists: {}",
                  this.currentCacheFileIndex,
                  this.cacheFiles[this.currentCacheFileIndex].exists());

        // While a read is open, slot 0 is in use, so slot 1 is the one dropped.
        int fromIndex = this.isCurrentlyReading ? 1 : 0;

        log.debug("The file to be removed has index {}", fromIndex);

        closeCurrentFileOutputStream();

        for (int i = fromIndex; i < this.currentCacheFileIndex; ++i) {
            if (this.cacheFiles[i + 1].exists()) {
                Path from = this.cacheFiles[i + 1].toPath();
                Path to = this.cacheFiles[i].toPath();
                log.debug("Renaming file {} to {}...", from, to);
                try {
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    log.debug("Rename successful.");
                } catch (IOException e) {
                    log.error(
                        "While rotating cache files, couldn't rename file " + from + " to " + to + ". The buffer "
                            + "can't continue working correctly and will exit. On next start it will continue where it "
                            + "left. Check the root cause exception, there may be insufficient disk space ot write "
                            + "access violation.", e);
                    throw new RuntimeException("Can't rotate cache files.", e);
                }
            } else if (this.cacheFiles[i].exists()) {
                log.debug("Deleting cache file {}", this.cacheFiles[i]);
                try {
                    Files.delete(this.cacheFiles[i].toPath());
                } catch (IOException e) {
                    throw new RuntimeException("Can't delete file", e);
                }
            }
        }

        this.currentCacheFileIndex--;
        if (fromIndex == 0) {
            // the first file is gone, and so must be what was transformed of it
            deleteTempFile();
        }
    }

    private synchronized void closeCurrentFileOutputStream() {
        if (this.currentFileOutputStream == null) {
            return;
        }

        try {
            this.currentFileOutputStream.close();
            this.currentFileOutputStream = null;
        } catch (IOException e) {
            log.warn("Can't close current output stream", e);
        }
    }

    private synchronized void closeLastFileInputStream() {
        if (this.lastFileInputStream != null) {
            try {
                this.lastFileInputStream.close();
                this.lastFileInputStream = null;
            } catch (IOException e) {
                log.warn("Can't close latest FileInputStream.", e);
            }
        }
    }

    private synchronized void deleteTempFile() {
        if (this.fileTransformer != null && this.tempFile.exists()) {
            try {
                log.debug("Deleting temp file {}", this.tempFile);

                Files.delete(this.tempFile.toPath());
            } catch (IOException e) {
                log.warn(
                    "While deleting temp file that is used for transformation, there was IO error. The file will "
                        + "remain on the filesystem, however a new attempt to delete it will be performed next time "
                        + "files are rotated.", e);
            }
        }
    }

    /**
     * Sets currentCacheFileIndex to the number of existing cache files minus one and
     * currentFileSize to the length of the last file found. Example: slots 0 and 1 exist and slot
     * 1 holds 1 MiB, giving index 1 and size 1 MiB, so writing resumes in slot 1.
     */
    private void initialize() {
        log.debug("Initializing the buffer and checking for exisitng files...");

        this.currentFileSize = 0;
        this.currentCacheFileIndex = -1;

        for (File cacheFile : this.cacheFiles) {
            if (cacheFile.exists()) {
                this.currentCacheFileIndex++;
                this.currentFileSize = cacheFile.length();

                log.debug("Found existing cache file {}, size {}, current file index {}",
                          cacheFile,
                          this.currentFileSize,
                          this.currentCacheFileIndex);
            }
        }

        // With no files, index 0 and size 0 are the state of a new buffer.
        if (this.currentCacheFileIndex == -1) {
            this.currentCacheFileIndex = 0;
            log.debug("No existing cache files found");
        }

        // A full last file moves writing to the next empty slot; at the last slot the index stays,
        // and the size check in the next write triggers the rotation.
        if ((this.currentCacheFileIndex < this.maxNumberOfCacheFiles - 1) && (this.currentFileSize >= this.cacheFileSizeBytes)) {
            log.debug(
                "The latest existing cache file found is already full. The next write operation will create a new "
                    + "file and will write in it.");
            this.currentCacheFileIndex++;
            this.currentFileSize = 0;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        closeCurrentFileOutputStream();
        closeLastFileInputStream();
        deleteTempFile();
        if (null != this.sneakernet) {
            this.sneakernet.deleteHeaderFile();
        }
    }
}
