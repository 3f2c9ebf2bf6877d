/*
 * Drives the Wi-Fi plugin's method channel from a Robolectric activity, acting as the Dart side
 * through Dart.call and firing network events by hand into the one NetworkCallback the plugin
 * registers with the shadow ConnectivityManager. Each test sets shadow state first: networks,
 * capabilities, link properties, WifiManager connection info, location and permission. It then
 * starts a bindToExpectedWifi request, fires callback events or advances Robolectric time with
 * Dart.passMs, and checks the reply map's success and reason and the process binding. attach runs
 * before each test to grant fine location and enable location, and the timeout test later turns
 * each of these off.
 */
package com.example.flutter_force_connect_wifi;

import static example.Dart.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import example.Dart;
import example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlutterForceConnectWifiPluginTest {
    private static final String CHANNEL = "flutter_force_connect_wifi";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * A fixed network that every test treats as the Wi-Fi one, so the bound network can be checked
     * by equality; id 7 at the capabilities step below is a second, different network.
     */
    private final Network wifi = ShadowNetwork.newInstance(41);
    private ExampleHost host;

    @Before
    public void attach() {
        host = new ExampleHost(Robolectric.buildActivity(Activity.class).setup().get());
        // Granted permission and enabled location are the baseline, so the location_disabled and
        // wifi_info_permission_denied reasons appear only when a test removes them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /**
     * Returns the reply without waiting, so the test can fire callback events before reading it;
     * 3000 ms is why timeout cases pass exactly 3000 ms.
     */
    private Dart.Reply bind(String ssid) {
        return call(host.messenger, CHANNEL, "bindToExpectedWifi", "expectedSsid", ssid, "timeoutMs", 3000);
    }

    /**
     * Fails unless exactly one callback is registered, so each pending request must register one
     * and each ended request must have removed its own.
     */
    private NetworkCallback callback() {
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    private static NetworkCapabilities wifiCapabilities(String ssid) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(wifiInfo(ssid, "10.0.0.9"));
        return capabilities;
    }

    private static WifiInfo wifiInfo(String ssid, String ip) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return info;
    }

    private static LinkProperties link(String address) throws Exception {
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        return properties;
    }

    /** A hidden SSID, with WifiManager naming SSID at IP, and this network the only Wi-Fi one. */
    private void hiddenWifi(String ssid, String ip) {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo(ssid, ip));
        // Clearing first leaves the wifi network as the only one, so the plugin has a single
        // candidate to check against WifiManager.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(cm).setNetworkCapabilities(wifi, wifiCapabilities("<unknown ssid>"));
    }

    @Test
    public void platformVersionAndUnknownMethod() {
        // getPlatformVersion answers a string and any other name, such as connect, answers
        // notImplemented.
        assertEquals("Android 15", call(host.messenger, CHANNEL, "getPlatformVersion").await());
        assertEquals("notImplemented", call(host.messenger, CHANNEL, "connect").await());
    }

    @Test
    public void bindsTheMatchingSsidOnceItHasIpv4ThenReusesItUntilLost() throws Exception {
        // Spaces and quotes around the SSID are expected to be stripped, so this request matches a
        // network named Cafe.
        Dart.Reply reply = bind(" \"Cafe\" ");
        NetworkCallback callback = callback();
        // A network with another SSID is ignored, and a matching SSID alone, or with only an IPv6
        // link, still leaves the reply empty until an IPv4 address arrives.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), wifiCapabilities("Other"));
        callback.onCapabilitiesChanged(wifi, wifiCapabilities("Cafe"));
        callback.onLinkPropertiesChanged(wifi, link("fe80::1"));
        assertTrue(reply.answers.isEmpty());
        callback.onLinkPropertiesChanged(wifi, link("10.0.0.9"));
        assertEquals(Arrays.asList(true, "expected_ssid_bound"), Arrays.asList(reply.get("success"), reply.get("reason")));
        assertEquals(wifi, cm.getBoundNetworkForProcess());

        // With the process already bound to a matching network, a new request answers at once
        // instead of registering a callback.
        assertEquals("reused_bound_network", bind("Cafe").get("reason"));
        assertEquals("already_bound", call(host.messenger, CHANNEL, "waitForWifiBinding").get("reason"));

        // Losing the bound network is expected to clear the process binding, after which
        // waitForWifiBinding has no target.
        callback.onLost(wifi);
        assertNull(cm.getBoundNetworkForProcess());
        assertEquals("deprecated_without_target", call(host.messenger, CHANNEL, "waitForWifiBinding").get("reason"));
    }

    @Test
    public void hiddenSsidIsBoundOnlyWhenWifiManagerConfirmsSsidAndIpv4() throws Exception {
        hiddenWifi("Cafe", "10.0.0.9");
        shadowOf(cm).setLinkProperties(wifi, link("10.0.0.8"));
        Dart.Reply reply = bind("Cafe");
        callback().onCapabilitiesChanged(wifi, wifiCapabilities("<unknown ssid>"));
        assertTrue(reply.answers.isEmpty());
        callback().onLinkPropertiesChanged(wifi, link("10.0.0.9"));
        assertEquals("verified_unreadable_ssid_bound", reply.get("reason"));
        assertEquals(wifi, cm.getBoundNetworkForProcess());
    }

    @Test
    public void timeoutsNameWhatWasMissing() throws Exception {
        // Asked for 200 ms, the request still answers only after 1000 ms: nothing at 999 ms,
        // wifi_network_unavailable at 1000 ms.
        Dart.Reply none = call(host.messenger, CHANNEL, "bindToExpectedWifi", "expectedSsid", "Cafe", "timeoutMs", 200);
        Dart.passMs(999);
        assertTrue(none.answers.isEmpty());
        Dart.passMs(1);
        assertEquals(Arrays.asList(false, "wifi_network_unavailable"), Arrays.asList(none.get("success"), none.get("reason")));

        // Each row pairs the SSID the capabilities show with the reason expected at timeout, while
        // WifiManager names Elsewhere: Cafe with no IPv4 link, another SSID, or an unreadable SSID
        // WifiManager cannot confirm.
        Object[][] cases = {
                {"Cafe", "expected_ssid_link_unready"},
                {"Other", "expected_ssid_not_found"},
                {"<unknown ssid>", "candidate_ssid_unavailable"},
        };
        hiddenWifi("Elsewhere", "10.0.0.9");
        for (Object[] c : cases) {
            Dart.Reply reply = bind("Cafe");
            callback().onCapabilitiesChanged(wifi, wifiCapabilities((String) c[0]));
            // Passing exactly the 3000 ms timeout ends the request, which also unregisters its
            // callback so the next row's callback() finds just one.
            Dart.passMs(3000);
            assertEquals(c[1], reply.get("reason"));
        }

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Dart.Reply locationOff = bind("Cafe");
        callback().onCapabilitiesChanged(wifi, wifiCapabilities(""));
        Dart.passMs(3000);
        assertEquals("location_disabled", locationOff.get("reason"));

        // Location stays off here too, so the test expects the missing permission to be reported
        // ahead of disabled location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Dart.Reply denied = bind("Cafe");
        callback().onCapabilitiesChanged(wifi, wifiCapabilities(""));
        Dart.passMs(3000);
        assertEquals("wifi_info_permission_denied", denied.get("reason"));
    }

    @Test
    public void requestsEndEarlyWhenReplacedUnavailableEmptyOrUnbound() {
        // null, blank, an empty quoted string and "<Unknown SSID>" in any letter case all count as
        // empty and answer at once with elapsedMs 0 as a long.
        for (String empty : new String[] {null, " ", "\"\"", "<Unknown SSID>"}) {
            Dart.Reply reply = bind(empty);
            assertEquals(Arrays.asList(false, "expected_ssid_empty", 0L),
                    Arrays.asList(reply.get("success"), reply.get("reason"), reply.get("elapsedMs")));
        }

        Dart.Reply first = bind("Cafe");
        // A second request ends the first with binding_replaced; only the second's callback
        // remains for onUnavailable.
        Dart.Reply second = bind("Cafe");
        assertEquals("binding_replaced", first.get("reason"));
        callback().onUnavailable();
        assertEquals("wifi_network_unavailable", second.get("reason"));

        Dart.Reply waiting = bind("Cafe");
        // The process is bound directly, then unBindToWifi must clear that binding, end the
        // pending request with unbound and remove its callback.
        cm.bindProcessToNetwork(wifi);
        assertEquals("null", call(host.messenger, CHANNEL, "unBindToWifi").await());
        assertEquals("unbound", waiting.get("reason"));
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        // Ten seconds later the reply still has one answer, so the ended request's timeout must
        // not answer again.
        Dart.passMs(10000);
        assertEquals(1, waiting.answers.size());
    }

    @Test
    public void bindToWifiAndForceConnectSetAndClearTheProcessBinding() {
        assertEquals("null", call(host.messenger, CHANNEL, "bindToWifi").await());
        // bindToWifi binds the process to the active network, and forceConnectToWifi clears the
        // binding.
        assertEquals(cm.getActiveNetwork(), cm.getBoundNetworkForProcess());
        assertTrue(cm.getBoundNetworkForProcess() != null);
        assertEquals("null", call(host.messenger, CHANNEL, "forceConnectToWifi").await());
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void detachEndsAWaitingRequest() {
        Dart.Reply reply = bind("Cafe");
        // Detaching ends the pending request, and afterwards the channel answers notImplemented
        // even for getPlatformVersion.
        host.wifiPlugin.onDetachedFromEngine(host.binding);
        assertEquals("engine_detached", reply.get("reason"));
        assertEquals("notImplemented", call(host.messenger, CHANNEL, "getPlatformVersion").await());
    }
}
