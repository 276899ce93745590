/*
 * Tests RYFileRecognizer and RYFileRecognizerUtils under Robolectric against one AuthServer for
 * the whole class, whose URL is published through ryfilerecognizer.authUrl. Every test gets a new
 * activity and module. The single callback puts invoke replies into answers and invokeAndKeepAlive
 * replies, which are the listener's events, into kept. answer() takes an immediate reply and
 * event() waits up to five seconds for the next event. The tests cover init and its permission
 * request, recognition of a file or URL reported through the listener, error codes for bad input,
 * listener removal, destroy, and the requests the utils send to the authorization server.
 */
package com.garviren.tencentfilerecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniInstance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class RYFileRecognizerTest {

    /**
     * A real audio file resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final String WAV = new File("examples/hello.wav").getAbsolutePath();
    /**
     * Complete init options. initWithoutSecretKeyAnswers110 uses the same set with secretKey left
     * out.
     */
    private static final String KEYS = "{\"appId\":\"1300\",\"secretId\":\"id\",\"secretKey\":\"key\"}";

    /**
     * Started once for the class. Its requests() list accumulates across tests, which is why the
     * auth tests count from the size it had before their call.
     */
    private static AuthServer auth;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private RYFileRecognizer module;
    /**
     * Both queues are filled by the one callback instance used for every call, so the order within
     * each queue is the order of delivery.
     */
    private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> kept = new LinkedBlockingQueue<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            kept.add((JSONObject) data);
        }
    };

    @BeforeClass
    public static void startAuthServer() throws Exception {
        auth = AuthServer.start();
        System.setProperty("ryfilerecognizer.authUrl", auth.url());
    }

    @AfterClass
    public static void stopAuthServer() {
        auth.close();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new RYFileRecognizer();
        module.mWXSDKInstance = new UniInstance(activity);
    }

    private JSONObject answer() {
        // remove throws when nothing is queued. A test that calls it therefore expects the module
        // to have answered before the call returned.
        return answers.remove();
    }

    private JSONObject event() throws InterruptedException {
        // Returns null after five seconds without an event. A caller that dereferences the result
        // then fails with a NullPointerException rather than an assertion message.
        return kept.poll(5, TimeUnit.SECONDS);
    }

    /** init with all keys and a listener, whose acknowledgement is taken. */
    private void listening() throws InterruptedException {
        module.init(JSON.parseObject(KEYS), callback);
        // Discards init's reply so the next answer() belongs to the call that follows.
        answer();
        module.setFileRecognizerListener(new JSONObject(), callback);
        // The acknowledgement of setFileRecognizerListener arrives through invokeAndKeepAlive, so
        // it is taken with event() and not with answer().
        assertEquals(Boolean.TRUE, event().getBoolean("status"));
    }

    private String file(String name, String content) throws Exception {
        // The file is created in the TemporaryFolder, which is deleted after each test. newFile
        // fails if the same name is used twice within one test.
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    @Test
    public void initBuildsTheRecognizerAndAsksForThePermissions() {
        module.init(JSON.parseObject(KEYS), callback);
        assertEquals(Boolean.TRUE, answer().getBoolean("status"));
        assertNotNull(module.recognizer);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The expected request code and permission count are whatever the module asks for. A
        // change to either in the module has to be mirrored here.
        assertEquals(257, asked.requestCode);
        assertEquals(6, asked.requestedPermissions.length);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void initWithoutSecretKeyAnswers110() {
        module.init(JSON.parseObject("{\"appId\":\"1300\",\"secretId\":\"id\"}"), callback);
        assertEquals(110, answer().getIntValue("code"));
        // A rejected init leaves recognizer unset.
        assertNull(module.recognizer);
    }

    @Test
    public void recognizeSendsTheFileAndTheListenerGetsTheText() throws Exception {
        listening();
        module.recognize(JSON.parseObject("{\"filePath\":\"" + WAV + "\",\"channelNum\":1}"), callback);
        JSONObject accepted = answer();
        assertEquals(Boolean.TRUE, accepted.getBoolean("status"));

        JSONObject result = event();
        assertEquals("onSuccess", result.getString("eventType"));
        // The event is matched to the call by requestId: the listener's onSuccess has to carry the
        // id from the immediate reply.
        assertEquals(accepted.getLongValue("requestId"), result.getLongValue("requestId"));
        assertTrue(result.getString("text").contains("0.50 s"));
    }

    @Test
    public void recognizeWithUrlSendsTheUrlAndTheListenerGetsTheText() throws Exception {
        listening();
        // toURI turns the WAV path into a file: URI, so the URL path is exercised without any
        // network server.
        module.recognizeWithUrl(JSON.parseObject("{\"url\":\"" + new File(WAV).toURI() + "\"}"), callback);
        assertEquals(Boolean.TRUE, answer().getBoolean("status"));
        assertEquals("onSuccess", event().getString("eventType"));
    }

    @Test
    public void audioThatFailsAndAnUrlThatCannotBeReadAreReportedAsOnFail() throws Exception {
        listening();
        // The text file is accepted and then fails during recognition, so the failure comes as an
        // onFail event with code 3 and not as the reply. That reply is left in answers and never
        // taken.
        module.recognize(JSON.parseObject("{\"filePath\":\"" + file("notes.txt", "not audio") + "\"}"), callback);
        JSONObject invalid = event();
        assertEquals("onFail", invalid.getString("eventType"));
        assertEquals(3, invalid.getIntValue("code"));

        // The URI of a file that was never created. The onFail message has to name it.
        module.recognizeWithUrl(JSON.parseObject("{\"url\":\"" + new File(folder.getRoot(), "gone.wav").toURI() + "\"}"), callback);
        JSONObject unreadable = event();
        assertEquals("onFail", unreadable.getString("eventType"));
        assertTrue(unreadable.getString("msg").contains("gone.wav"));
    }

    @Test
    public void noFilePathAnswers110AndAnUnreadableFileOrAThrowFromTheRecognizer911() throws Exception {
        // No listener is set here, so every result in this test has to come back as an immediate
        // reply.
        module.init(JSON.parseObject(KEYS), callback);
        answer();
        module.recognize(new JSONObject(), callback);
        assertEquals(110, answer().getIntValue("code"));
        // A path in the temp folder that was never created gives 911, with the file name in msg.
        // The existing but empty file below gives 911 too.
        module.recognize(JSON.parseObject("{\"filePath\":\"" + new File(folder.getRoot(), "missing.wav") + "\"}"), callback);
        JSONObject unreadable = answer();
        assertEquals(911, unreadable.getIntValue("code"));
        assertTrue(unreadable.getString("msg").contains("missing.wav"));
        module.recognize(JSON.parseObject("{\"filePath\":\"" + file("empty.wav", "") + "\"}"), callback);
        assertEquals(911, answer().getIntValue("code"));
    }

    @Test
    public void removedListenerGetsNoMoreEvents() throws Exception {
        listening();
        module.removeFileRecognizerListener(new JSONObject(), callback);
        assertEquals(Boolean.TRUE, answer().getBoolean("status"));
        module.recognize(JSON.parseObject("{\"filePath\":\"" + WAV + "\"}"), callback);
        assertEquals(Boolean.TRUE, answer().getBoolean("status"));
        // No event within 500 ms counts as none, even though the recognize reply above still
        // reports status true.
        assertNull(kept.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void destroyDropsTheRecognizerUntilTheNextInit() {
        module.init(JSON.parseObject(KEYS), callback);
        answer();
        module.destroy(new JSONObject(), callback);
        assertEquals(Boolean.TRUE, answer().getBoolean("status"));
        // recognizer is null after destroy. The second init below is checked only through the
        // field, and its reply is left in answers.
        assertNull(module.recognizer);
        module.init(JSON.parseObject(KEYS), callback);
        assertNotNull(module.recognizer);
    }

    @Test
    public void checkAuthAsksTheAuthorizationServerWhichRefuses() {
        // auth.requests() is shared by the whole class, so this call's request is looked up at the
        // index the list had before the call.
        int before = auth.requests().size();
        JSONObject app = JSON.parseObject("{\"appId\":\"1300\",\"packageName\":\"com.example.app\",\"module\":\"asr\"}");
        assertFalse(RYFileRecognizerUtils.getInstance().checkAuth("/check", app));
        // checkAuth puts appId, packageName and module into the query in that order, and returns
        // false because the server refuses.
        assertEquals("/check?appId=1300&packageName=com.example.app&module=asr", auth.requests().get(before));
    }

    @Test
    public void checkAuthWithoutPackageNameSendsNoRequest() {
        int before = auth.requests().size();
        assertFalse(RYFileRecognizerUtils.getInstance().checkAuth("/check", JSON.parseObject("{\"appId\":\"1300\"}")));
        // Without packageName no request is sent at all, and the result is false.
        assertEquals(before, auth.requests().size());
    }

    @Test
    public void getTempKeysGivesTheParsedReplyOrNullOnError() throws Exception {
        // The server's reply comes back as parsed JSON, here {"status":false}. The request goes to
        // /keys with an info query parameter.
        assertEquals(JSON.parseObject("{\"status\":false}"), RYFileRecognizerUtils.getInstance().getTempKeys("/keys"));
        assertTrue(auth.requests().get(auth.requests().size() - 1).startsWith("/keys?info="));

        // A server that is started and then closed leaves a URL with nothing listening, so the
        // request fails and getTempKeys returns null.
        AuthServer stopped = AuthServer.start();
        stopped.close();
        System.setProperty("ryfilerecognizer.authUrl", stopped.url());
        try {
            assertNull(new RYFileRecognizerUtils().getTempKeys("/keys"));
        } finally {
            // Restores the live server's URL even when the assertion fails, because the other
            // tests share the property.
            System.setProperty("ryfilerecognizer.authUrl", auth.url());
        }
    }
}
