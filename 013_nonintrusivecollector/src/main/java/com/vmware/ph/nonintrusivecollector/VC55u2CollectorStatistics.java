/*
 * Appends one line of statistics text to a file per call, opening and closing the file each time.
 * Write failures are logged as warnings and swallowed, so callers continue.
 */
package com.vmware.ph.nonintrusivecollector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VC55u2CollectorStatistics {
  private static final Logger log = LoggerFactory.getLogger(VC55u2CollectorStatistics.class);
  public void appendTextToFile(final File textFile, final String stats) {
    // The true flag appends instead of truncating.
    try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(textFile, true)))) {
      out.println(stats);
    } catch (final IOException e) {
      VC55u2CollectorStatistics.log.warn("Failed writing stats '"
              + stats
              + "' to file "
              + textFile
              + ". No problem. Just skipping the operation and continuing.",
              e);
    }
  }
}
