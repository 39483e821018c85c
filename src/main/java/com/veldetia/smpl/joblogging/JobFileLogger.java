package com.veldetia.smpl.joblogging;

import android.content.Context;

import com.evernote.android.job.util.JobLogger;
import com.veldetia.smpl.support.LogFiles;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * JobLogger that appends each entry as one comma-joined line to file.txt in logDir.
 */
public final class JobFileLogger implements JobLogger {
  private volatile BufferedOutputStream logStream;

  private Object lock;
  private File logDir;

  public JobFileLogger(Context context) {
    lock = new Object();
    logDir = LogFiles.ensureDirectory(context.getApplicationContext().getFilesDir() + "/joblogging");
  }

  @Override
  public final void log(int priority, String tag, String message, Throwable th) {
    ArrayList<String> logLines = new ArrayList<>();

    DateTime dt = new DateTime();

    StringBuilder dateString = new StringBuilder();

    dateString.append(dt.dayOfWeek().getAsText());
    dateString.append(" ");
    dateString.append(dt.hourOfDay().getAsText());
    dateString.append(":");
    dateString.append(dt.minuteOfHour().getAsText());

    logLines.add(dateString.toString());

    logLines.add(" TAG :" + tag );

    logLines.add(" Message :" + message );

    writeLines(logLines);
  }

  /**
   * Opens a fresh append stream on every call and swaps it in under lock, closing the earlier
   * stream.
   */
  private void writeLines(ArrayList<String > logLines){

    try {
      File logFile = new File(logDir, "file.txt");
      FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);

      synchronized (lock) {
        if (logStream != null) logStream.close();
        logStream = new BufferedOutputStream(fileOutputStream);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      StringBuilder line = new StringBuilder();

      for (int i=0; i<logLines.size(); i++){
        line.append(logLines.get(i));

        // Items are joined with ',' and the last one ends the line with '\n', so an entry with
        // three items makes one line.
        if (i != logLines.size() - 1) {
          line.append(',');
        }
        else {
          line.append('\n');
        }
      }

      byte[] data = line.toString().getBytes();

      synchronized (lock) {
        if (logStream != null) {
          logStream.write(data);
          logStream.flush();
        }
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Opens filesDir/joblogging/file.txt and reads it line by line to the end; a missing file is
   * caught and printed.
   */
  public static void readLogFile(Context context) {
    try {
      File logDir = new File(context.getApplicationContext().getFilesDir() + "/joblogging");

      File logFile = new File(logDir, "file.txt");
      InputStream fileInputStream = new FileInputStream(logFile);

      InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
      try (BufferedReader br = new BufferedReader(inputStreamReader)) {
        while(br.readLine()!=null){

        }
      }

    }
    catch (Exception e){
      e.printStackTrace();
    }
  }
}
