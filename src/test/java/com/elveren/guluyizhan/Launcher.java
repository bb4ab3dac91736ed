/*
 * Runs the app interactively inside Robolectric. main runs the single test through JUnit and exits
 * with 0 or 1. The test reads one command per line, acts through AppHost, lets time pass, follows
 * any activities that were started, and prints the screen and the latest toast.
 */
package com.elveren.guluyizhan;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the app in Robolectric, its host here: the manifest's launcher activity under MyApp,
 * against the backend that the hosts file points at. Reads what the user does from standard input
 * (type ID TEXT, click ID-OR-TEXT, back, allow, wait SECONDS, quit) and prints the screen after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Going through JUnitCore gives run() Robolectric's Android environment, which exists only
        // under its test runner.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Starts out empty, so the first pass matches no command and just prints the launcher
        // screen.
        String line = "";
        do {
            // The limit of 3 keeps spaces in the text, so "type userPwd a b" types "a b".
            String[] words = line.trim().split(" ", 3);
            // Looks up a resource id by name, giving 0 when no id has that name, as when click is
            // given a label.
            int id = words.length > 1 ? host.current.getResources().getIdentifier(words[1], "id", host.current.getPackageName()) : 0;
            boolean shown = id != 0 && host.current.findViewById(id) != null;
            if (words[0].equals("type")) {
                if (shown) {
                    host.type(id, words.length > 2 ? words[2] : "");
                } else {
                    System.out.println("nothing here is " + words[1]);
                }
            } else if (words[0].equals("click")) {
                // Drops the six characters of "click " so a label of several words stays whole.
                String target = line.trim().substring(6);
                // An id is used only when the command has a single word and that view exists;
                // anything else is searched for as visible text.
                if (shown && words.length == 2) {
                    host.click(id);
                } else if (!host.clickText(target)) {
                    System.out.println("nothing shows " + target);
                }
            } else if (words[0].equals("back")) {
                host.back();
            } else if (words[0].equals("allow")) {
                host.allowPermissions();
            }
            // "wait N" idles N seconds; every other command idles 1.5 s so worker threads can
            // answer.
            AppHost.idle(words[0].equals("wait") ? Long.parseLong(words[1]) * 1000 : 1500);
            // Follows chains of started activities, giving each 1.5 s to settle, until no more are
            // waiting.
            while (host.follow() != null) {
                AppHost.idle(1500);
            }
            System.out.print(host.screen());
            // Each toast is printed once and then cleared, so the next step shows only new toasts.
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
            System.out.println("> type ID TEXT | click ID-OR-TEXT | back | allow | wait SECONDS | quit");
        } while ((line = in.readLine()) != null && !line.trim().equals("quit"));
    }
}
