/*
 * Binds the Android app process to a Wi-Fi network for a Flutter method channel, optionally only
 * to a network whose SSID matches a requested name. A binding request stores the Dart Result, arms
 * a main-thread timeout and registers a Wi-Fi network callback tagged with the current generation
 * number. The callback matches candidates by the SSID in their transport info; when that SSID is
 * hidden, it cross-checks the current WifiManager SSID and IPv4 address instead, and it binds once
 * the network has an IPv4 address. Every outcome goes through completePendingBindingResult, which
 * answers the Dart side at most once and cancels the timeout. Raising bindingGeneration on a new
 * request, an unbind or a detach makes callbacks from older registrations ignore themselves.
 */
package com.example.flutter_force_connect_wifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.net.Inet4Address;
import java.util.HashMap;
import java.util.Map;

public class FlutterForceConnectWifiPlugin implements FlutterPlugin, MethodCallHandler {
    private static final String TAG = "ForceConnectWifi";

    private Context mContext;
    private ConnectivityManager connectivityManager;
    private MethodChannel channel;
    private ConnectivityManager.NetworkCallback wifiNetworkCallback;
    /**
     * Runs the binding timeout and the network callbacks on the main looper, so both read the
     * shared candidate fields from the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while a bindToExpectedWifi call is still unanswered; callbacks and bind
     * attempts check it so a request is answered once.
     */
    private MethodChannel.Result pendingBindingResult;
    private Runnable pendingBindingTimeout;
    /**
     * Set only after bindProcessToNetwork succeeds, and used by a later request for the same SSID
     * to reuse the binding.
     */
    private Network boundWifiNetwork;
    private String boundWifiSsid;
    /**
     * Normalized form of the requested SSID, compared against normalized candidate SSIDs.
     */
    private String expectedBindingSsid;
    /**
     * A network whose SSID matched and that is waiting for an IPv4 link address before binding.
     */
    private Network expectedWifiNetwork;
    private String expectedWifiNetworkSsid;
    /**
     * The latest Wi-Fi network whose SSID could not be read; it is a candidate for the WifiManager
     * cross-check.
     */
    private Network unidentifiedWifiNetwork;
    /**
     * These two fields are read only by the timeout runnable, to choose which failure reason to
     * report.
     */
    private String lastCandidateSsid = "";
    private int candidateNetworkCount = 0;
    /**
     * Zero means no request has started yet, so elapsedBindingMs reports 0.
     */
    private long bindingStartedAtMs = 0;
    /**
     * Captured by each callback; a mismatch marks the callback as belonging to a superseded
     * request.
     */
    private int bindingGeneration = 0;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The application context outlives any activity, so the permission and service lookups
        // stay valid for the plugin's lifetime.
        mContext = flutterPluginBinding.getApplicationContext();
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_force_connect_wifi");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("forceConnectToWifi")) {
            connectToWifi(result);
        } else if (call.method.equals("bindToExpectedWifi")) {
            String expectedSsid = call.argument("expectedSsid");
            Integer timeoutMs = call.argument("timeoutMs");
            // timeoutMs defaults to 5000 when Dart omits it, and bindToExpectedWifi clamps it
            // afterwards.
            bindToExpectedWifi(result, expectedSsid, timeoutMs == null ? 5000 : timeoutMs);
        } else if (call.method.equals("waitForWifiBinding")) {
            // Does not wait for anything; it only reports whether a bound network already exists.
            boolean alreadyBound = boundWifiNetwork != null;
            String reason = alreadyBound ? "already_bound" : "deprecated_without_target";
            result.success(buildBindingResult(alreadyBound, reason, elapsedBindingMs()));
        } else if (call.method.equals("unBindToWifi")) {
            unbindToWifi(result);
        } else if (call.method.equals("bindToWifi")) {
            bindToWifi(result);
        } else {
            result.notImplemented();
        }
    }


    /**
     * On Android Q and newer this clears any process binding instead of connecting, so traffic
     * returns to the default network.
     */
    private void connectToWifi(@NonNull Result result) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            connectivityManager.bindProcessToNetwork(null);
        }
        result.success(null);
    }


    private void bindToExpectedWifi(@NonNull Result result, String expectedSsid, int timeoutMs) {
        String normalizedExpectedSsid = normalizeSsid(expectedSsid);
        // A null, blank, quote-only or "<unknown ssid>" argument normalizes to empty and fails
        // immediately with elapsedMs 0.
        if (normalizedExpectedSsid.isEmpty()) {
            result.success(buildBindingResult(false, "expected_ssid_empty", 0));
            return;
        }

        // Below Android Q the call reports success without binding anything.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            result.success(buildBindingResult(true, "legacy_android", 0));
            return;
        }

        // A previous bind to the same SSID is reused by re-binding the process, which avoids
        // another callback round.
        if (boundWifiNetwork != null && normalizedExpectedSsid.equals(boundWifiSsid)) {
            if (connectivityManager.bindProcessToNetwork(boundWifiNetwork)) {
                result.success(buildBindingResult(true, "reused_bound_network", elapsedBindingMs()));
            } else {
                // clearBoundNetwork also unbinds the process, so a failed re-bind leaves traffic
                // on the default network.
                clearBoundNetwork();
                result.success(buildBindingResult(false, "reused_network_invalid", elapsedBindingMs()));
            }
            return;
        }

        // Any earlier unanswered request is failed first, because its Result would otherwise be
        // overwritten and never answered.
        completePendingBindingResult(false, "binding_replaced");
        bindingGeneration++;
        pendingBindingResult = result;
        expectedBindingSsid = normalizedExpectedSsid;
        expectedWifiNetwork = null;
        expectedWifiNetworkSsid = null;
        unidentifiedWifiNetwork = null;
        lastCandidateSsid = "";
        candidateNetworkCount = 0;
        bindingStartedAtMs = System.currentTimeMillis();

        Log.d(TAG, "bindToExpectedWifi start ssid=" + expectedBindingSsid + " generation=" + bindingGeneration);
        Log.d(TAG, "Wi-Fi identity access fineLocation=" + hasFineLocationPermission()
                + " locationEnabled=" + isLocationEnabled());
        // The old callback is unregistered before the new one is registered, and the generation
        // bump above silences any of its events still in flight.
        clearWifiNetworkCallback();
        clearBoundNetwork();

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        wifiNetworkCallback = createWifiNetworkCallback(bindingGeneration);

        // Timeout is clamped to the range 1..10 seconds
        int boundedTimeout = Math.max(1000, Math.min(timeoutMs, 10000));
        pendingBindingTimeout = new Runnable() {
            @Override
            public void run() {
                String reason;
                // Reasons are chosen from most to least basic: no Wi-Fi seen, matched but no IPv4,
                // SSID never readable (then permission, then location setting), or only other
                // SSIDs seen.
                if (candidateNetworkCount == 0) {
                    reason = "wifi_network_unavailable";
                } else if (expectedWifiNetwork != null) {
                    reason = "expected_ssid_link_unready";
                } else if (lastCandidateSsid.isEmpty()) {
                    reason = !hasFineLocationPermission() ? "wifi_info_permission_denied"
                            : !isLocationEnabled() ? "location_disabled"
                                    : "candidate_ssid_unavailable";
                } else {
                    reason = "expected_ssid_not_found";
                }
                completePendingBindingResult(false, reason);
            }
        };
        // For example, timeoutMs 500 waits 1000 ms and timeoutMs 30000 waits 10000 ms.
        mainHandler.postDelayed(pendingBindingTimeout, boundedTimeout);

        // If registration throws, the timeout is already posted, but completePendingBindingResult
        // removes it.
        try {
            connectivityManager.registerNetworkCallback(builder.build(), wifiNetworkCallback, mainHandler);
        } catch (SecurityException e) {
            clearWifiNetworkCallback();
            completePendingBindingResult(false, "wifi_info_permission_denied");
        }
    }

    private NetworkCallback createWifiNetworkCallback(final int generation) {
        // On Android S and newer, FLAG_INCLUDE_LOCATION_INFO asks for the SSID in the transport
        // info to be left unredacted when location permission allows it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return new ExpectedWifiNetworkCallback(generation, ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO);
        }
        return new ExpectedWifiNetworkCallback(generation);
    }

    private final class ExpectedWifiNetworkCallback extends NetworkCallback {
        private final int generation;

        ExpectedWifiNetworkCallback(int generation) {
            this.generation = generation;
        }

        @RequiresApi(api = android.os.Build.VERSION_CODES.S)
        ExpectedWifiNetworkCallback(int generation, int flags) {
            super(flags);
            this.generation = generation;
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Events are ignored for a superseded generation, once the request is answered, or for
            // non-Wi-Fi transports.
            if (generation != bindingGeneration || pendingBindingResult == null
                    || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return;
            }
            // The count goes up on every capability update, so one network that reports several
            // times is counted several times.
            candidateNetworkCount++;
            String candidateSsid = readSsid(networkCapabilities);
            lastCandidateSsid = candidateSsid;
            Log.d(TAG, "candidate Wi-Fi ssid=" + (candidateSsid.isEmpty() ? "<unavailable>" : candidateSsid)
                    + " transportInfo=" + (networkCapabilities.getTransportInfo() == null
                            ? "null" : networkCapabilities.getTransportInfo().getClass().getSimpleName())
                    + " generation=" + generation);
            // A matched network is remembered but not bound yet; binding waits for an IPv4 address
            // in onLinkPropertiesChanged.
            if (expectedBindingSsid.equals(candidateSsid)) {
                expectedWifiNetwork = network;
                expectedWifiNetworkSsid = candidateSsid;
                unidentifiedWifiNetwork = null;
                Log.d(TAG, "candidate matched expected SSID generation=" + generation);
            } else if (candidateSsid.isEmpty()) {
                unidentifiedWifiNetwork = network;
                try {
                    tryBindUnreadableSsidNetwork(network, connectivityManager.getLinkProperties(network));
                } catch (SecurityException e) {
                    Log.d(TAG, "candidate link properties unavailable generation=" + generation);
                }
            } else if (network.equals(unidentifiedWifiNetwork)) {
                unidentifiedWifiNetwork = null;
            }
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            if (generation != bindingGeneration || pendingBindingResult == null) {
                return;
            }
            // An unidentified network gets another verification attempt each time its addresses
            // change.
            if (network.equals(unidentifiedWifiNetwork)) {
                tryBindUnreadableSsidNetwork(network, linkProperties);
                return;
            }
            if (!network.equals(expectedWifiNetwork)) {
                return;
            }
            // Only an IPv4 address triggers binding; an IPv6-only match never binds and ends in
            // the expected_ssid_link_unready timeout.
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                if (linkAddress.getAddress() instanceof Inet4Address) {
                    Log.d(TAG, "candidate IPv4 link ready generation=" + generation);
                    bindToExpectedNetwork(network, expectedWifiNetworkSsid);
                    return;
                }
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            if (generation != bindingGeneration) {
                return;
            }
            // The callback stays registered after a successful bind, so losing the bound network
            // clears the process binding. A request is failed here only if one is still pending.
            if (network.equals(boundWifiNetwork)) {
                clearBoundNetwork();
                completePendingBindingResult(false, "bound_wifi_lost");
            }
            if (network.equals(expectedWifiNetwork)) {
                expectedWifiNetwork = null;
                expectedWifiNetworkSsid = null;
            }
            if (network.equals(unidentifiedWifiNetwork)) {
                unidentifiedWifiNetwork = null;
            }
        }

        /**
         * Any unavailable signal for the current generation fails the request at once instead of
         * waiting for the timeout.
         */
        @Override
        public void onUnavailable() {
            super.onUnavailable();
            if (generation == bindingGeneration) {
                completePendingBindingResult(false, "wifi_network_unavailable");
            }
        }
    }

    /**
     * Wi-Fi SSIDs are location-sensitive, so this permission decides whether they can be read at
     * all.
     */
    private boolean hasFineLocationPermission() {
        return mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isLocationEnabled();
    }

    /**
     * Binds a network with a hidden SSID only when every check agrees: WifiManager reports the
     * expected SSID, its IPv4 matches one of the network's addresses, it is the only Wi-Fi
     * network, and a second read shows the same SSID and IP.
     */
    private void tryBindUnreadableSsidNetwork(Network network, @Nullable LinkProperties linkProperties) {
        // The check is skipped once a network has matched directly by SSID, or when location
        // access would hide the WifiManager SSID anyway.
        if (pendingBindingResult == null || linkProperties == null || expectedWifiNetwork != null
                || !network.equals(unidentifiedWifiNetwork)
                || !hasFineLocationPermission() || !isLocationEnabled()) {
            return;
        }

        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
            if (wifiInfo == null || !expectedBindingSsid.equals(normalizeSsid(wifiInfo.getSSID()))) {
                return;
            }

            int wifiIpAddress = wifiInfo.getIpAddress();
            // An IP of 0 means WifiManager has no address to compare, so the candidate cannot be
            // verified.
            if (wifiIpAddress == 0 || !hasMatchingIpv4(linkProperties, wifiIpAddress)) {
                Log.d(TAG, "candidate IPv4 differs from current Wi-Fi generation=" + bindingGeneration);
                return;
            }

            Network currentWifiNetwork = null;
            // With two or more Wi-Fi networks it is unclear which one WifiManager describes, so
            // verification gives up.
            for (Network candidateNetwork : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(candidateNetwork);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (currentWifiNetwork != null) {
                        Log.d(TAG, "candidate verification skipped: multiple Wi-Fi networks generation="
                                + bindingGeneration);
                        return;
                    }
                    currentWifiNetwork = candidateNetwork;
                }
            }
            if (!network.equals(currentWifiNetwork)) {
                return;
            }

            // Reading the connection info again catches a roam or reconnect that happened during
            // the checks above.
            WifiInfo confirmedInfo = wifiManager.getConnectionInfo();
            if (confirmedInfo == null || !expectedBindingSsid.equals(normalizeSsid(confirmedInfo.getSSID()))
                    || confirmedInfo.getIpAddress() != wifiIpAddress) {
                return;
            }

            Log.d(TAG, "candidate verified by current Wi-Fi SSID and IPv4 generation=" + bindingGeneration);
            bindToExpectedNetwork(network, expectedBindingSsid, "verified_unreadable_ssid_bound");
        } catch (SecurityException e) {
            Log.d(TAG, "candidate verification denied by Wi-Fi permission generation=" + bindingGeneration);
        }
    }

    // WifiInfo reports the IPv4 address with the first octet in the lowest byte
    private boolean hasMatchingIpv4(LinkProperties linkProperties, int wifiIpAddress) {
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            if (!(linkAddress.getAddress() instanceof Inet4Address)) {
                continue;
            }
            byte[] bytes = linkAddress.getAddress().getAddress();
            if ((bytes[0] & 0xff) == (wifiIpAddress & 0xff)
                    && (bytes[1] & 0xff) == ((wifiIpAddress >>> 8) & 0xff)
                    && (bytes[2] & 0xff) == ((wifiIpAddress >>> 16) & 0xff)
                    && (bytes[3] & 0xff) == ((wifiIpAddress >>> 24) & 0xff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the plain success reason used for a network matched directly by SSID.
     */
    private void bindToExpectedNetwork(Network network, String ssid) {
        bindToExpectedNetwork(network, ssid, "expected_ssid_bound");
    }

    private void bindToExpectedNetwork(Network network, String ssid, String successReason) {
        // Returns without binding when the request was already answered, for example by the
        // timeout, so a late event cannot rebind the process.
        if (pendingBindingResult == null) {
            return;
        }
        if (connectivityManager.bindProcessToNetwork(network)) {
            boundWifiNetwork = network;
            boundWifiSsid = ssid;
            completePendingBindingResult(true, successReason);
        } else {
            // On a failed bind, any older binding is also cleared so the process is left on the
            // default network.
            clearBoundNetwork();
            completePendingBindingResult(false, "bind_process_failed");
        }
    }

    /**
     * Returns an empty string when there is no transport info or it is not a WifiInfo, the same
     * value used for a hidden SSID.
     */
    private String readSsid(@NonNull NetworkCapabilities networkCapabilities) {
        TransportInfo transportInfo = networkCapabilities.getTransportInfo();
        if (transportInfo instanceof WifiInfo) {
            return normalizeSsid(((WifiInfo) transportInfo).getSSID());
        }
        return "";
    }

    /**
     * Trims the text, strips one pair of surrounding quotes and trims again, and maps "<unknown
     * ssid>" in any case to empty; for example, a padded, quoted Cafe becomes Cafe.
     */
    private String normalizeSsid(String ssid) {
        if (ssid == null) {
            return "";
        }
        String normalizedSsid = ssid.trim();
        if (normalizedSsid.length() >= 2 && normalizedSsid.startsWith("\"") && normalizedSsid.endsWith("\"")) {
            normalizedSsid = normalizedSsid.substring(1, normalizedSsid.length() - 1).trim();
        }
        if ("<unknown ssid>".equalsIgnoreCase(normalizedSsid)) {
            return "";
        }
        return normalizedSsid;
    }

    /**
     * Forgets the reuse target and removes the process binding together, so the two never
     * disagree.
     */
    private void clearBoundNetwork() {
        boundWifiNetwork = null;
        boundWifiSsid = null;
        connectivityManager.bindProcessToNetwork(null);
    }

    /**
     * Measured from the start of the latest request, even when called after that request has been
     * answered.
     */
    private long elapsedBindingMs() {
        return bindingStartedAtMs == 0 ? 0 : System.currentTimeMillis() - bindingStartedAtMs;
    }

    /**
     * Builds the map returned to Dart, with keys success, reason and elapsedMs.
     */
    private Map<String, Object> buildBindingResult(boolean success, String reason, long elapsedMs) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("reason", reason);
        result.put("elapsedMs", elapsedMs);
        return result;
    }

    /**
     * The field is cleared before result.success is called, so any nested or later completion
     * finds no Result and cannot answer twice.
     */
    private void completePendingBindingResult(boolean success, String reason) {
        if (pendingBindingTimeout != null) {
            mainHandler.removeCallbacks(pendingBindingTimeout);
            pendingBindingTimeout = null;
        }
        Result result = pendingBindingResult;
        pendingBindingResult = null;
        if (result != null) {
            Log.d(TAG, "bindToExpectedWifi result success=" + success + " reason=" + reason
                    + " elapsedMs=" + elapsedBindingMs());
            result.success(buildBindingResult(success, reason, elapsedBindingMs()));
        }
    }

    /**
     * On Android Q and newer this stops listening, invalidates the current generation, unbinds the
     * process and fails any waiting request with "unbound"; on older versions it only replies.
     */
    private void unbindToWifi(@NonNull Result result) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            clearWifiNetworkCallback();
            bindingGeneration++;
            clearBoundNetwork();
            completePendingBindingResult(false, "unbound");
        }
        result.success(null);
    }

    /**
     * unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
     * registered; that case is ignored and the field is still cleared.
     */
    private void clearWifiNetworkCallback() {
        if (wifiNetworkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
            } catch (IllegalArgumentException ignored) {
            } finally {
                wifiNetworkCallback = null;
            }
        }
    }

    /**
     * Binds the process to whatever network is currently the default, without checking that its
     * transport is Wi-Fi.
     */
    private void bindToWifi(@NonNull Result result) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            Network network = connectivityManager.getActiveNetwork();
            connectivityManager.bindProcessToNetwork(network);
        }
        result.success(null);
    }

    /**
     * Performs the same teardown as unbindToWifi before removing the channel handler, so no
     * callback or timeout can answer a detached engine.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            clearWifiNetworkCallback();
            bindingGeneration++;
            clearBoundNetwork();
            completePendingBindingResult(false, "engine_detached");
        }
        channel.setMethodCallHandler(null);
    }
}
