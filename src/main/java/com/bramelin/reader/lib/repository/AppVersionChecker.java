/*
 * Clears the app's stored data whenever the installed package file has changed since the last run.
 * CheckAndCleanOldData compares the package file's modification time with the number kept in a
 * ".install" file in the data directory. On a mismatch it clears data through the root feed's
 * store and writes the new time back. On the first run, when the data directory does not exist
 * yet, it only creates the directory and writes the stamp, without clearing.
 */
package com.bramelin.reader.lib.repository;

import com.bramelin.reader.application.ReaderLibApplicationBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AppVersionChecker {


    private ReaderLibApplicationBase context;

    public AppVersionChecker(ReaderLibApplicationBase context) {
        this.context = context;
    }

    public void CheckAndCleanOldData() {
        // Stays 0 when the package file is missing. A missing or unreadable stamp also loads as 0,
        // so that pair counts as a match and nothing is cleared.
        long lastModified = 0;
        File apkFile = new File(context.getApplicationInfo().sourceDir);
        if (apkFile.exists()) {
            lastModified = apkFile.lastModified();
        }

        File dataDir = new File(context.getDataDirectory());
        if (!dataDir.exists()) {
            dataDir.mkdirs();
            saveLastModifiedDate(lastModified);
        } else {
            // Any difference counts as a change, so a package file with an older time than the
            // stamp also triggers clearing.
            long storedIntallDate = loadLastModifiedDate();
            if (storedIntallDate != lastModified) {
                // Clearing empties the data directory, stamp file included, so the stamp is
                // saved after it.
                clearCache();
                saveLastModifiedDate(lastModified);
            }
        }
    }

    private void clearCache() {
        context.rootFeed.getDcsm().ClearData();
    }

    private void saveLastModifiedDate(long lastModified) {
        File installFile = new File(context.getDataDirectory(), ".install");
        try {
            FileWriter writer = new FileWriter(installFile);
            writer.append(Long.toString(lastModified));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins every line of the stamp file and parses the joined text as a long. A missing file, or
     * text that is not a number, gives 0.
     */
    private long loadLastModifiedDate() {
        File installFile = new File(context.getDataDirectory(), ".install");
        long installValue;
        if (!installFile.exists()) {
            installValue = 0;
        } else {
            StringBuilder text = new StringBuilder();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(installFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            } catch (IOException e) {
                // whatever was read before the error is used
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                installValue = Long.valueOf(text.toString());
            } catch (NumberFormatException e) {
                installValue = 0;
            }
        }
        return installValue;
    }
}
