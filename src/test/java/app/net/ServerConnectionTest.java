/*
 * Exercises ServerConnection against a ContentServer started on a free port before each test and
 * stopped after it. Requests go out through send, their callback fires on the main looper, and the
 * call and await helpers run that looper until an answer arrives. An answer is packed as {0,
 * response} on success or {error, code} on failure. The tests cover JSON calls and error codes,
 * retrying a transient failure, holding a request while the network state forbids it, and resuming
 * a download into a partly written file.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.config.ChannelConfig;
import app.zalvovex.JsonObject;
import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    private ContentServer server;
    private ServerConnection connection;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which getPort then supplies to the channel
        // URL.
        server = ContentServer.start(0);
        connection = new ServerConnection(new ChannelConfig(new JSONObject().put("url", "http://localhost:" + server.getPort() + "/")));
        // Begins on wifi with the flag false, the state in which the other tests' requests are
        // sent at once.
        connection.setNetworkType(ConnectivityManager.TYPE_WIFI, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends the request and runs the main looper until its callback has answered. */
    private Object[] call(Request request) {
        // The callback runs on the main looper while the test thread polls, so the result crosses
        // threads through an AtomicReference; onError keeps the error and code and drops info.
        AtomicReference<Object[]> result = new AtomicReference<>();
        request.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                result.set(new Object[]{0, response});
            }

            @Override
            public void onError(Request request, int error, int code, JsonObject info) {
                result.set(new Object[]{error, code});
            }
        });
        // A send that returns false fails here, before any wait.
        assertTrue(connection.send(request));
        return await(result);
    }

    /**
     * Loops for up to 20 s, running pending main-looper tasks and then sleeping 20 ms so
     * background I/O can post its answer. It returns null on timeout, which makes the caller's
     * cast or comparison fail. An interrupt becomes an AssertionError.
     */
    private static <T> T await(AtomicReference<T> result) {
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result.get();
    }

    /**
     * Asks getApp with id "0" and reads the returned id, defaulting to "0"; the other calls pass
     * this id on.
     */
    private String installId() {
        Object[] answer = call(new Request(0, 1, Request.params(new String[]{"tipo", "getApp", "id", "0"})));
        return ((Response) answer[1]).getString("id", "0");
    }

    @Test
    public void jsonCallAnswersWithTheServersFieldsOrItsErrorCode() {
        String id = installId();
        assertTrue(id.startsWith("inst"));

        Object[] check = call(new Request(0, 1, Request.params(new String[]{"tipo", "checkServerData", "id", id})));
        assertEquals(3, ((Response) check[1]).getInt("versionData", 0));

        // An unknown id goes to onError and yields the pair error 4, code 16.
        Object[] error = call(new Request(0, 1, Request.params(new String[]{"tipo", "checkServerData", "id", "unknown"})));
        assertEquals(Arrays.asList(4, 16), Arrays.asList(error));
    }

    @Test
    public void transientErrorIsSentAgainWhileRetriesRemain() {
        // failNext makes the next getApp answer 503; the default retries send it again, so the
        // server logs two getApp requests and the call still succeeds.
        server.failNext("getApp", 503, 0);
        assertTrue(installId().startsWith("inst"));
        assertEquals(Collections.nCopies(2, "getApp"), server.getRequests());

        server.failNext("getApp", 503, 0);
        Request once = new Request(0, 1, Request.params(new String[]{"tipo", "getApp", "id", "0"}));
        // With retries set to 0, the same failure reaches onError as error 3 with HTTP code 503.
        once.setRetries(0);
        assertEquals(Arrays.asList(3, 503), Arrays.asList(call(once)));
    }

    @Test
    public void requestWaitsUntilTheNetworkLevelAllowsItsMode() throws Exception {
        // On mobile with the flag true, this request, built with 2 as its second argument, is held
        // rather than sent.
        connection.setNetworkType(ConnectivityManager.TYPE_MOBILE, true);
        AtomicReference<Object[]> result = new AtomicReference<>();
        Request request = new Request(0, 2, Request.params(new String[]{"tipo", "getApp", "id", "0"}));
        request.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                result.set(new Object[]{response});
            }
        });
        connection.send(request);
        // The sleep and idle give a sent request time to reach the server, so the empty request
        // log shows it was held; clearing the flag then releases it and await gets the response.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), server.getRequests());

        connection.setNetworkType(ConnectivityManager.TYPE_MOBILE, false);
        assertTrue(await(result) != null);
    }

    @Test
    public void downloadResumesFromTheFileLength() throws Exception {
        String id = installId();
        // updateInfoData supplies the download code and the size the full download must match.
        Response info = (Response) call(new Request(0, 1, Request.params(new String[]{"tipo", "updateInfoData", "id", id})))[1];
        String code = info.getString("codDescarga", "");
        File dir = Files.createTempDirectory("download").toFile();
        File whole = new File(dir, "whole.tmp");
        File part = new File(dir, "part.tmp");

        Request first = new Request(1, 1, Request.params(new String[]{"tipo", "downloadData", "id", id, "codDescarga", code}));
        first.setOutputFile(whole);
        call(first);
        assertEquals(info.getInt("size", -1), whole.length());

        // the first 1000 bytes are on disk already (zeros here, so a resumed download keeps them)
        try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
            file.setLength(1000);
        }
        Request resumed = new Request(1, 1, Request.params(new String[]{"tipo", "downloadData", "id", id, "codDescarga", code}));
        resumed.setOutputFile(part);
        // With resume on and 1000 bytes already on disk, the download continues from the file's
        // length, and a result of 0 means onSuccess ran.
        resumed.setResume(true);
        assertEquals(0, call(resumed)[0]);

        byte[] expected = Files.readAllBytes(whole.toPath());
        // The expected content is the whole file with its first 1000 bytes zeroed; a download that
        // restarted from byte 0 would overwrite the zeros with real data and fail the comparison.
        Arrays.fill(expected, 0, 1000, (byte) 0);
        assertTrue(Arrays.equals(expected, Files.readAllBytes(part.toPath())));
    }
}
