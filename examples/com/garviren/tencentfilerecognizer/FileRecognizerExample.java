/*
 * Replays a script of calls against RYFileRecognizer under Robolectric, the way the uni-app host
 * would pass JS calls to it, and prints every reply. Each line that is not blank and does not
 * start with # names either a RYFileRecognizerUtils method (checkAuth or getTempKeys), which is
 * called directly, or a module method. A module method is found by reflection and given the rest
 * of the line as JSON options plus a printing callback. print sorts each requestId it sees into
 * requested or answered, and awaitEvents holds the script until the two sets match, so listener
 * events print next to the call that caused them. At the end it prints the last permission request
 * the activity received.
 */
package com.garviren.tencentfilerecognizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniInstance;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.AuthServer;

/**
 * Does the uni-app host's part for RYFileRecognizer: runs each line of the calls file named by
 * -Dcalls (see README) against the module, with the authorization stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRecognizerExample {

    /**
     * Upper bound for one awaitEvents wait. When it passes, the outstanding requests are given up
     * on and the script carries on.
     */
    private static final long EVENT_WAIT_MILLIS = 5000;

    /**
     * Holds requestIds from replies without eventType, which are the calls' own answers. The set
     * is concurrent because awaitEvents polls it while callbacks may be adding to it.
     */
    private final Set<Object> requested = ConcurrentHashMap.newKeySet();
    /**
     * Holds requestIds from replies that carry eventType, which are the listener events answering
     * a request.
     */
    private final Set<Object> answered = ConcurrentHashMap.newKeySet();

    @Test
    public void run() throws Exception {
        try (AuthServer auth = AuthServer.start()) {
            // Set before any module call, so every read of ryfilerecognizer.authUrl during the
            // script finds the local AuthServer.
            System.setProperty("ryfilerecognizer.authUrl", auth.url());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RYFileRecognizer module = new RYFileRecognizer();
            // Gives the module a host instance that wraps the activity, as the uni-app host would.
            // The permission request printed at the end is read from this same activity.
            module.mWXSDKInstance = new UniInstance(activity);

            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // Waits for events from earlier lines before making the next call, so the output
                // keeps each call and its events together.
                awaitEvents();
                // Splits into at most three words, so a checkAuth line such as checkAuth /check
                // {"appId":"1300", "module":"asr"} keeps its JSON, spaces included, whole in
                // words[2].
                String[] words = line.trim().split("\\s+", 3);
                if (words[0].equals("checkAuth")) {
                    print("checkAuth", RYFileRecognizerUtils.getInstance().checkAuth(words[1], JSON.parseObject(words[2])));
                } else if (words[0].equals("getTempKeys")) {
                    print("getTempKeys", RYFileRecognizerUtils.getInstance().getTempKeys(words[1]));
                } else {
                    // For module calls, everything after the method name is the options JSON. An
                    // empty rest becomes {}, so a bare destroy line calls destroy with empty
                    // options.
                    String options = line.trim().substring(words[0].length()).trim();
                    call(module, words[0], JSON.parseObject(options.isEmpty() ? "{}" : options));
                }
            }
            // Final wait, so events from the last line are printed before the summary.
            awaitEvents();
            // Robolectric records permission requests instead of showing a dialog. Only the last
            // one is read, so earlier requests in the script are not printed.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            System.out.println("permissions asked: "
                    + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions) + " (request " + asked.requestCode + ")"));
        }
    }

    /** Calls the module's @UniJSMethod of that name, as the host does for a JS call. */
    private void call(RYFileRecognizer module, String name, JSONObject options) throws IllegalAccessException {
        // getMethods lists public methods, including inherited ones. The first one found with this
        // name and the @UniJSMethod annotation is called, and no other overload is tried.
        for (Method method : RYFileRecognizer.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                try {
                    // Each call gets a new callback labelled with the method name. Both its
                    // immediate reply and any kept-alive listener events therefore print under
                    // that name.
                    method.invoke(module, options, callback(name));
                } catch (InvocationTargetException e) {
                    // An exception thrown inside the module is printed and not rethrown, so the
                    // remaining lines still run. IllegalAccessException still propagates.
                    System.out.println(name + " threw " + e.getCause());
                }
                return;
            }
        }
        System.out.println(name + ": the module has no such @UniJSMethod");
    }

    private UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(name, data);
            }
        };
    }

    private void print(String name, Object data) {
        System.out.println(name + " -> " + data);
        // Only JSONObject replies that carry requestId are tracked. A reply with eventType counts
        // as the event answering that id, and any other reply counts as the request.
        if (data instanceof JSONObject && ((JSONObject) data).containsKey("requestId")) {
            JSONObject answer = (JSONObject) data;
            (answer.containsKey("eventType") ? answered : requested).add(answer.get("requestId"));
        }
    }

    /** Waits, bounded, until each request made so far has had its listener event. */
    private void awaitEvents() throws InterruptedException {
        long deadline = System.currentTimeMillis() + EVENT_WAIT_MILLIS;
        // Polls every 20 ms. containsAll is already true when nothing is outstanding, including
        // when no request was made at all.
        while (!answered.containsAll(requested) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        if (!answered.containsAll(requested)) {
            System.out.println("no event within " + EVENT_WAIT_MILLIS + " ms for some of the requests " + requested);
            // Marks the missing ids as answered, so later waits do not time out again on the same
            // requests.
            answered.addAll(requested);
        }
    }
}
