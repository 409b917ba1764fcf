/*
 * Round-trips files through the tar, zip and gzip helpers in a JUnit temporary folder and compares
 * the bytes that come back. Tar stores the given files flat. Zip packs a folder with or without
 * the folder's own name as the top entry. UnGzip either extracts one file or walks a tree,
 * decompressing the .gz files it finds and, with the flag set, deleting the archives.
 */
package com.vmware.ph.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.utils.compress.Tar;
import com.vmware.ph.utils.compress.UnGzip;
import com.vmware.ph.utils.compress.UnTar;
import com.vmware.ph.utils.compress.UnZip;
import com.vmware.ph.utils.compress.Zip;

class ArchivesTest {

   @TempDir
   File tmp;

   private File write(File f, String text) throws IOException {
      // Creates the parent folders so that nested paths such as in/a.txt and sub/n.txt can be
      // written.
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes("UTF-8"));
      return f;
   }

   private static byte[] read(File f) throws IOException {
      return Files.readAllBytes(f.toPath());
   }

   @Test
   void tarThenUntarGivesTheFilesBack() throws IOException {
      File a = write(new File(tmp, "in/a.txt"), "alpha");
      File b = write(new File(tmp, "in/b.txt"), "beta");
      File bundle = new File(tmp, "bundle.tar");
      // Entries are stored by file name only, so they come out as a.txt and b.txt directly under
      // out, without the in folder.
      new Tar(a, b).createBundle(bundle);
      File out = new File(tmp, "out");
      out.mkdirs();
      new UnTar(bundle).extractToFolder(out);
      assertArrayEquals(read(a), read(new File(out, "a.txt")));
      assertArrayEquals(read(b), read(new File(out, "b.txt")));
      // A second createBundle onto the path where the bundle now exists must throw
      // IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> new Tar(a).createBundle(bundle));
   }

   @Test
   void zipThenUnzipKeepsTheFolderTree() throws IOException {
      File src = new File(tmp, "src");
      File nested = write(new File(src, "sub/n.txt"), "nested");
      File zip = new File(tmp, "src.zip");
      // With true, src stays the top folder of the entries, so the file comes out at
      // src/sub/n.txt. The false call below stores paths relative to src.
      Zip.zip(src, zip, true);
      File out = new File(tmp, "out");
      out.mkdirs();
      new UnZip(zip).extractToFolder(out);
      assertArrayEquals(read(nested), read(new File(out, "src/sub/n.txt")));

      File flat = new File(tmp, "flat.zip");
      Zip.zip(src, flat, false);
      File out2 = new File(tmp, "out2");
      out2.mkdirs();
      new UnZip(flat).extractToFolder(out2);
      assertArrayEquals(read(nested), read(new File(out2, "sub/n.txt")));
   }

   @Test
   void ungzipWritesTheContentAndRecursiveRemovesArchives() throws IOException {
      File gz = new File(tmp, "d/log.txt.gz");
      gz.getParentFile().mkdirs();
      try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
         out.write("compressed text".getBytes("UTF-8"));
      }
      File plain = new File(tmp, "plain.txt");
      // The target here is the output file itself, not a folder.
      new UnGzip(gz).extractToFolder(plain);
      assertArrayEquals("compressed text".getBytes("UTF-8"), read(plain));

      // Walks tmp and writes log.txt next to log.txt.gz, named by dropping the .gz suffix. With
      // true it deletes the archive, which the failing read below confirms.
      UnGzip.ungzipRecursively(tmp, true);
      assertArrayEquals("compressed text".getBytes("UTF-8"), read(new File(tmp, "d/log.txt")));
      assertThrows(IOException.class, () -> read(gz));
   }
}
