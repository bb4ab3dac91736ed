package com.elveren.guluyizhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The host's part, as Android plays it: starts activities from their intents, delivers typing and
 * clicks, runs the main looper while worker threads answer, and reads what the screen shows.
 */
public class AppHost {
    private static BackendServer backend;
    public Activity current;

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A stand-in backend on port 7070 in its seeded state, in place of the one before. */
    public static BackendServer freshBackend() throws Exception {
        if (backend != null) {
            backend.stop();
        }
        backend = BackendServer.start(7070, "stubs/backend-seed.properties");
        return backend;
    }

    /** Destroys every activity it started, so that their timers stop. */
    public void close() {
        for (ActivityController<? extends Activity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        return start(main.setClassName(app(), app().getPackageManager().resolveActivity(main, 0).activityInfo.name));
    }

    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        current = controller.get();
        return current;
    }

    /** Follows the activity that the current one started, if any. */
    public Activity follow() throws Exception {
        Intent next = nextStarted();
        return next == null ? null : start(shadowOf(app()).getNextStartedActivity());
    }

    /** The next activity started, left in place; the system's permission requests before it are passed. */
    public static Intent nextStarted() {
        Intent next;
        while ((next = shadowOf(app()).peekNextStartedActivity()) != null && next.getComponent() == null) {
            System.out.println("-- the system asks the user for a permission (allow)");
            shadowOf(app()).getNextStartedActivity();
        }
        return next;
    }

    /** Runs the main looper, its clock keeping pace, while worker threads and the backend answer. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    public void type(int id, String text) {
        ((EditText) current.findViewById(id)).setText(text);
    }

    /** Clicks the view; toasts from before are forgotten. */
    public void click(int id) {
        ShadowToast.reset();
        current.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen's last permission request as a user who allows it. */
    public void allowPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases the back key on the open dialog, or else on the screen. */
    public void back() {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog() != null) {
                dialog().dispatchKeyEvent(key);
            } else {
                current.dispatchKeyEvent(key);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog open over the current screen, if any. */
    public Dialog dialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == current) {
                return dialog;
            }
        }
        return null;
    }

    /** Clicks the view showing this text (a list row by its item) in the open dialog, or else on the screen. */
    public boolean clickText(String text) {
        Dialog dialog = dialog();
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            view = find(current.getWindow().getDecorView(), text);
        }
        if (view == null) {
            return false;
        }
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the screen shows, one view a line, with the open dialog's after them. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + current.getClass().getSimpleName() + " ==\n");
        texts(current.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view.getParent() instanceof ViewPager && view != shownPage((ViewPager) view.getParent())) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 || !(view instanceof EditText) ? textView.getText() : "(" + textView.getHint() + ")";
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            if (text.length() > 0) {
                out.append(name).append(text).append('\n');
            }
        } else if (view.getId() > 0 && view.isClickable() && !(view instanceof ViewGroup)) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(" [button]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The page a pager shows; the pages beside it are kept but lie outside the window. */
    private static View shownPage(ViewPager pager) {
        return ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).getView();
    }
}
