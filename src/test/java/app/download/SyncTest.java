/*
 * Exercises the background sync of the shipped channel by restarting the whole app against a
 * ContentServer address. It observes two things: the level callbacks and the server's ordered
 * request log. startApp sets the local URL property, registers file system stats, restarts
 * TestSession and subscribes to onLevel. Any server setup such as failNext must therefore come
 * before it. Assertions cover request order, installed databases and cached news. tearDown stops
 * the server only when one was started.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.TestSession;
import app.config.ChannelConfig;
import app.db.DbFile;
import contentserver.ContentServer;

/**
 * The background sync of the shipped channel, from the app's own start against the content-server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private ContentServer server;
    private ServerManager channel;
    /**
     * Every level reported for the channel, in arrival order, including negative ones.
     */
    private final List<Integer> levels = new ArrayList<>();

    /** Restarts the app against url, with server (may be null) behind it. */
    private void startApp(String url) {
        // The URL is set as a system property before the restart, so the restarted app starts
        // against it.
        System.setProperty(ChannelConfig.LOCAL_URL_SETTING, url);
        // Registers 1 << 20, that is 1,048,576 blocks, as the total, free and available counts for
        // the root path.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        TestSession.restart();
        channel = SessionManager.getInstance().getCurrentChannel();
        SessionManager.getInstance().addListener(new SessionListenerAdapter() {
            @Override
            public void onLevel(ServerManager source, int level) {
                levels.add(level);
            }
        }, channel);
    }

    private void startServer() throws Exception {
        // Port 0 lets the server pick a free port; getUrl then gives its address.
        server = ContentServer.start(0);
    }

    @After
    public void tearDown() {
        TestSession.reset();
        // server stays null in the unreachable-server test, which never starts one.
        if (server != null)
            server.stop();
    }


    private int count(String tipo) {
        // Counts how often one request type appears in the server's log; for example, it is 2 once
        // a second loginUser has been sent.
        return Collections.frequency(server.getRequests(), tipo);
    }

    @Test
    public void firstStartActivatesLogsInAndInstallsDataAndNews() throws Exception {
        startServer();
        startApp(server.getUrl());
        TestSession.waitFor(() -> levels.contains(3));

        // Level 2 must appear and come before level 3, and the first five requests must arrive in
        // exactly the listed order.
        assertTrue(levels.indexOf(2) < levels.indexOf(3) && levels.contains(2));
        assertEquals(Arrays.asList("getApp", "loginUser", "checkServerData", "updateInfoData", "downloadData"),
                server.getRequests().subList(0, 5));
        DbFile serverDb = channel.getDatabase().getDatabase(0);
        assertTrue(serverDb.open());
        // The server database is read back with a default of 0, so a missing idInstall fails the
        // check for inst1.
        assertEquals("inst1", serverDb.readInfo().getString("idInstall", "0"));
        serverDb.close();
        assertEquals(3, channel.getProjectData().getDataVersion());
        assertNotNull(channel.getProjectData().getGuide(101));

        // News arrive after level 3, so they are waited for separately, both by the cache
        // timestamp and by all three news request types.
        TestSession.waitFor(() -> channel.getNewsCache().getTimestamp() == 1700000000000L
                && server.getRequests().containsAll(Arrays.asList("updateInfoNews", "downloadNews", "downloadOkNews")));
    }

    @Test
    public void usageEventsGoWithTheNextCheckAndAreConfirmed() throws Exception {
        startServer();
        startApp(server.getUrl());
        // recorded before the first check, which waits for the login answer on the main looper
        SessionManager.getInstance().report(70, "guide 101");
        // Passes once any event body the server received contains the reported text.
        TestSession.waitFor(() -> server.getEvents().stream().anyMatch(data -> data.contains("guide 101")));
        // The events count as confirmed once the first value of the data cache's pending pair
        // turns negative.
        TestSession.waitFor(() -> channel.getDataCache().getPending().first < 0L);
    }

    @Test
    public void transientErrorIsResentAndSessionErrorLogsInAgain() throws Exception {
        startServer();
        // The next getApp fails once with 503, so a second getApp is expected before loginUser.
        server.failNext("getApp", 503, 0);
        startApp(server.getUrl());
        TestSession.waitFor(() -> levels.contains(3));
        assertEquals(Arrays.asList("getApp", "getApp", "loginUser"), server.getRequests().subList(0, 3));

        SessionManager.getInstance().onConnectivityChanged(ConnectivityManager.TYPE_WIFI, false);
        // purchaseGuide then answers HTTP 200 with 15, and the test expects the session to log in
        // a second time.
        server.failNext("purchaseGuide", 200, 15);
        TestSession.waitFor(() -> SessionManager.getInstance().tryUse(channel.getProjectData().getGuide(101), channel, null));
        TestSession.waitFor(() -> count("loginUser") == 2);
    }

    @Test
    public void unreachableServerLeavesTheChannelUnavailable() throws Exception {
        int port;
        // Binding and closing an ephemeral socket yields a local port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startApp("http://127.0.0.1:" + port + "/");
        // A fixed idle replaces a wait, since nothing positive is expected; afterwards the last
        // level must be -2 and level 3 must never have appeared.
        TestSession.idle(3000);

        assertEquals(-2, (int) levels.get(levels.size() - 1));
        assertFalse(levels.contains(3));
        assertFalse(channel.isOnline());
    }
}
