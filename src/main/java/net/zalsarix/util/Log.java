/*
 * Routes log calls to android.util.Log and keeps the last 200 formatted lines in a static
 * in-memory queue that stays readable even when logcat output is turned off. Every level writes to
 * the queue first, and only then prints if App.LOG_ENABLED is set; e additionally remembers its
 * message in lastError. A hidden debug dialog, opened by rapid repeated calls to
 * processDebugClicks, shows app, device and preference details plus that last error. From it the
 * user can view the queued log, colored by level, or share both as plain text through the system
 * chooser.
 */
package net.zalsarix.util;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import net.zalsarix.awo.App;

public class Log {

    /**
     * Oldest-first buffer of formatted entries; it is written only inside the synchronized
     * addToQueue and read in the synchronized getLogStringBuilder, so both lock on the class.
     */
    private static Queue<String> queue = new LinkedList<>();
    private static final int QUEUE_MAX = 200;

    /**
     * Each level method queues the message whether or not logging is enabled, so the in-app log
     * fills even when logcat output is off.
     */
    public static void i(String tag, String msg) {
        addToQueue(tag, msg);
        if (App.LOG_ENABLED)
            android.util.Log.i(tag, "| Thread: " +
                    Thread.currentThread().getName() + " | " +
                    msg
            );
    }

    /**
     * Tags the queued entry with ERROR, which getLogStringBuilder uses to highlight it. The same
     * text is kept as lastError for the info dialog.
     */
    public static void e(String tag, String msg) {
        addToQueue(tag, msg, "ERROR");
        lastError = tag + " | Thread: " +
                Thread.currentThread().getName() + "\n" +
                msg;
        if (App.LOG_ENABLED)
            android.util.Log.e(tag, "| Thread: " +
                    Thread.currentThread().getName() + " | " +
                    msg
            );
    }

    public static void d(String tag, String msg) {
        addToQueue(tag, msg);
        if (App.LOG_ENABLED)
            android.util.Log.d(tag, "| Thread: " +
                    Thread.currentThread().getName() + " | " +
                    msg
            );
    }

    public static void v(String tag, String msg) {
        addToQueue(tag, msg);
        if (App.LOG_ENABLED)
            android.util.Log.v(tag, "| Thread: " +
                    Thread.currentThread().getName() + " | " +
                    msg
            );
    }

    public static void w(String tag, String msg) {
        addToQueue(tag, msg);
        if (App.LOG_ENABLED)
            android.util.Log.w(tag, "| Thread: " +
                    Thread.currentThread().getName() + " | " +
                    msg
            );
    }

    /**
     * The outer LOG_ENABLED check wraps the whole body, so with logging disabled nothing is queued
     * here, unlike the level methods. Each key becomes its own entry, for example "dumpBundle |
     * key: id, val: 5 (java.lang.Integer)".
     */
    public static void dumpBundle(String tag, Bundle bundle) {
        if (App.LOG_ENABLED)
            if (bundle == null) {
                addToQueue(tag, "dumpBundle(null)");
                android.util.Log.d(tag, "| dumpBundle(null)");
            } else {
                for (String key : bundle.keySet()) {
                    Object val = bundle.get(key);
                    String msg = String.format(
                            "dumpBundle | key: %s, val: %s (%s)",
                            key,
                            (val != null ? val.toString() : "[null]"),
                            (val != null ? val.getClass().getName() : "[null]")
                    );

                    addToQueue(tag, msg);

                    if (App.LOG_ENABLED)
                        android.util.Log.d(tag, "| " + msg);
                }
            }
    }

    private static void addToQueue(String tag, String msg) {
        addToQueue(tag, msg, null);
    }

    /**
     * Builds entries as "time | tag | [level | ]Thread: name | msg". Any exception while
     * formatting, such as one from HTime, drops that entry silently instead of breaking the
     * caller.
     */
    private static synchronized void addToQueue(String tag, String msg, String level) {
        try {
            queue.add(
                    HTime.ms2YmdHisText() + " | " + tag
                            + ((level != null) ? " | " + level : "")
                            + " | Thread: " + Thread.currentThread().getName()
                            + " | " + msg
            );
            // Trimming after each add keeps the queue at most QUEUE_MAX: the 201st add removes the
            // oldest entry.
            if (queue.size() > QUEUE_MAX)
                queue.poll();
        } catch (Exception e) {
        }
    }

    /**
     * Time of the previous debug click, starting at 0, so the first click never counts as part of
     * a streak.
     */
    private static long debugClickLast;
    private static int debugClicks;

    //for debug
    public static void processDebugClicks(final Context ctx) {
        // A click within 3 s of the previous one raises the count, otherwise it resets to 0. Rapid
        // clicks give 0,1,2,3,4,5, so the dialog opens on the sixth, and the count resets so that
        // another six are needed.
        debugClicks = (debugClickLast > System.currentTimeMillis() - 3000) ? debugClicks + 1 : 0;
        if (debugClicks > 4) {
            showDialogDebug(ctx);
            debugClicks = 0;
        }
        debugClickLast = System.currentTimeMillis();
    }

    private static String lastError = null;

