/*
 * Runs the update check off the main thread and turns its result into an outcome on the UI thread.
 * checkForUpdates starts a thread named UpdateChecker that fetches and parses the remote code,
 * with -1 meaning failure. It then posts showResult to the activity's UI thread, where dialogs and
 * startActivity have to run. The fields are read at check time, so changing one, as a test does
 * with versionPath, affects the next check.
 */
package com.jaldelor.episcanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Checks the update site for a newer version of the app, and offers its APK.
 *
 * The version file at scheme + host + versionPath holds the newest version code on its first line.
 * When that code is above the app's versionCode, the APK at scheme + host + apkPath is opened with
 * an ACTION_VIEW intent so the phone downloads it: after a Yes when askFirst is true, at once
 * otherwise. checkForUpdates(silent) with silent false also tells when there is nothing newer or
 * when the check failed; with silent true only a newer version is shown.
 */
public class UpdateChecker {
    String scheme;
    String host;
    String versionPath;
    String apkPath;
    int versionCode;
    /**
     * Used only in the nothing-newer message; versionCode is what the remote code is compared
     * with.
     */
    String versionName;
    Activity activity;
    boolean askFirst;

    public UpdateChecker(String scheme, String host, String versionPath, String apkPath,
                         int versionCode, String versionName, Activity activity, boolean askFirst) {
        // Runs before the activity's onCreate, so it only keeps its arguments.
        this.scheme = scheme;
        this.host = host;
        this.versionPath = versionPath;
        this.apkPath = apkPath;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.activity = activity;
        this.askFirst = askFirst;
    }

    public void checkForUpdates(final boolean silent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 if any step of the fetch fails: no connection, an HTTP error, an empty
                // file (readLine gives null) or a first line that is not a number. A negative
                // value is how showResult tells a failure from up to date.
                int newest = -1;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new URL(scheme + host + versionPath).openStream()))) {
                    // Only the first line counts, and trim lets "15\r" or " 15 " parse as 15.
                    newest = Integer.parseInt(reader.readLine().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final int found = newest;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(found, silent);
                    }
                });
            }
        }, "UpdateChecker").start();
    }

    private void showResult(int newest, boolean silent) {
        // The comparison is strictly greater: with versionCode 14, a remote 15 offers the APK, 14
        // reports nothing newer and -1 reports failure.
        if (newest > versionCode) {
            // Without askFirst the download starts even on a silent check.
            if (!askFirst) {
                download();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.CHECK_FOR_UPDATES))
                    .setMessage(activity.getString(R.string.UPDATE_AVAILABLE))
                    .setPositiveButton(activity.getString(R.string.YES), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            download();
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.NO), null)
                    .show();
        }
        else if (!silent) {
            String msg = newest < 0 ? activity.getString(R.string.UPDATE_CHECK_FAILED)
                    : activity.getString(R.string.NO_UPDATE) + " " + versionName + ".";
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.CHECK_FOR_UPDATES))
                    .setMessage(msg)
                    .setPositiveButton(activity.getString(R.string.OK), null)
                    .show();
        }
    }

    private void download() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + host + apkPath)));
    }
}
