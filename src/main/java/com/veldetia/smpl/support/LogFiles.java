/*
 * Keeps log file handling in one place: unique names, writing, upload bodies, deletion and
 * directory creation. Write and delete failures are not thrown but posted on the default EventBus
 * as FailureInfo with the current thread's name.
 */
package com.veldetia.smpl.support;

import com.veldetia.smpl.interaction.InteractionModels;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * File operations for log files in one central place.
 */
public final class LogFiles {
  private static final AtomicInteger sequence = new AtomicInteger(0);

  public static String newLogFileName() {
    long millis = System.currentTimeMillis();

    StringBuilder stringBuilder = new StringBuilder();
    // Names look like Smpl_log_<millis>_<n>, for example Smpl_log_12345_7, and the counter keeps
    // names made in the same millisecond distinct.
    stringBuilder.append("Smpl_log_");
    stringBuilder.append(millis);
    stringBuilder.append("_");
    stringBuilder.append(nextSequence());

    return stringBuilder.toString();
  }

  /**
   * Writes the text as a new log file in the directory, where the next log upload finds it; a
   * failure is posted as a failure event.
   */
  public static void write(File dir, String text) {
    // FileWriter creates or overwrites the file, and try-with-resources closes it even when
    // writing fails.
    try (Writer writer = new FileWriter(new File(dir, newLogFileName()))) {
      writer.write(text);
    } catch (IOException error) {
      EventBus.getDefault().post(new InteractionModels.FailureInfo(
          Thread.currentThread().getName(),
          error));
    }
  }

  public static okhttp3.RequestBody toRequestBody(File file) {
    return okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), file);
  }

  public static void deleteQuietly(File file) {
    // A null file, a missing file or a directory is skipped silently, and the result of delete is
    // ignored.
    if (file != null && file.exists() && file.isFile()) {
      try {
        file.delete();
      } catch (SecurityException error) {
        EventBus.getDefault().post(new InteractionModels.FailureInfo(
            Thread.currentThread().getName(),
            error));
      }
    }
  }

  public static File ensureDirectory(String directoryName) {
    File dir = new File(directoryName);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    return dir;
  }

  private static int nextSequence() {
    int current;
    int next;
    // A compare-and-set loop gives each concurrent caller a distinct value. It counts 1, 2 ...
    // 999, then wraps to 0, so the first call returns 1.
    do {
      current = sequence.get();
      next = current + 1;

      if (next >= 1000) {
        next = 0;
      }
    } while (!sequence.compareAndSet(current, next));

    return next;
  }
}
