package com.veldetia.smpl.startup;

import android.content.Context;

import com.evernote.android.job.JobConfig;
import com.veldetia.smpl.joblogging.JobFileLogger;
import com.veldetia.smpl.logging.CrashLogger;
import com.veldetia.smpl.support.LogFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the code outside the application's start (jobs, receivers, services, which may run in a
 * fresh process) sets up first: the crash logger and the job log. Holds the folder of log files
 * that the log upload hands to the backend.
 */
public final class AppStartupInitializer {

    private static volatile AppStartupInitializer instance;

    public final Context context;
    /** Log files (crashes, traffic usage), named by LogFiles.newLogFileName(). */
    public final File logDir;
    private final JobFileLogger jobLogger;

    private AppStartupInitializer(Context context) {
        this.context = context.getApplicationContext();
        logDir = LogFiles.ensureDirectory(this.context.getFilesDir() + "/logs");
        jobLogger = new JobFileLogger(this.context);
    }

    public static AppStartupInitializer getInstance(Context context) {
        AppStartupInitializer localInstance = instance;
        if (localInstance == null) {
            synchronized (AppStartupInitializer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AppStartupInitializer(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Safe to call any number of times: the job logger is added once, the crash logger is one per
     * process.
     */
    public static void initialize(Context context) {
        JobConfig.addLogger(getInstance(context).jobLogger);
        CrashLogger.getInstance(context);
    }

    /**
     * The log files, oldest first; a full upload (right after a crash) takes the job log too.
     */
    public List<File> getLogFiles(boolean isRegistered, boolean full) {
        final List<File> logFiles = new ArrayList<>();
        final File[] storedLogs = logDir.listFiles();
        if (storedLogs != null) {
            Arrays.sort(storedLogs);
            for (File log : storedLogs) {
                if (log.isFile()) {
                    logFiles.add(log);
                }
            }
        }
        final File jobLog = new File(context.getFilesDir() + "/joblogging", "file.txt");
        if (full && jobLog.isFile()) {
            logFiles.add(jobLog);
        }
        return logFiles;
    }
}
