/*
 * Configures the Logger library to write CSV log files under the app's files/Logs folder and hands
 * those files out as content URIs for sharing. log and logStackTrace go through whatever adapters
 * setupLogs has registered.
 */
package com.caltatix.android.textassured.settings;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.DiskLogStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.util.ArrayList;

public class LogUtils {

    public static final String LOG_FOLDER_NAME = "Logs";

    public static void setupLogs(Context context) {
        String logFolder = context.getFilesDir() + File.separator + LOG_FOLDER_NAME;
        File logFolderFile = new File(logFolder);
        if (!logFolderFile.exists()) {
            logFolderFile.mkdir();
        }

        // Files are capped at 1,024,000 bytes and the folder at 2,048,000, so about two full files
        // fit before the oldest is deleted.
        DiskLogHandler logHandler = new DiskLogHandler(logFolderFile.getAbsolutePath(),
                "com.onegravity.contactpicker", 1024 * 1000, 2048 * 1000);

        Logger.addLogAdapter(new DiskLogAdapter(
                CsvFormatStrategy.newBuilder().tag("TextAssured")
                        .logStrategy(new DiskLogStrategy(logHandler)).build()));

        PrettyFormatStrategy prettyFormatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodOffset(1)
                .build();

        // isLoggable always returns false, so this adapter sends nothing to logcat and only the
        // disk adapter records entries.
        Logger.addLogAdapter(new AndroidLogAdapter(prettyFormatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
    }

    public static ArrayList<Uri> getSavedLogUris(Context context) {
        ArrayList<Uri> logUris = new ArrayList<>();

        String logFolder = context.getFilesDir() + File.separator + LOG_FOLDER_NAME;
        File logFolderFile = new File(logFolder);
        if (!logFolderFile.exists()) {
            logFolderFile.mkdir();
        }

        if (logFolderFile.exists()) {
            File[] logs = logFolderFile.listFiles();

            for (File log : logs) {
                if (log.isFile() && log.exists() && log.canRead()) {
                    // The authority is the package name plus .fileprovider; FileProvider throws
                    // IllegalArgumentException if no matching provider path covers this folder.
                    Uri resultUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", log);
                    logUris.add(resultUri);
                }
            }
        }

        return logUris;
    }

    public static void log(String tag, String message) {
        // Folds the tag into the debug message; for example, tag Net and message ok are logged as
        // (Net) ok.
        Logger.d("(" + tag + ") " + message);
    }

    public static void logStackTrace() {
        // A fresh Exception captures the current call stack, which is logged as text without being
        // thrown.
        Logger.d(Log.getStackTraceString(new Exception()));
    }
}
