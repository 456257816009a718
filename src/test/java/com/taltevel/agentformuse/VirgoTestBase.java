/*
 * Base for the activity tests: it runs under Robolectric with a WebView shadow that records every
 * evaluated script. It resets the keystore provider and the Firebase sign-in, builds MainActivity
 * through its lifecycle, and signs in by picking a Google account in the app's chooser dialog.
 * field(), bridge() and the other helpers read the current activity, so a test must launch before
 * it uses them. results() and await() rebuild the page's callback arguments from the recorded
 * scripts, draining the main looper and the activity's ioExecutor between checks.
 */
package com.taltevel.agentformuse;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Robolectric's launcher does and signs in through the account chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VirgoTestBase.RecordingWebView.class)
public abstract class VirgoTestBase {

    /** Keeps every script a WebView is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * A copy-on-write list, so results() can iterate while a script is added from another
         * thread without a ConcurrentModificationException.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the parent keeps ShadowWebView's own last-script record and its callback
            // handling.
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpDevice() {
        AndroidKeyStoreProvider.install();
        // FirebaseAuth is a process-wide instance, so signing out keeps a user from an earlier
        // test from carrying over.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void closeActivity() {
        // The controller is null if the test never launched; otherwise the activity is taken down
        // in lifecycle order.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Robolectric runs the intro's animation, and so its time, while the window shows. */
    protected MainActivity launch() {
        created();
        return show();
    }

    /** Created and resumed, its window not yet shown. */
    protected MainActivity created() {
        // A second launch in one test first tears down the earlier activity.
        closeActivity();
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        activity = controller.get();
        return activity;
    }

    protected MainActivity show() {
        controller.visible();
        idle();
        return activity;
    }

    /** Launches, the intro ends, and signs in with the device's Google account of that email. */
    protected MainActivity launchSignedIn(String email) {
        // Added before launch, so the account exists on the device when the chooser lists
        // accounts.
        addAccount(email);
        launch();
        chooseAccount(email);
        return activity;
    }

    protected void addAccount(String email) {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Checked first, because launchSignedIn and chooseAccount both add the same account and it
        // should appear only once.
        if (!Arrays.asList(accounts.getAccountsByType("com.google")).contains(new Account(email, "com.google"))) {
            shadowOf(accounts).addAccount(new Account(email, "com.google"));
        }
    }

    /** Taps the login button and picks the account in the chooser. */
    protected void chooseAccount(String email) {
        addAccount(email);
        this.<Button>field("loginButton").performClick();
        idle();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<String> names = new ArrayList<>();
        // The item index is the email's position among the device's Google accounts, which relies
        // on the chooser listing them in AccountManager's order.
        for (Account account : AccountManager.get(activity).getAccountsByType("com.google")) names.add(account.name);
        shadowOf(chooser).clickOnItem(names.indexOf(email));
        idle();
    }

    protected void switchAccount(String email) {
        // Idling lets the sign-out finish before the login button is tapped again.
        bridge().logoutGoogle();
        idle();
        chooseAccount(email);
    }

    protected <T> T field(String name) {
        // The cast to T is unchecked, so a wrong type fails with ClassCastException at the
        // caller's use.
        return ReflectionHelpers.getField(activity, name);
    }

    protected WebView mainWebView() {
        return field("webView");
    }

    protected MainActivity.Bridge bridge() {
        // "Android" is the name under which the activity registered its bridge on the main
        // WebView.
        return (MainActivity.Bridge) shadowOf(mainWebView()).getJavascriptInterface("Android");
    }

    protected static List<String> scripts(WebView view) {
        // Shadow.extract gives a RecordingWebView because @Config installs it for every WebView.
        return ((RecordingWebView) Shadow.extract(view)).scripts;
    }

    /** The arguments the page's window.NAME callback got, each parsed as JSON, in order. */
    protected List<JSONObject> results(String callback) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        for (String script : scripts(mainWebView())) {
            int start = script.indexOf(callback + "(");
            if (start < 0) continue;
            // Takes the text after "callback(" up to the script's last character, which is taken
            // to be the closing parenthesis, and wraps it in brackets so a JSON object and a
            // quoted string both parse; for example, window.__updateResult({"requestId":"c1"})
            // yields {"requestId":"c1"}. Only the first call in each script is read.
            Object arg = new JSONArray("[" + script.substring(start + callback.length() + 1, script.length() - 1) + "]").get(0);
            // A quoted string argument holds JSON text and is parsed a second time.
            results.add(arg instanceof String ? new JSONObject((String) arg) : (JSONObject) arg);
        }
        return results;
    }

    /**
     * Waits for the page's callback with that request id and, unless null, that status, then for the
     * rest of the background work that sent it.
     */
    protected JSONObject await(String callback, String requestId, String status) throws Exception {
        // Polls for up to 10 seconds, every 10 ms, idling the main looper each time and returning
        // the earliest matching result in script order.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            for (JSONObject result : results(callback)) {
                if (requestId.equals(result.optString("requestId"))
                    && (status == null || status.equals(result.optString("status")))) {
                    // Waits for an empty task on the activity's ioExecutor; if that executor runs
                    // tasks one at a time, the work queued before it has finished when this
                    // returns.
                    this.<ExecutorService>field("ioExecutor").submit(() -> { }).get();
                    idle();
                    return result;
                }
            }
        }
        throw new AssertionError("No " + callback + " for " + requestId + " " + status);
    }

    protected static void idle() {
        // Runs everything now due on the main looper, including work that the bridge or background
        // threads posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Button button(View view, String text) {
        // Depth-first in child order, returning the first Button whose text equals the given text;
        // contentEquals compares it with the CharSequence, and null means none was found.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
