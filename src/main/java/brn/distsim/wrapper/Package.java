/*
 * Fetches a zip archive from a URL, unpacks it under a local folder and later removes what it
 * unpacked. Calls go in the order download, unzip, delete. download stores the archive in a temp
 * file, and unzip records each folder and new file it creates. delete removes those in reverse
 * order, then the temp file. I/O failures are printed and not thrown. unzip does nothing if no
 * archive has been stored.
 */
package brn.distsim.wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip archive that a study needs: fetched from its URL and unpacked under its local path for
 * the run, removed after it.
 */
public class Package {

    private String url;

    private String localPath;

    /**
     * Null until download creates the temp file, and null again after delete.
     */
    private File archive;

    /** Files and folders that unzip created, in the order they were created. */
    private LinkedList<File> created = new LinkedList<File>();

    public Package(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    public void download() {
        try {
            archive = File.createTempFile("package", ".zip");
            InputStream in = new URL(url).openStream();
            try {
                copy(in, archive);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void unzip() {
        if (archive == null) {
            return;
        }
        try {
            File dir = new File(localPath);
            makeDirs(dir);
            ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // Entry names are resolved against the target folder; "data/hello.txt" under
                    // "/x/pkg" becomes "/x/pkg/data/hello.txt".
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        makeDirs(file);
                    } else {
                        makeDirs(file.getParentFile());
                        // Files that already existed are overwritten but not recorded, so delete
                        // leaves them in place.
                        if (!file.exists()) {
                            created.add(file);
                        }
                        copy(zip, file);
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void delete() {
        while (!created.isEmpty()) {
            // Reverse creation order removes children before their folders, because File.delete
            // fails on a folder that is not empty. Example: pkg, pkg/data, pkg/data/hello.txt are
            // removed as hello.txt, data, pkg.
            created.removeLast().delete();
        }
        if (archive != null) {
            archive.delete();
            archive = null;
        }
    }

    private void makeDirs(File dir) {
        if (dir.exists()) {
            return;
        }
        // The recursion creates missing ancestors from the top down and stops at the first one
        // that exists, so only new folders get recorded.
        makeDirs(dir.getParentFile());
        // If mkdir fails the folder is not recorded, and delete will not touch it.
        if (dir.mkdir()) {
            created.add(dir);
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] data = new byte[1024];
            int read;
            // On a ZipInputStream, read returns -1 at the end of the current entry, so the loop
            // copies a single entry and leaves the stream ready for getNextEntry.
            while ((read = in.read(data)) > 0) {
                out.write(data, 0, read);
            }
        } finally {
            // Only the output is closed here; the caller owns the input, which stays open across
            // zip entries.
            out.close();
        }
    }
}
