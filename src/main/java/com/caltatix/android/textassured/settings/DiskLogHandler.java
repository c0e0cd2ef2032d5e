/*
 * Appends log text to numbered CSV files in one folder, on a Handler's looper, so posted messages
 * are written one at a time. For each message, handleMessage asks getLogFile for a target file.
 * getLogFile first deletes the folder's oldest file if the folder is at its size cap, then picks a
 * file under the per-file cap.
 */
package com.caltatix.android.textassured.settings;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DiskLogHandler extends Handler {

    private final String folder;
    private final String fileName;
    /**
     * Byte limit per log file; once the chosen file reaches it, writing moves on to the next
     * numbered file.
     */
    private final int maxFileSize;
    /**
     * Byte limit for the total of the folder's direct files; reaching it deletes one oldest file
     * before the next write.
     */
    private final int maxFolderSize;

    public DiskLogHandler(String folder, String fileName, int maxFileSize, int maxFolderSize) {
        this(getDefaultLooper(), folder, fileName, maxFileSize, maxFolderSize);
    }

    public DiskLogHandler(Looper looper, String folder, String fileName, int maxFileSize, int maxFolderSize) {
        super(looper);
        this.folder = folder;
        this.fileName = fileName;
        this.maxFileSize = maxFileSize;
        this.maxFolderSize = maxFolderSize;
    }

    /**
     * Starts a new background thread for each handler built without a looper, keeping disk writes
     * off the caller's thread.
     */
    private static Looper getDefaultLooper() {
        HandlerThread thread = new HandlerThread("AndroidFileLogger");
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message message) {

        // The payload must be a String; any other type throws ClassCastException here.
        String content = (String) message.obj;

        FileWriter fileWriter = null;

        File logFile = getLogFile(folder, fileName);

        try {
            // Append mode keeps earlier entries; on an IOException the writer is closed if it was
            // opened and the entry is dropped.
            fileWriter = new FileWriter(logFile, true);

            writeLog(fileWriter, content);

            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e1) { /* fail silently */ }
            }
        }
    }

    private void writeLog(FileWriter fileWriter, String content) throws IOException {
        fileWriter.append(content);
    }

    private File getLogFile(String folder, String fileName) {
        File folderFile = new File(folder);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }

        // Only one file is deleted per call, so a folder far over its cap shrinks by one file per
        // message.
        checkFolderSize(folderFile);

        // find the first existing log file that still has room, or the next unused file name
        int newFileCount = 0;
        File newFile = new File(folderFile, String.format("%s_%s.csv", fileName, newFileCount));
        File existingFile = null;
        // Example with a cap of 1,024,000: if name_0.csv holds 1,100,000 bytes and name_1.csv
        // holds 300, the loop passes 0, stops at 1, and name_1.csv is returned; with no files,
        // name_0.csv is returned.
        while (newFile.exists()) {
            existingFile = newFile;
            newFileCount++;
            newFile = new File(folderFile, String.format("%s_%s.csv", fileName, newFileCount));
            if (existingFile.length() <= maxFileSize) {
                break;
            }
        }

        if (existingFile != null) {
            if (existingFile.length() >= maxFileSize) {
                return newFile;
            } else {
                return existingFile;
            }
        } else {
            return newFile;
        }
    }

    private void checkFolderSize(File folder) {
        if (folderSize(folder) >= maxFolderSize) {
            deleteOlderLog(folder);
        }
    }

    /**
     * Picks the regular file with the smallest lastModified time, so the oldest written file goes
     * first.
     */
    private void deleteOlderLog(File folder) {
        long lastModifiedTime = Long.MAX_VALUE;
        File chosenFile = null;

        File[] files = folder.listFiles();

        for (File file : files) {
            if (file.isFile()) {
                if (file.lastModified() < lastModifiedTime) {
                    chosenFile = file;
                    lastModifiedTime = file.lastModified();
                }
            }
        }

        if (chosenFile != null) {
            chosenFile.delete();
        }
    }

    /**
     * Counts only regular files directly inside the folder, without descending into subfolders.
     */
    private static long folderSize(File directory) {
        long length = 0;

        if (directory == null) {
            return 0;
        }

        File[] files = directory.listFiles();

        if (files == null || files.length == 0) {
            return 0;
        }

        for (File file : files) {
            if (file != null && file.exists() && file.isFile())
                length += file.length();
        }
        return length;
    }
}
