/*
 * Robolectric tests of the audio advertisement flow. The service downloads the items file and each
 * audio file from a local HTTP server, then announces the result with an ACTION_ITEMS_LOADED
 * broadcast. The test then drives AdvertisementManager's playback counters, item picking and click
 * handling. Because the service works on its own handler thread, the test polls and idles the main
 * looper until its receiver has caught the broadcast.
 */
package com.bridetro.audioadvertisements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Set only by the download test; tearDown destroys it so the service does not outlive its
     * test.
     */
    private ServiceController<AdvertisementService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // Stops the local server so its port and threads are freed between tests.
        if (server != null) server.stop(0);
    }

    @Test
    public void malformedItemsFileLoadsNothing() throws Exception {
        // a downloaded metadata file that lacks its parameters
        File file = new File(app.getExternalFilesDir(null), "advertisement_items.json");
        // The file has an items list but no parameters object, and loadFromFile is expected to
        // return null for it.
        Files.write(file.toPath(), "{'items': []}".getBytes());
        assertNull(AdvertisementManager.loadFromFile(app));
    }

    @Test
    public void loadsVerifiedItemsAndPlaysAnUninstalledOne() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "i.app";
        // With i.app installed, its item may still load but is skipped when an item is picked for
        // playback.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // A one-element array lets the anonymous receiver hand the caught intent back to the test
        // method.
        Intent[] loadedBy = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { loadedBy[0] = intent; }
        }, new IntentFilter(AdvertisementService.ACTION_ITEMS_LOADED));

        // the server gives the items file and each audio file (a.mp3 holds "a"); c.mp3's md5 is wrong
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String items = "{'parameters': {'showAfter': 2, 'repeatAfter': 1, 'downloadBaseUrl': '" + base + "/ads'},"
                + " 'items': [{'id': 'i.app', 'file': 'a.mp3', 'md5': '0cc175b9c0f1b6a831c399e269772661',"
                + " 'button': {'text': 'Go', 'action': {'customUrl': 'http://x/a'}}},"
                + " {'id': 'n.app', 'file': 'b.mp3', 'md5': '92EB5FFEE6AE2FEC3AD71C777531578F',"
                + " 'button': {'text': 'Get', 'action': {'campaignParameters': 'ref=x'}}},"
                + " {'id': 'x.app', 'file': 'c.mp3', 'md5': '00000000000000000000000000000000'}]}";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For "/ads/a.mp3" the prefix "/ads/" is five characters long, so substring(5, 6)
            // gives "a" and each audio body is the first letter of its file name.
            byte[] body = (path.equals("/items.json") ? items : path.substring(5, 6)).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        AdvertisementManager.loadAdsAsync(app, base + "/items.json");
        // the host runs the started service; its handler thread downloads, then broadcasts
        service = Robolectric.buildService(AdvertisementService.class, shadowOf(app).getNextStartedService());
        // Creating the service and then delivering the start command starts the download.
        service.create().startCommand(0, 1);
        // Polls for up to 10 s, idling the main looper each time so the broadcast reaches the
        // receiver.
        for (long end = System.currentTimeMillis() + 10000; loadedBy[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent loaded = loadedBy[0];
        List<Bundle> loadedItems = loaded.getBundleExtra("items").getParcelableArrayList("items");
        // Three items are listed and two are expected to load.
        assertEquals(2, loadedItems.size());

        AdvertisementManager manager = new AdvertisementManager(loaded.getExtras());
        // showAfter is 2: no playback before any event, and playback is due after two events.
        assertFalse(manager.isTimeForPlayback());
        manager.incrementEventCounter(app);
        manager.incrementEventCounter(app);
        assertTrue(manager.isTimeForPlayback());
        manager.advertisementPlayed(app);
        // repeatAfter is 1: after a playback, a single further event makes playback due again.
        assertFalse(manager.isTimeForPlayback());
        manager.incrementEventCounter(app);
        assertTrue(manager.isTimeForPlayback());

        Bundle item = manager.pickAdvertisementPlay(app);
        // n.app is picked because i.app is installed.
        assertEquals("n.app", item.getString(AdvertisementManager.ItemConstants.ID));
        assertEquals("b.mp3", manager.buildCurrentItemFile(item, app).getName());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.handleAdvertisementClicked(item, activity);
        // campaignParameters are appended to the store URL for the item's id.
        assertEquals("market://details?id=n.app&ref=x", shadowOf(activity).getNextStartedActivity().getDataString());
        manager.handleAdvertisementClicked(loadedItems.get(0), activity);
        // An item with a customUrl action opens that URL as it is.
        assertEquals("http://x/a", shadowOf(activity).getNextStartedActivity().getDataString());

        // once every item's app is installed there is nothing to play
        PackageInfo alsoInstalled = new PackageInfo();
        alsoInstalled.packageName = "n.app";
        shadowOf(app.getPackageManager()).installPackage(alsoInstalled);
        // With every loaded item's app installed, pickAdvertisementPlay returns null.
        assertNull(manager.pickAdvertisementPlay(app));
    }
}
