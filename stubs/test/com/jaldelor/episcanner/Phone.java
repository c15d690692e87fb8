/*
 * Stand-in for the phone: its touchscreen, the scanner app and the host's lifecycle, with Robolectric
 * as the host. The README's start command runs session(): it starts the stand-in game server, launches
 * MainActivity against it, prints the screen, then takes one action a line from standard input.
 */
package com.jaldelor.episcanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String[] VIEWS = {"instruction_text", "cat1_label", "scan_button_cat1", "typeid_button_cat1",
            "cat2_label", "scan_button_cat2", "typeid_button_cat2", "unknown_vacc_label", "vacc_button",
            "send_button", "reset_button"};
    public final GameServer server = new GameServer(0);
    public MainActivity activity;
    ActivityController<MainActivity> controller;
    /** The app's requests not yet handled. */
    final AtomicInteger pending = new AtomicInteger();
    /** The scanner app's pending request, and what the app started last. */
    Intent scan, started;

    public Phone() throws IOException {}

    @Test
    public void session() throws Exception {
        for (String setting : System.getProperty("settings", "").trim().split("\\s+")) {
            if (setting.isEmpty()) continue;
            String[] kv = setting.split("=", 2);
            Field f = GameServer.class.getField(kv[0]);
            Class<?> type = f.getType();
            if (type == double.class) f.setDouble(server, Double.parseDouble(kv[1]));
            else if (type == int.class) f.setInt(server, Integer.parseInt(kv[1]));
            else if (type == boolean.class) f.setBoolean(server, Boolean.parseBoolean(kv[1]));
            else f.set(server, kv[1]);
        }
        start();
        System.out.println(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            System.out.println("> " + line);
            act(line);
            System.out.println(screen());
        }
        server.stop();
    }

    /** Stores the stand-in's address as the server setting, then launches the app. */
    public void start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("epi_config", Activity.MODE_PRIVATE).edit()
                .putString("server", server.url()).commit();
        launch(null);
    }

    void launch(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        ((ThreadPoolExecutor) activity.executor).shutdown();
        activity.executor = new ThreadPoolExecutor(activity.corePoolSize, activity.maxPoolSize,
                activity.keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<>(activity.maxPoolSize)) {
            @Override
            public void execute(Runnable task) {
                pending.incrementAndGet();
                super.execute(task);
            }

            @Override
            protected void afterExecute(Runnable task, Throwable thrown) {
                pending.decrementAndGet();
            }
        };
        activity.updateChecker = new UpdateChecker("http://", server.host(), "/resources/EpiScanner_version.txt",
                "/resources/EpiScanner.apk", MainActivity.versionCode, MainActivity.versionName, activity, true);
        if (saved == null) controller.setup();
        else controller.setup(saved);
        settle();
    }

    /** Waits until the app's requests and update check are handled and the screen is up to date. */
    void settle() {
        // Dialog buttons reach their listeners through the main looper, so run those first.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, and then goes on even if
        // requests or the update check are still running.
        for (int i = 0; i < 1000 && (pending.get() > 0 || Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("UpdateChecker"))); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started = i;
            if ("com.visionsmarts.pic2shop.SCAN".equals(i.getAction())) scan = i;
        }
    }

    /** Does one action as a person would, and waits until the app has handled it. */
    public void act(String line) {
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1] : null;
        AlertDialog dialog = dialog();
        switch (words[0]) {
            case "tap":
                View v = view(arg);
                if (v == null || !v.isShown() || !v.isEnabled()) System.out.println("refused: " + arg);
                else v.performClick();
                break;
            case "scan":
                if (scan == null) System.out.println("no scan is pending");
                else shadowOf(activity).receiveResult(scan, arg == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        arg == null ? null : new Intent().putExtra("BARCODE", arg));
                scan = null;
                break;
            case "type":
            case "ok":
            case "cancel":
                if (dialog == null) System.out.println("no dialog is open");
                else if (words[0].equals("type")) ((EditText) shadowOf(dialog).getView()).setText(arg);
                else dialog.getButton(words[0].equals("ok") ? DialogInterface.BUTTON_POSITIVE
                            : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(arg));
                break;
            // Rotation here only saves state, destroys the activity and relaunches it with that
            // state; unlike a real rotation, the screen's orientation and configuration stay the
            // same.
            case "rotate":
            case "restart":
                Bundle saved = words[0].equals("rotate") ? new Bundle() : null;
                if (saved != null) controller.saveInstanceState(saved);
                controller.pause().stop().destroy();
                launch(saved);
                break;
            default:
                System.out.println("unknown action: " + line);
        }
        settle();
    }

    int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    View view(String name) {
        return activity.findViewById(id(name));
    }

    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What a view shows: shown or hidden, then its text, or on or off and its image's name. */
    public String state(String name) {
        View v = view(name);
        String s = v.isShown() ? "shown" : "hidden";
        if (!(v instanceof ImageButton)) return s + " \"" + ((TextView) v).getText() + "\"";
        int image = shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
        return s + (v.isEnabled() ? " on " : " off ") + activity.getResources().getResourceEntryName(image);
    }

    public String text() {
        return ((TextView) view("instruction_text")).getText().toString();
    }

    public String screen() {
        StringBuilder s = new StringBuilder();
        for (String name : VIEWS) s.append(name).append(": ").append(state(name)).append('\n');
        AlertDialog dialog = dialog();
        if (dialog != null) {
            s.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" | ")
                    .append(shadowOf(dialog).getMessage());
            if (shadowOf(dialog).getView() instanceof EditText)
                s.append(" | field: \"").append(((EditText) shadowOf(dialog).getView()).getText()).append('"');
            s.append('\n');
        }
        if (started != null) s.append("started: ").append(started.getAction()).append(' ')
                .append(started.getDataString() == null ? "" : started.getDataString()).append('\n');
        started = null;
        return s.toString();
    }
}
