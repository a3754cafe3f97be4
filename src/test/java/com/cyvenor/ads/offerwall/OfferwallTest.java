/*
 * Drives the SDK end to end under Robolectric. Each test writes a settings file, starts
 * OfferwallServer on its default port to serve it and calls init. It then checks the server's
 * request log, the saved history and the error log. setUp marks the cached settings as expired,
 * and tearDown stops the reporter and the server to free the port. The reporter works on its own
 * thread, so checks poll with await. A few tests bind an inline HttpServer to that port to answer
 * empty or hold a request open.
 */
package com.cyvenor.ads.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.cyvenor.common.ApiException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import offerwall.OfferwallServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as its user drives it, through Factory, against the stand-in offerwall server.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    private Application app;
    private Path settingsFile;
    private OfferwallServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // SettingsLoader's state is static and outlives a test; an expiry of 0 lies in the past,
        // so the first read fetches again.
        SettingsLoader.setExpireTime(0);
        settingsFile = Files.createTempFile("settings", ".json");
        // Each test gets its own copy of the default settings, which replaceInSettings edits in
        // place.
        writeSettings(new String(Files.readAllBytes(OfferwallServer.DEFAULT_SETTINGS), StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        Factory.stop();
        if (server != null) {
            server.stop();
        }
    }

    private void writeSettings(String settings) throws Exception {
        Files.write(settingsFile, settings.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Plain text replacement: for example, "300000" to "100" changes whichever setting holds
     * exactly that quoted value.
     */
    private void replaceInSettings(String from, String to) throws Exception {
        writeSettings(new String(Files.readAllBytes(settingsFile), StandardCharsets.UTF_8).replace(from, to));
    }

    private void startServer() throws Exception {
        server = new OfferwallServer(OfferwallServer.DEFAULT_PORT, settingsFile);
        server.start();
    }

    /** Factory.init, then waits for the settings load that the reporter's loop starts. */
    private void init(String said, String googleAid) throws Exception {
        // Factory publishes a new invalids map after each settings load, so a changed reference
        // shows that the first load is done.
        Map<String, List<String>> before = Factory.getInvalids();
        Factory.init(app, said, googleAid, true);
        await(() -> Factory.getInvalids() != before);
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void await(Condition condition) throws Exception {
        // Allows 10 seconds, checking every 20 ms, then fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private List<String> requests(String prefix) {
        // Each logged request starts with its method and path, so a prefix such as POST /install
        // with a trailing space leaves out POST /installing.
        return server.requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }

    private static List<JSONObject> offers(String json) throws Exception {
        List<JSONObject> offers = new ArrayList<JSONObject>();
        // An empty history or error log counts as no offers; otherwise every top-level value is
        // one saved offer.
        JSONObject all = new JSONObject(json.isEmpty() ? "{}" : json);
        for (Iterator<String> keys = all.keys(); keys.hasNext();) {
            offers.add(all.getJSONObject(keys.next()));
        }
        return offers;
    }

    private static JSONObject saved(String json, String appId) throws Exception {
        for (JSONObject offer : offers(json)) {
            if (offer.getString("app_id").equals(appId)) {
                return offer;
            }
        }
        return null;
    }

    private static int status(String appId) throws Exception {
        JSONObject offer = saved(Factory.getHistory(), appId);
        // -1 once the history no longer holds the offer, as after it finished or moved to the
        // error log.
        return offer == null ? -1 : offer.getInt("status");
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void settingsAreFetchedWithTheirParamsAndCachedUntilTheyExpire() throws Exception {
        startServer();
        init("said-1", null);

        // The first settings request must carry these query parameters; lcl= is checked only for
        // presence.
        String request = requests("GET /settings").get(0);
        for (String param : new String[] {"mode=1", "env=1", "said=said-1", "media_pck_name=jp.co.alroza.lov", "lcl="}) {
            assertTrue(request, request.contains(param));
        }
        assertTrue(SettingsLoader.getUrl("result").endsWith(":" + OfferwallServer.DEFAULT_PORT + "/result"));
        assertEquals("86400000", SettingsLoader.getSetting("offer_expire_millisec"));
        assertEquals(Collections.singletonList("su"), SettingsLoader.getExecutables());
        assertTrue(SettingsLoader.isPrimaryGoogleAid());
        assertEquals(1, requests("GET /settings").size());

        // An expiry one millisecond in the past makes the next getter fetch on its own, with no
        // call to ensureLoaded.
        SettingsLoader.setExpireTime(System.currentTimeMillis() - 1);
        SettingsLoader.getSetting("offer_expire_millisec");
        assertEquals(2, requests("GET /settings").size());
    }

    @Test
    public void settingsAnsweredNgOrUnreachableThrowAndTheNextCallFetchesAgain() throws Exception {
        startServer();
        // With an empty said the load fails, and the message carries the reason from the server's
        // NG answer.
        Factory.init(app, "", null, false);
        ApiException ng = assertThrows(ApiException.class, SettingsLoader::ensureLoaded);
        assertEquals("Can not get setting's list :said is missing", ng.getMessage());
        // Two fetches, the loop's own and the call above, show that a failed load caches nothing.
        await(() -> requests("GET /settings").size() == 2);

        // Calling init again with a said lets the next load succeed.
        Factory.init(app, "said-1", null, false);
        SettingsLoader.ensureLoaded();
        assertEquals("86400000", SettingsLoader.getSetting("offer_expire_millisec"));

        // With the server gone and the settings expired, the load fails with a fixed retry message
        // rather than the network error's text.
        server.stop();
        SettingsLoader.setExpireTime(System.currentTimeMillis() - 1);
        ApiException unreachable = assertThrows(ApiException.class, SettingsLoader::ensureLoaded);
        assertEquals("Failed to retrieve data. Please wait a few moments before retrying.", unreachable.getMessage());

        // A new server starts with an empty log, so one request shows that the earlier failure
        // didn't stop a fresh fetch.
        startServer();
        SettingsLoader.ensureLoaded();
        assertEquals(1, requests("GET /settings").size());
    }

    @Test
    public void anEmptySettingsAnswerKeepsTheOldSettingsAndTheNextCallFetchesAgain() throws Exception {
        startServer();
        init("said-1", null);
        server.stop();
        List<String> fetches = Collections.synchronizedList(new ArrayList<String>());
        // Bound to the same port, this server answers every path with 200 and no body, and logs
        // each path.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", OfferwallServer.DEFAULT_PORT), 0);
        empty.createContext("/", exchange -> {
            fetches.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            SettingsLoader.setExpireTime(0);
            SettingsLoader.ensureLoaded();
            // An empty answer leaves the settings expired, so the checklist getters used while
            // Factory rebuilds the invalids fetch again. Fewer than 10 fetches shows that the
            // rebuild guard stops this.
            int caused = fetches.size();
            assertTrue(fetches.toString(), caused > 0 && caused < 10);

            // The old settings are still served, and the read itself fetches again because they
            // stay expired.
            assertEquals("86400000", SettingsLoader.getSetting("offer_expire_millisec"));
            assertTrue(fetches.size() > caused);
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void aNonNumericExpireKeepsTheSettingsForAMinute() throws Exception {
        // Makes the answer's expire non-numeric; the settings must still stay cached, so a read 20
        // ms later sends no second fetch.
        replaceInSettings("\"3600000\"", "\"soon\"");
        startServer();
        init("said-1", null);

        Thread.sleep(20);
        SettingsLoader.getSetting("offer_expire_millisec");
        assertEquals(1, requests("GET /settings").size());
    }

    @Test
    public void aTappedOfferIsReportedUntilItsAppIsInstalledThenLeavesTheHistory() throws Exception {
        startServer();
        init("said-1", null);
        // A tap is saved at once with status 11, before anything is sent.
        Factory.addOffer("app-1", "campaign-1", "com.example.game");
        assertEquals(11, status("app-1"));

        // One pass posts installing; with the app absent, the offer then waits at 21 and no
        // install is posted.
        Factory.confirm();
        await(() -> status("app-1") == 21);
        assertTrue(requests("POST /install ").isEmpty());

        // Once the app is installed, the next pass posts install and result, and the finished
        // offer leaves the history.
        install("com.example.game");
        Factory.confirm();
        await(() -> status("app-1") == -1);

        // Every step carries the offer's ids and the said. It also carries a mid, because no
        // Google id was given, plus device and network fields and the test-mode flag.
        for (String step : new String[] {"POST /installing ", "POST /install ", "POST /result "}) {
            String request = requests(step).get(0);
            for (String param : new String[] {"app_id=app-1", "campaign_id=campaign-1", "package_name=com.example.game",
                    "said=said-1", "mid=", "os=Android", "net_op=", "sim_op_name=", "cyvenorTestMode=1"}) {
                assertTrue(request, request.contains(param));
            }
        }
        assertEquals("", Factory.getLocalErrors());
    }

    @Test
    public void resetHistoryAndStopOfTheBackgroundLoop() throws Exception {
        // Shrinks a 300000 value in the default settings to 100. If the background loop were still
        // running, it would post again within the 400 ms waits.
        replaceInSettings("\"300000\"", "\"100\"");
        startServer();
        init("said-1", null);
        Factory.addOffer("app-1", "campaign-1", "com.example.game");
        await(() -> status("app-1") == 21);

        Factory.stop();
        Thread.sleep(400);
        // Reset puts the offer back at 11, and it stays there because the stopped loop no longer
        // posts it; the one installing post is from before stop.
        Factory.resetOfferStatus();
        assertEquals(11, status("app-1"));
        Thread.sleep(400);
        assertEquals(11, status("app-1"));
        assertEquals(1, requests("POST /installing ").size());
        assertEquals("", Factory.getLocalErrors());
    }

    @Test
    public void refusedAndExpiredOffersGoToTheErrorLog() throws Exception {
        startServer();
        init("said-1", null);
        // Two offers are written straight into the saved history. One is at 31, which the server
        // refuses because no install was posted. The other is at 21, tapped at time 0 and long
        // past the limit.
        JSONObject refused = new Offer("app-r", "campaign-r", "com.example.refused").toJSON().put("status", 31);
        JSONObject expired = new Offer("app-e", "campaign-e", "com.example.expired").toJSON()
                .put("status", 21).put("tap_time", 0).put("sequence", 1);
        Const.getPreferences().edit()
                .putString("cyvenor_tap_history", new JSONObject().put("app-r", refused).put("app-e", expired).toString())
                .commit();

        Factory.confirm();
        // Done once the error log holds both offers under separate keys.
        await(() -> !Factory.getLocalErrors().isEmpty() && new JSONObject(Factory.getLocalErrors()).length() == 2);

        String errors = Factory.getLocalErrors();
        assertEquals(201, saved(errors, "app-r").getInt("status"));
        assertTrue(saved(errors, "app-r").getString("error_message").startsWith("no install was posted"));
        assertEquals(202, saved(errors, "app-e").getInt("status"));
        assertEquals("expired", saved(errors, "app-e").getString("error_message"));
        assertEquals("{}", Factory.getHistory());
    }

    @Test
    public void aSecondTapReplacesTheOfferOnlyUntilItIsLogged() throws Exception {
        startServer();
        init("said-1", null);
        Factory.addOffer("app-1", "campaign-1", "com.example.game");
        // Before any pass, a second tap replaces the saved offer, so tap_time moves on; the 5 ms
        // sleep keeps the two times apart.
        long firstTap = saved(Factory.getHistory(), "app-1").getLong("tap_time");
        Thread.sleep(5);
        Factory.addOffer("app-1", "campaign-1", "com.example.game");
        long secondTap = saved(Factory.getHistory(), "app-1").getLong("tap_time");
        assertTrue(secondTap > firstTap);

        Factory.confirm();
        await(() -> status("app-1") == 21);
        // Once the offer has been reported and sits at 21, a new tap with the same key changes
        // nothing.
        Factory.addOffer("app-1", "campaign-1", "com.example.game");
        assertEquals(secondTap, saved(Factory.getHistory(), "app-1").getLong("tap_time"));
        assertEquals(21, status("app-1"));
    }

    @Test
    public void offersOfOneAppInTwoCampaignsAreKeptApartInTheHistoryAndTheErrorLog() throws Exception {
        startServer();
        init("said-1", null);
        Factory.addOffer("app-1", "campaign-1", "com.example.game");
        Factory.addOffer("app-1", "campaign-2", "com.example.game");
        // The same app and package in two campaigns make two keys, because Offer.getKey includes
        // the campaign.
        assertEquals(2, offers(Factory.getHistory()).size());

        // A limit of -1 ms expires every offer at the next check, and the past expiry makes the
        // pass load the new value.
        replaceInSettings("\"86400000\"", "\"-1\"");
        SettingsLoader.setExpireTime(System.currentTimeMillis() - 1);
        Factory.confirm();
        await(() -> offers(Factory.getHistory()).isEmpty());
        assertEquals(2, offers(Factory.getLocalErrors()).size());
    }

    @Test
    public void aConfirmAskedForDuringARunStartsNoSecondRunAndATapWaitsForTheRun() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<String>();
        // hold makes the server block the next request. It signals arrived when that request gets
        // there, then waits for release.
        AtomicBoolean hold = new AtomicBoolean();
        Semaphore arrived = new Semaphore(0);
        Semaphore release = new Semaphore(0);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", OfferwallServer.DEFAULT_PORT), 0);
        slow.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (hold.getAndSet(false)) {
                arrived.release();
                release.acquireUninterruptibly();
            }
            // The settings give only the installing URL and the sleep and expiry values; every
            // other path gets a bare OK.
            byte[] answer = (exchange.getRequestURI().getPath().equals("/settings")
                    ? "{\"result\":\"OK\",\"expire\":\"3600000\",\"settings\":{\"bg_confirming_sleep_millisec\":\"300000\",\"offer_expire_millisec\":\"86400000\"},"
                    + "\"urls\":{\"installing\":\"http://127.0.0.1:" + OfferwallServer.DEFAULT_PORT + "/installing\"}}"
                    : "{\"result\":\"OK\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        try {
            init("said-1", null);
            Factory.addOffer("app-1", "campaign-1", "com.example.game");
            SettingsLoader.setExpireTime(System.currentTimeMillis() - 1);
            hold.set(true);
            Factory.confirm();
            arrived.acquire(); // the run waits for its settings
            // A second confirm while the first run waits. Counting the threads whose stack holds
            // confirmAll shows that only one run exists.
            Factory.confirm();
            Thread.sleep(200);
            assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                    .anyMatch(frame -> frame.getMethodName().equals("confirmAll"))).count());
            release.release();
            await(() -> status("app-1") == 21);

            Factory.addOffer("app-2", "campaign-2", "com.example.other");
            hold.set(true);
            Factory.confirm();
            arrived.acquire(); // the run waits for app-2's installing
            // A tap from another thread during the run's installing post; join(300) gives it time
            // to block before the run is released.
            Thread tap = new Thread(() -> Factory.addOffer("app-3", "campaign-3", "com.example.third"));
            tap.start();
            tap.join(300);
            release.release();
            tap.join();
            await(() -> status("app-2") == 21);
            // app-2 was posted once, and the late tap stayed at 11, so that run didn't send app-3.
            assertEquals(1, posted.stream().filter(body -> body.contains("app_id=app-2")).count());
            assertEquals(11, status("app-3"));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void invalidsCarryOnlyTheListedItemsFound() throws Exception {
        // Each checklist lists one item present on the test device and one absent. The present
        // items are a running process set on the shadow ActivityManager, sh on the host's PATH, a
        // new temp file and an installed package.
        File file = File.createTempFile("listed", ".txt");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.cheat";
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        install("com.example.rooter");
        writeSettings("{\"expire\":\"3600000\",\"checklist\":{"
                + "\"processes\":[\"com.example.cheat\",\"com.example.absent\"],"
                + "\"executables\":[\"sh\",\"no-such-executable\"],"
                + "\"files\":[\"" + file + "\",\"/no/such/file\"],"
                + "\"package_names\":[\"com.example.rooter\",\"com.example.absent\"]}}");
        startServer();
        init("said-1", null);

        Map<String, List<String>> invalids = Factory.getInvalids();
        assertEquals(Collections.singletonList("com.example.cheat"), invalids.get("invalids_1"));
        // sh is looked up in the test machine's real PATH, since the rebuild reads the process
        // environment.
        assertEquals(Collections.singletonList("sh"), invalids.get("invalids_2"));
        assertEquals(Collections.singletonList(file.toString()), invalids.get("invalids_3"));
        assertEquals(Collections.singletonList("com.example.rooter"), invalids.get("invalids_4"));

        Factory.addOffer("app-1", "campaign-1", "com.example.game");
        Factory.confirm();
        await(() -> !requests("POST /installing ").isEmpty());
        // Found items travel in the installing post as parameters named after their invalids keys.
        assertTrue(requests("POST /installing ").get(0).contains("&invalids_1=com.example.cheat&invalids_2=sh&"));
    }

    @Test
    public void midIsSentUnlessAGoogleIdIsPresentAndPrimary() throws Exception {
        startServer();
        // With a Google id given and google_aid primary in the default settings, google_aid is
        // sent and mid is not.
        init("said-1", "gaid-1");
        Factory.addOffer("app-1", "campaign-1", "com.example.game");
        Factory.confirm();
        await(() -> requests("POST /installing ").size() == 1);
        String request = requests("POST /installing ").get(0);
        assertTrue(request.contains("google_aid=gaid-1"));
        assertFalse(request.contains("&mid="));

        // Making mid primary and forcing a refetch puts mid back into the next installing post
        // once the offer is reset.
        replaceInSettings("\"google_aid\"", "\"mid\"");
        SettingsLoader.setExpireTime(System.currentTimeMillis() - 1);
        Factory.resetOfferStatus();
        Factory.confirm();
        await(() -> requests("POST /installing ").size() == 2);
        assertTrue(requests("POST /installing ").get(1).contains("&mid="));
    }
}
