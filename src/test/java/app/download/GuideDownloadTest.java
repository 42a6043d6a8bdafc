/*
 * Drives guide downloads end to end through SessionManager against a running ContentServer. Each
 * test first brings the session up on Wi-Fi and waits for level 3. It then queues guides with
 * tryUse and waits on the item's state or on session callbacks. The listener registered in setUp
 * appends status ids, task errors, removed guide ids and canceled guide ids to lists, which the
 * tests poll with TestSession.waitFor. tearDown calls TestSession.reset after every test.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.TestSession;
import app.db.DbFile;
import app.guides.GuideItem;
import app.net.DetailInfo;
import app.zalvovex.JsonObject;
import contentserver.ContentServer;
import download.DownloadListenerAdapter;

/**
 * The guide jobs of a channel, from SessionManager against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDownloadTest {
    private ContentServer server;
    private SessionManager session;
    private ServerManager channel;
    /**
     * JUnit makes a new instance for each test, so these lists always start empty. They are read
     * only inside waitFor conditions or after a wait has passed.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private final List<Integer> removed = new ArrayList<>();
    private final List<Integer> canceled = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSession.startServer();
        session = SessionManager.getInstance();
        // Connectivity is reported before the level wait, whose second argument, 60000, bounds how
        // long it waits.
        session.onConnectivityChanged(ConnectivityManager.TYPE_WIFI, false);
        TestSession.waitForLevel(3, 60000);
        channel = session.getCurrentChannel();
        session.addListener(new SessionListenerAdapter() {
            @Override
            public void onStatus(ServerManager transmitter, int statusId, JsonObject payload) {
                statuses.add(statusId);
            }

            @Override
            public void onTaskError(ServerManager transmitter, GuideItem item, int error) {
                errors.add(error);
            }

            @Override
            public void onGuideRemoved(ServerManager transmitter, int guideId) {
                removed.add(guideId);
            }

            @Override
            public void onTaskCanceled(ServerManager transmitter, GuideItem item, DetailInfo info) {
                // getId is cast to Integer, so the list holds boxed ids that contains(101) can
                // match.
                canceled.add((Integer) item.getId());
            }
        }, channel);
    }

    @After
    public void tearDown() {
        TestSession.reset();
    }


    private GuideItem guide(int id) {
        // Guides are looked up by numeric id in the current channel's project data; the tests rely
        // on ids 101, 102 and 201 being there.
        return channel.getProjectData().getGuide(id);
    }

    /** Queues the guide once the account has logged in. */
    private void startDownload(GuideItem item) {
        // tryUse is retried inside waitFor until it returns true, so a false return before login
        // counts as not ready yet rather than as a failure.
        TestSession.waitFor(() -> session.tryUse(item, channel, null));
    }

    private File guideFile(GuideItem item) {
        // The installed guide's file comes from fileFor with 7 and the item's base name. The
        // resume test builds its partial file through the same database call.
        return channel.getDatabase().fileFor(7, item.getBase());
    }

    @Test
    public void downloadsFreeGuide() {
        GuideItem item = guide(101);
        List<Integer> progress = new ArrayList<>();
        // The item's own listener collects every done count; the test needs only one positive
        // value, since an early callback may report zero.
        item.setListener(new DownloadListenerAdapter() {
            @Override
            public void onProgress(GuideItem source, DetailInfo info, int done, int size) {
                progress.add(done);
            }
        });

        startDownload(item);
        TestSession.waitFor(() -> item.getState() == 4);

        assertTrue(item.isInstalled());
        assertTrue(guideFile(item).exists());
        assertTrue(progress.stream().anyMatch(done -> done > 0));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void cancelLeavesNoGuideAndDeleteRemovesIt() {
        GuideItem item = guide(101);
        startDownload(item);
        // Cancel is issued only once the detail exists and its state is at least 3, so there is a
        // running task to cancel.
        TestSession.waitFor(() -> item.getDetail() != null && item.getDetail().getState() >= 3);

        session.cancelIfAllowed(item, channel);
        TestSession.waitFor(() -> canceled.contains(101));
        // The extra idle after the cancel callback gives a late completion time to show before the
        // guide is checked for not being at state 4.
        TestSession.idle(1000);
        assertFalse(item.isInstalled());
        assertNotEquals(4, item.getState());

        // The same item is queued again after the cancel, so a canceled task must not block a new
        // download.
        startDownload(item);
        TestSession.waitFor(() -> item.getState() == 4);
        // The file is taken before removal because the final check is that this exact file no
        // longer exists.
        File file = guideFile(item);
        session.removeIfAllowed(item, channel);
        TestSession.waitFor(() -> removed.contains(101));
        assertFalse(item.isInstalled());
        assertFalse(file.exists());
    }

    @Test
    public void paidGuideIsRefusedUntilItsCodeIsRedeemed() {
        GuideItem item = guide(201);
        startDownload(item);
        TestSession.waitFor(() -> !errors.isEmpty());
        // The paid guide is refused with error 30 and not installed. An unknown code then yields
        // status 1, and a registered code yields status 0 and unlocks it.
        assertEquals(30, (int) errors.get(0));
        assertFalse(item.isInstalled());

        session.setChannelValue("NO-SUCH-CODE", channel.getServerId());
        TestSession.waitFor(() -> statuses.contains(1));

        // The code is registered on the server before the app sends it, so the answer to that
        // value can be status 0.
        server.registerRedeemCode("RIVER", 21);
        session.setChannelValue("RIVER", channel.getServerId());
        TestSession.waitFor(() -> statuses.contains(0));

        startDownload(item);
        TestSession.waitFor(() -> item.getState() == 4);
    }

    @Test
    public void interruptedFileDownloadResumes() throws Exception {
        GuideItem item = guide(102);
        // The whole file is fetched to know its length. For 10,001 bytes, integer division writes
        // the first 5,000 into the temporary file and expects a range request starting at 5000.
        byte[] whole = fetchGuideFile(102);
        File part = channel.getDatabase().fileFor(7, "guide_102.tmp");
        // mkdirs is needed because no download has created the directory yet.
        part.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(whole, 0, whole.length / 2);
        }

        startDownload(item);
        TestSession.waitFor(() -> item.getState() == 4);
        // The cast makes the argument a boxed Long, since contains uses equals and an Integer
        // never equals a Long.
        assertTrue(server.getRanges().contains((long) whole.length / 2));
        DbFile installed = new DbFile(guideFile(item));
        assertTrue(installed.open());
        // The installed database's info stores the guide id as text under idGuia.
        assertEquals("102", installed.readInfo().getString("idGuia", null));
        installed.close();
    }

    /** The guide file as the stand-in serves it, read without the app. */
    private byte[] fetchGuideFile(int guideId) throws Exception {
        // The path is appended to the server's base URL, so that URL is expected to end with a
        // slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "files/guide_" + guideId + ".db").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
