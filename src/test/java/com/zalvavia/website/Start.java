package com.zalvavia.website;

import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ContactsProvider;
import unnamed.KeyStoreProvider;

/**
 * Starts the app under Robolectric and does the host's part: registers the device stand-ins, posts
 * each IPC message of the file given (-Dstart.file or the first argument, one a line) through the web view's ipc interface and prints
 * the answer that the core evaluated.
 */
public final class Start {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.file", args[0]);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void run() throws Exception {
            KeyStoreProvider.install();
            Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
            App app = new App();
            for (String message : Files.readAllLines(Path.of(System.getProperty("start.file")))) {
                if (!message.isBlank()) {
                    String before = shadowOf(app.webView).getLastEvaluatedJavascript();
                    ((Ipc) shadowOf(app.webView).getJavascriptInterface("ipc")).postMessage(message);
                    app.answer(before);
                    System.out.println(message + "\n  -> " + shadowOf(app.webView).getLastEvaluatedJavascript());
                }
            }
        }
    }
}
