/*
 * Robolectric tests of the ad SDK against a local AdServer. Each test loads a banner, full-screen
 * or video ad for a place id, then runs the main looper until the expected callbacks and server
 * requests appear. It then checks the listener events in order and what the server was told.
 * Callbacks go into the shared events list, and told filters the server's recorded requests by
 * type into "token adId status" strings. Tests that reach external networks check that a network
 * that does not fill is reported and the next one is tried.
 */
package com.evvavo.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import adserver.AdServer;

import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.server.NetworkUtils;
import com.evvavo.sdk.android.view.BannerSize;
import com.evvavo.sdk.android.view.BannerView;
import com.evvavo.sdk.android.view.FullScreenBanner;
import com.evvavo.sdk.android.view.VideoBanner;
import com.evvavo.sdk.android.view.thirdParty.AdColonyBannerController;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerFactory;
import com.evvavo.sdk.android.view.thirdParty.ExternalVideoBannerController;
import com.prilano.talkingkote.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * A fresh server on a system-chosen port for each test; setUp points NetworkUtils at its URL
     * so every SDK request reaches it.
     */
    private AdServer server;
    private Activity activity;
    /**
     * Callbacks recorded in arrival order; tests compare the whole list, so an extra or missing
     * callback fails them.
     */
    private final List<String> events = new ArrayList<>();

    private final IFullScreenBannerViewListener listener = new IFullScreenBannerViewListener() {
        @Override public void onBannerLoaded() { events.add("loaded"); }
        // Recorded as "error STATUS code", for example "error OK_EMPTY 0".
        @Override public void onBannerLoadError(BaseResponse r) { events.add("error " + r.responseStatus + " " + r.errorCode); }
        @Override public void onBannerClick() { events.add("click"); }
        @Override public void onBannerClose() { events.add("close"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer(0);
        NetworkUtils.getInstance().setServerUrl(server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test with "timed out" once 10 s pass without the condition becoming true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-looper tasks that background requests post, so their callbacks happen
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What the server was told in the given request: "token adId status" of each. */
    private List<String> told(String request) {
        List<String> told = new ArrayList<>();
        for (Map<String, String> params : server.received()) {
            if (params.get("request").equals(request)) {
                // A missing parameter shows as "null", so an impression without a network or
                // status reads "banner_1-1 null null".
                told.add(params.get("token") + " " + params.get("adId") + " " + params.get("status"));
            }
        }
        return told;
    }

    @Test
    public void bannerShowsHtmlAdReportsImpressionAndClickAndReloads() throws Exception {
        // The banner is taken from the inflated layout, so it carries the attributes set there.
        ViewGroup main = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.main, null);
        BannerView banner = main.findViewById(R.id.bottom_banner);
        banner.setPlaceId("banner_1");
        banner.setBannerSize(BannerSize.BANNER_SIZE_320x50);
        banner.loadNewBanner();
        // The listener is set after loadNewBanner and still hears "loaded", because the load
        // finishes only when waitFor runs the looper.
        banner.setBannerViewListener(listener);
        waitFor(() -> told("impression").size() == 1);
        assertEquals(List.of("banner_1-1 null null"), told("impression"));
        WebView web = (WebView) banner.getChildAt(0);
        // The HTML ad goes into a WebView added as the banner's first child.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Fresh fish"));

        // Feeding a URL to the WebViewClient simulates a tap on a link in the ad, which should
        // report a click and open the URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/ads/320x50");
        waitFor(() -> told("click").size() == 1);
        assertEquals(List.of("banner_1-1 null null"), told("click"));
        assertEquals("https://example.com/ads/320x50", shadowOf(activity).getNextStartedActivity().getDataString());

        // The ad's refresh interval is 30 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> told("impression").size() == 2);
        // The token's counter goes from 1 to 2 with the reload.
        assertEquals("banner_1-2 null null", told("impression").get(1));
        assertEquals(List.of("loaded", "click", "loaded"), events);
    }

    @Test
    public void bannerLoadErrors() throws Exception {
        // A banner built in code, not inflated, with no size set.
        BannerView banner = new BannerView(activity);
        banner.setBannerViewListener(listener);
        // No place id, an unknown place, no server
        String[] places = {null, "nowhere", "banner_1"};
        for (int i = 0; i < places.length; i++) {
            // Stopping the server before the third load makes that request fail with no answer.
            if (i == 2) {
                server.stop();
            }
            banner.setPlaceId(places[i]);
            banner.loadNewBanner();
            // A copy of the count that the lambda can capture, since i changes.
            int n = i + 1;
            waitFor(() -> events.size() == n);
        }
        // A null place id gives ERROR 1, an unknown place gives OK_EMPTY 0, and an unreachable
        // server gives ERROR 0.
        assertEquals(List.of("error ERROR 1", "error OK_EMPTY 0", "error ERROR 0"), events);
        // No failed load adds a view to the banner.
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void bannerTriesTheNextNetworkWhenOneDoesNotFill() throws Exception {
        BannerView banner = new BannerView(activity);
        banner.setBannerViewListener(listener);
        banner.setPlaceId("banner_2");
        banner.loadNewBanner();
        // Two external reports are expected: one network fails and the next fills.
        waitFor(() -> events.size() == 1 && told("externalReport").size() == 2);
        // Sorted because the two reports may reach the server in either order.
        assertEquals(List.of("banner_2-1 admob ERROR", "banner_2-1 admob OK"), told("externalReport").stream().sorted().toList());
        // The external ad's view is a TextView inside a container added as the banner's first
        // child.
        TextView ad = (TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertEquals("AdMob ad unit-b2-b", ad.getText().toString());

        ad.performClick();
        waitFor(() -> told("click").size() == 1);
        // A click on an external ad carries the network name and no status.
        assertEquals(List.of("banner_2-1 admob null"), told("click"));
        assertEquals(List.of("loaded", "click"), events);
    }

    @Test
    public void fullScreenBannerShowsOverActivityClosesAndTriesAdmob() throws Exception {
        FullScreenBanner fullScreen = new FullScreenBanner(activity);
        fullScreen.setFullScreenBannerViewListener(listener);
        fullScreen.setPlaceId("fullscreen_1");
        ViewGroup content = activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        fullScreen.showBanner();
        // Showing before any load adds no view and leaves the banner not ready.
        assertFalse(fullScreen.isReady());
        assertEquals(views, content.getChildCount());

        fullScreen.loadBanner();
        waitFor(fullScreen::isReady);
        // Showing uses up the loaded ad: isReady is false again right after.
        fullScreen.showBanner();
        assertFalse(fullScreen.isReady());
        // The shown ad is added to the content view right after the children it already had.
        ViewGroup ad = (ViewGroup) content.getChildAt(views);
        assertTrue(shadowOf((WebView) ad.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Cat toys"));
        waitFor(() -> told("impression").size() == 1);

        // A load while the ad is shown; the shown ad's close still removes it
        fullScreen.loadBanner();
        waitFor(fullScreen::isReady);
        // The container's second child is the close control.
        ad.getChildAt(1).performClick();
        assertEquals(views, content.getChildCount());
        assertEquals(List.of("loaded", "loaded", "close"), events);

        // A place served by an AdMob interstitial
        fullScreen.setPlaceId("fullscreen_2");
        fullScreen.loadBanner();
        waitFor(() -> events.size() == 4 && told("externalReport").size() == 1);
        // The token counter continues across place ids on the same banner object, so this third
        // load is "-3".
        assertEquals(List.of("fullscreen_2-3 admob OK"), told("externalReport"));
        fullScreen.showBanner();
        ad = (ViewGroup) content.getChildAt(views);
        ((TextView) ad.getChildAt(0)).performClick();
        ad.getChildAt(1).performClick();
        assertEquals(views, content.getChildCount());
        // The impression and the click reach the server asynchronously, so the test waits for
        // both.
        waitFor(() -> told("impression").size() == 2 && told("click").size() == 1);
        assertEquals("fullscreen_2-3 admob null", told("impression").get(1));
        assertEquals(List.of("fullscreen_2-3 admob null"), told("click"));
        assertEquals(List.of("loaded", "loaded", "close", "loaded", "click", "close"), events);
    }

    @Test
    public void adColonyControllerTakesTheRecreatedActivity() throws Exception {
        // Both controllers are built from the same info, so the second call is expected to serve
        // the recreated activity.
        ExternalBannerInfo info = new ExternalBannerInfo("video", "adcolony", Map.<String, Object>of("appid", "app-1", "zoneid", "zone-1"));
        ExternalBannerFactory.createVideoBannerController(activity, info).loadBanner(null);
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        ExternalVideoBannerController controller = ExternalBannerFactory.createVideoBannerController(recreated, info);
        // onResume is called and the looper is idled before showing, so the controller is expected
        // to take the recreated activity.
        controller.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        controller.showBanner();
        ViewGroup content = recreated.findViewById(android.R.id.content);
        // The ad is the content view's last child in the recreated activity, not in the first one.
        ViewGroup ad = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("AdColony video zone-1", ((TextView) ad.getChildAt(0)).getText().toString());
        // Clears the controller's static instance so later tests start without it.
        AdColonyBannerController.instance = null;
    }

    @Test
    public void videoBannerTriesTheNextNetworkAndPlaysItsVideo() throws Exception {
        VideoBanner video = new VideoBanner(activity);
        video.setPlaceId("video_1");
        video.setVideoBannerListener(new IVideoBannerListener() {
            @Override public void onBannerLoaded() { events.add("loaded"); }
            @Override public void onBannerLoadError(BaseResponse r) { events.add("error"); }
            @Override public void onBannerOpen() { events.add("open"); }
            @Override public void onBannerClose() { events.add("close"); }
            @Override public void onVideoStarted() { events.add("started"); }
            @Override public void onVideoCompleted() { events.add("completed"); }
        });
        video.loadBanner();
        // The first network fails, so readiness comes only after the next network loads.
        waitFor(video::isReady);
        video.showBanner();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup ad = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Vungle video vungle-1", ((TextView) ad.getChildAt(0)).getText().toString());
        // Waits for error, loaded, open, started and completed before pressing close.
        waitFor(() -> events.size() == 5);
        ad.getChildAt(1).performClick();
        waitFor(() -> events.size() == 6 && told("videoReport").size() == 1);
        assertEquals(List.of("error", "loaded", "open", "started", "completed", "close"), events);
        // The failing network and the filling one are each reported once, sorted because their
        // order may vary.
        assertEquals(List.of("video_1-1 applifier ERROR", "video_1-1 vungle OK"), told("externalReport").stream().sorted().toList());
        assertEquals(List.of("video_1-1 vungle null"), told("impression"));
        assertEquals(List.of("video_1-1 vungle null"), told("click"));
        assertEquals(List.of("video_1-1 vungle null"), told("videoReport"));
        // After the video is shown and closed, the banner is no longer ready.
        assertFalse(video.isReady());

        // An OK answer with an empty list of networks loads nothing
        BannerResponse empty = new BannerResponse();
        empty.responseStatus = "OK";
        empty.externalBannerInfo = new ExternalBannerInfo[0];
        // Calling onResponse directly skips the network and tests the handling of an empty list of
        // networks.
        video.onResponse(empty);
        assertFalse(video.isReady());
        // No callback is added for the empty answer.
        assertEquals(6, events.size());
    }
}
