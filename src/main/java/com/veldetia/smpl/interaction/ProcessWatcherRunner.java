/*
 * Runs on ForegroundWatcher's single-thread executor and starts top with a one-second refresh and
 * errors merged into its output. While ForegroundWatcher.watching stays true, it reads lines, and
 * for each line with a whitespace-separated column exactly "fg" it takes the last column as a
 * package name. Names with a dot, without a colon and not excluded become foregroundPackage, and
 * shoot-on-sight ones post a SHOOT_ON_SIGHT event. The top process is destroyed when the loop ends
 * or fails.
 */
package com.veldetia.smpl.interaction;

import com.veldetia.smpl.event.DeviceEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class ProcessWatcherRunner implements Runnable {
    @Override
    public final void run() {
        // Start the top process
        ProcessBuilder processBuilder = new ProcessBuilder("top", "-d", "1").redirectErrorStream(true);
        // Open the output stream of the process (ie our continuous CPU monitoring job)
        Process process = null;

        try {
            process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The flag is read only between lines, so a stop is seen after the next line that top
            // prints.
            while (ForegroundWatcher.INSTANCE.watching) {
                line = reader.readLine();
                if (line.contains("fg") || line.contains("bg")) {
                    String[] parts = line.split("\\s+");
                    // Check whether we have the foreground or background application
                    for (String part : parts) {
                        if (part.equals("fg")) {
                            // The last column is taken whichever column matched "fg".
                            String fullName = parts[parts.length - 1];
                            // A colon marks a process name with a suffix, which is skipped.
                            if (fullName.contains(".") && !fullName.contains(":") &&
                                    !ForegroundWatcher.INSTANCE.isExcludedPackage(fullName)) {
                                ForegroundWatcher.INSTANCE.foregroundPackage.set(fullName);

                                if (ForegroundWatcher.INSTANCE.shootOnSightPackages.contains(fullName)) {
                                    EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.SHOOT_ON_SIGHT));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