    /**
     * The info text is built once and captured, so Send shares the same snapshot that was
     * displayed, followed by the current log.
     */
    public static void showDialogDebug(final Context ctx) {
        final String info = getBaseInfoString(ctx);
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("App info")
                .setMessage(info)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + ctx.getPackageName() + "] App debug info");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, info + "\n\n---------------\n\n" + getLogStringBuilder());
                        // A null chooser title leaves the system default heading.
                        ctx.startActivity(Intent.createChooser(sendIntent, null));
                    }
                })
                .setNeutralButton("Log", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showDialogLog(ctx);
                    }
                })
                .create();

        dialog.show();
        // The message TextView can only be found after show(), which is when the dialog lays out
        // its content; it is shrunk to fit the long text.
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setTextSize(11);
    }

    /**
     * The log is rendered once when the dialog opens, so entries logged while it is visible do not
     * appear until it is reopened.
     */
    public static void showDialogLog(final Context ctx) {
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("Last " + QUEUE_MAX + " log messages")
                .setMessage(getLogStringBuilder())
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + ctx.getPackageName() + "] App debug info");
                        // Unlike the info dialog, this rebuilds the base info when Send is
                        // pressed.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getBaseInfoString(ctx) + "\n\n---------------\n\n" + getLogStringBuilder());
                        ctx.startActivity(Intent.createChooser(sendIntent, null));
                    }
                })
                .create();

        dialog.show();
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setTextSize(10);
    }

    /**
     * Sections are separated by dashed lines. If the package lookup throws, only the installer and
     * targetSdkVersion lines are missing and the rest is still built.
     */
    public static String getBaseInfoString(Context ctx) {
        String baseInfo = "";
        baseInfo += "Package: " + ctx.getPackageName() + "\n";
        baseInfo += "ENV: " + App.ENV + "\n";
        baseInfo += "APP_VERSION: " + App.APP_VERSION + "\n";
        baseInfo += "APP_VERSION_INT: " + App.APP_VERSION_INT + "\n";
        baseInfo += "-------------------------------------------\n";

        PackageManager packageMgr = ctx.getPackageManager();
        try {
            ApplicationInfo appInfo = packageMgr.getApplicationInfo(ctx.getPackageName(), 0);
            String installer = packageMgr.getInstallerPackageName(appInfo.packageName);
            // The installer package is compared with the Play Store's, and a null installer, for
            // example from a sideloaded install, counts as not Play Store.
            boolean isPlayStore = "com.android.vending".equals(installer);
            baseInfo += "Installer: " + installer + " (" + (isPlayStore ? "Play Store" : "NOT Play Store") + ")\n";
            new File(appInfo.publicSourceDir);
            baseInfo += "targetSdkVersion: " + appInfo.targetSdkVersion + "\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Certificate fingerprints come from the global application context rather than ctx.
        baseInfo += "Signature MD5: " + HDevice.getCertificate((Application) App.getAppContext(), "MD5") + "\n";
        baseInfo += "Signature SHA1: " + HDevice.getCertificate((Application) App.getAppContext(), "SHA1") + "\n";

        // The map prints through its own toString, as a single line of key=value pairs.
        Map mapAll = HSettings.getAll(false);
        if (mapAll != null)
            baseInfo += "PREFS (default): " + "\n" + mapAll + "\n";
        else
            baseInfo += "PREFS (default): " + "null" + "\n";

        baseInfo += "-------------------------------------------\n";
        baseInfo += "OS: " + App.OS + "\n";
        baseInfo += "Android: " + Build.VERSION.RELEASE + " (SDK_INT: " + Build.VERSION.SDK_INT + ")\n";
        baseInfo += "Manufacturer: " + Build.MANUFACTURER + "\n";
        baseInfo += "Model: " + Build.BRAND + ", " + Build.MODEL + "\n";
        baseInfo += "Product: " + Build.PRODUCT + " (" + Build.DEVICE + ")\n";
        baseInfo += "Screen: " + HDevice.getScreenSize(HDevice.WIDTH) + " x ";
        baseInfo += HDevice.getScreenSize(HDevice.HEIGHT) + " x ";
        baseInfo += HDevice.getScreenDensity(App.getAppContext()) + "\n";

        // Present only after at least one call to e. It holds the most recent error, not a
        // history.
        if (lastError != null) {
            baseInfo += "-------------------------------------------\n";
            baseInfo += "LAST ERROR: \n";
            baseInfo += lastError;
        }

        return baseInfo;
    }

    /**
     * Returns a placeholder when the queue is empty, otherwise one line per entry. Synchronization
     * stops addToQueue from changing the queue during iteration.
     */
    public static synchronized SpannableStringBuilder getLogStringBuilder() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("Log is empty.");
        if (queue.size() > 0) {
            sb.clear();
            for (String m : queue) {
                // Entries whose text contains " | ERROR | " get white text on a dark red
                // background. The check is textual, so a non-error message containing that
                // sequence is highlighted too.
                if (m.contains(" | ERROR | ")) {
                    SpannableString format = new SpannableString(m);
                    format.setSpan(new ForegroundColorSpan(Color.WHITE), 0, m.length(), 0);
                    format.setSpan(new BackgroundColorSpan(Color.rgb(160, 44, 44)), 0, m.length(), 0);
                    sb.append(format);
                } else
                    sb.append(m);
                sb.append("\n");
            }
        }

        return sb;
    }

}
