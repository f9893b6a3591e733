/*
 * Checks the app's start-up traffic to the publisher and the rating and update prompts that follow
 * from it. Each test gets a local HTTP server whose two handlers push what the app sends into
 * blocking queues, and the test thread polls those queues with timeouts. updateAnswer sets what
 * the update check returns. Helpers seed the stored run count before a start, wait for an alert
 * dialog while draining the main looper, register a market-link handler, and press a dialog's
 * positive button to check the view intent it fires.
 */
package com.norvatia.wifihacker2013;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The publisher's server is played by this test's own server on port 80, reached through stubs/hosts. */
@RunWith(RobolectricTestRunner.class)
public class NorvaTiaPromotionTest {
	private HttpServer server;
	/**
	 * Each queue gets one entry per request, filled on the server's threads and taken in arrival
	 * order by the test with poll.
	 */
	private final BlockingQueue<String> stats = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> updateQueries = new LinkedBlockingQueue<String>();
	/**
	 * volatile because the test thread changes it while server threads read it. It stays "fail"
	 * until a test sets another answer.
	 */
	private volatile String updateAnswer = "fail";

	@Before
	public void startServer() throws IOException {
		// Loopback port 80; a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/app_resources/log_market_stat.php", exchange -> {
			// The whole request body is stored, so tests can check its prefix and suffix.
			stats.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			reply(exchange, "");
		});
		server.createContext("/app_resources/check_for_updates.php", exchange -> {
			// Only the query string is kept. The answer is read on every request, so a change made
			// between starts applies to the next one.
			updateQueries.add(exchange.getRequestURI().getQuery());
			reply(exchange, updateAnswer);
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stopping with no delay frees port 80 for the next test's server.
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		// A length of -1 tells HttpServer that no body follows, which an empty reply needs; 0
		// would mean a chunked body.
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static Activity startWithRunCount(int runCount) {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
		// commit writes synchronously, so the count is stored before the activity reads it during
		// setup.
		prefs.edit().putInt("run_count", runCount).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static AlertDialog awaitDialog(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The do-while always drains and checks once, so awaitDialog(0) still finds a dialog shown
		// during setup.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowAlertDialog.getLatestAlertDialog() != null) {
				return ShadowAlertDialog.getLatestAlertDialog();
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private static void assertOpens(Activity activity, AlertDialog dialog, String uri) {
		// Clicking the positive button and then idling lets its handler start the activity that
		// the shadow records.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	private static void addMarketHandler(String packageName) {
		ComponentName store = new ComponentName(packageName, packageName + ".MarketActivity");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registering the activity with a VIEW filter for the market scheme lets the package
		// manager resolve market links to this package.
		packages.addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addDataScheme("market");
		packages.addIntentFilterForActivity(store, market);
	}

	@Test
	public void everyStartPostsStatsAndOnlyTheFirstCountsAsAnInstall() throws Exception {
		// The first start in a fresh test environment reports i=1, and the second start reports
		// i=0.
		Robolectric.buildActivity(MainActivity.class).setup();
		String first = stats.poll(10, SECONDS);
		// The posted body is passed as the message so that a failing check prints it.
		assertTrue(first, first.startsWith("os=1&osv=") && first.endsWith("&a=201&av=1.0&i=1"));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(stats.poll(10, SECONDS).endsWith("&a=201&av=1.0&i=0"));
	}

	@Test
	public void sixthStartWithThePlayStoreAsksForARating() throws Exception {
		// With only another store answering market links, a stored count of 5 gives no prompt.
		addMarketHandler("com.other.store");
		startWithRunCount(5);
		assertNull(awaitDialog(0));

		// Once the Play Store's package also handles market links, a count of 4 still gives no
		// prompt. Only 5 with that package registered shows the rating dialog, and its button
		// opens the app's market page.
		addMarketHandler("com.android.vending");
		startWithRunCount(4);
		assertNull(awaitDialog(0));

		Activity activity = startWithRunCount(5);
		AlertDialog dialog = awaitDialog(0);
		assertEquals("Please Rate WifiHacker2013", shadowOf(dialog).getTitle().toString());
		assertOpens(activity, dialog, "market://details?id=com.norvatia.wifihacker2013");
	}

	@Test
	public void fromTheTwelfthStartAnAnsweredLinkOffersAnUpdate() throws Exception {
		// Of the starts seeded with 10 and 11, exactly one queries for updates, sending app 201,
		// version 1.0 and gp=0.
		updateAnswer = "current";
		startWithRunCount(10);
		assertTrue(stats.poll(10, SECONDS).endsWith("i=1"));
		startWithRunCount(11);
		assertTrue(stats.poll(10, SECONDS).endsWith("i=0"));
		assertEquals("app=201&v=1.0&gp=0", updateQueries.poll(10, SECONDS));
		// No dialog within a second and no second query show that "current" is taken as no update.
		assertNull(awaitDialog(1000));
		assertTrue(updateQueries.isEmpty());

		// This start seeds no count, so it runs on whatever the previous starts stored. A link
		// answer must open an "Update Available" dialog whose button views that link, and the wait
		// allows ten seconds for the reply.
		updateAnswer = "http://downloads.publisher.example/wifihacker2013.apk";
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = awaitDialog(10000);
		assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
		assertOpens(activity, dialog, "http://downloads.publisher.example/wifihacker2013.apk");
	}
}
