/*
 * Persists objects as pretty-printed JSON files, one per key, named key plus .json inside a given
 * folder, and also converts objects to and from streams and strings. Every use of the shared
 * mapper and writer, and the file reads, writes, renames and deletes, run under one static lock.
 * All instances in the JVM are therefore serialized against each other. writeObject writes to a
 * temporary file in the target folder and renames it over the final name, and a null value deletes
 * the file; readObject returns null when the file is absent.
 */
package com.vmware.ph.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.vmware.ph.exceptions.system.DataValidationException;
import com.vmware.ph.exceptions.system.PersistenceException;
import com.vmware.ph.exceptions.system.ReadFailed;
import com.vmware.ph.exceptions.system.WriteFailed;
import com.vmware.ph.utils.ArgumentChecker;
import com.vmware.ph.utils.Exceptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonSerializer {

	public static final String JSON_SUFFIX = ".json";

	private static final Logger log = LoggerFactory.getLogger("ph.collect" + "."
			+ JacksonSerializer.class.getSimpleName());
	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Derived from the mapper and shared, so all output this class writes is pretty-printed.
	 */
	private final ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();

	public File getPersistenceFilename(String key, File fFolder) {
		// For key "state" and folder /x this gives /x/state.json; the key is used as given, so a
		// key containing a separator lands in a subfolder.
		return new File(fFolder.getPath() + File.separator + key
				+ JSON_SUFFIX);
	}

	/**
	 * Used for synchronization in {@link JacksonSerializer} for Jackson
	 * functions.
	 */
	private static final Object bug987186 = new Object();

	/**
	 * Writes an Object of Type T to a file. the file is specified by folder and
	 * key
	 * 
	 * @param key
	 *            String used to determine the file
	 * 
	 * @param folder
	 *            folder in which the file is stored
	 * 
	 * @param oValue
	 *            Object to be Serialized
	 * 
	 * @throws PersistenceException
	 */
	public <T> void writeObject(String key, File folder, T oValue) throws PersistenceException, IllegalArgumentException {

		ArgumentChecker argumentChecker = new ArgumentChecker();
		argumentChecker.addCheckNotNull(key, "key");
		argumentChecker.addCheckNotNull(folder, "folder");
		// The folder is created here, as a side effect of building the check, before any file work
		// starts.
		argumentChecker.addCheck(folder.isDirectory() || folder.mkdirs(), "Failed ensuring folder " + folder + " exists.");
		argumentChecker.checkLogErrorAndThrow(log);
		
		String msg = "Error reading object with key '" + key + "' to folder '" + folder + "'." + " Object = " + oValue;

		try {
			synchronized (bug987186) {
				File resultFile = getPersistenceFilename(key, folder);
				// A null value means remove: the stored file is deleted and nothing is written.
				if (oValue == null) {
					if (resultFile.exists()) {
						Files.delete(resultFile.toPath());
					}
				} else {
					// The temp file sits in the target's folder so the rename stays on one file
					// system, which ATOMIC_MOVE requires. Its prefix is the target name, always at
					// least the five characters of .json, which meets createTempFile's
					// three-character minimum.
					File resultFileTmp = File.createTempFile(resultFile.getName(), null,
									resultFile.getParentFile());
					OutputStream out = new FileOutputStream(resultFileTmp);
					writeValue(out, oValue);
					// this should be atomic
					Files.move(resultFileTmp.toPath(), resultFile.toPath(),
							StandardCopyOption.ATOMIC_MOVE);
				}
			}

		} catch (JsonProcessingException e) {
			// JsonProcessingException extends IOException, so this catch must come first; that way
			// serialization problems are reported as data validation errors rather than write
			// failures.
			log.error(msg, e);
			Exceptions.logAsErrorAndThrow(log, msg, new DataValidationException(msg, e));
		} catch (IOException e) {
			log.error(msg, e);
			Exceptions.logAsErrorAndThrow(log, msg, new WriteFailed(msg, e));
		}
	}

	/**
	 * 
	 * @param key
	 * @param folder
	 * @param clazz
	 * @return
	 *         <li>The object of Type T or null if there is no such object.
	 * @throws PersistenceException
	 */
	public <T> T readObject(String key, File folder, Class<T> clazz) throws PersistenceException, IllegalArgumentException {

		ArgumentChecker argumentChecker = new ArgumentChecker();
		argumentChecker.addCheckNotNull(key, "key");
		argumentChecker.addCheckNotNull(folder, "folder");
		argumentChecker.addCheckNotNull(clazz, "clazz");
		argumentChecker.checkLogErrorAndThrow(log);
		
		T res = null;

		String msg = "Error reading object with key '" + key + "' from folder '" + folder + "'.";
		try {
			File f = getPersistenceFilename(key, folder);
			// The lock spans both the exists check and the read, so a concurrent writeObject
			// cannot rename or delete the file in between.
			synchronized (bug987186) {
				if (f.exists()) {
					if (f.isFile()) {
						InputStream in = new FileInputStream(f);
						res = readValue(in, clazz);
					} else {
						// A folder that has the key's file name is reported as an argument error
						// instead of being read.
						String message = msg + " Not a file: "
								+ f.getAbsolutePath();
						Exceptions.logAsErrorAndThrow(log, message, new IllegalArgumentException(message));
					}
				} else {
					// A missing file is the normal empty case and yields null.
					log.debug("{} does not exist. No problem. Returnning null.", f.getAbsolutePath());
				}
			}
		} catch (JsonProcessingException e) {
			log.error(msg, e);
			Exceptions.logAsErrorAndThrow(log, msg, new DataValidationException(msg, e));
		} catch (IOException e) {
			log.error(msg, e);
			Exceptions.logAsErrorAndThrow(log, msg, new ReadFailed(msg, e));
		}

		return res;
	}

	public <T> T readValue(InputStream in, Class<T> clazz) throws IOException, JsonParseException, JsonMappingException {
		synchronized (bug987186) {
			// Each stream and string helper takes the same lock, so direct callers are serialized
			// with the file reads and writes as well.
			return mapper.readValue(in, clazz);
		}
	}

	public void writeValue(OutputStream out, Object oValue)
			throws JsonGenerationException, JsonMappingException, IOException {
		synchronized (bug987186) {
			writer.writeValue(out, oValue);
		}
	}
	
	public <T> T readValue(String in, Class<T> clazz) throws IOException, JsonParseException, JsonMappingException {
		synchronized (bug987186) {
			return mapper.readValue(in, clazz);
		}
	}

	public String writeValue(Object oValue)
			throws JsonGenerationException, JsonMappingException, IOException {
		synchronized (bug987186) {
			return writer.writeValueAsString(oValue);
		}
	}
	
}
