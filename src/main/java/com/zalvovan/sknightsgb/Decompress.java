/*
 * Extracts the zip archive at zipPath into destDir by streaming it one entry at a time. Directory
 * entries become folders. Each file entry is written under destDir, with its parent folders made
 * first. The first IOException stops the extraction, is logged, and makes unzip return false.
 * Files already written are left in place.
 */
package com.zalvovan.sknightsgb;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip archive under a destination folder, making its folders.
 */
public class Decompress {
    private String zipPath;
    private String destDir;

    public Decompress(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
    }

    // Returns false on an I/O error.
    public boolean unzip() {
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File f = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    if (!f.isDirectory() && !f.mkdirs()) throw new IOException("cannot make " + f);
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies that one entry's bytes only.
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("Decompress", "unzip " + zipPath + ": " + e.getMessage());
            return false;
        }
    }
}
