/*
 * Finds, joins and watches Wi-Fi access points whose SSID contains "IROAD_", and reports each
 * outcome as an app-defined broadcast action or as a status message to a Handler. Scanning runs as
 * startScanning, then the receiver and the retry handler, then scanIroadNetworks: matches are
 * ranked by signal strength, handed to DeviceController, and the result string is broadcast.
 * Connecting runs as startConnectThread, then resetProcessNetwork, then connectToSsid and
 * connectToNetwork, with one NetworkCallback turning system network events into broadcasts. The
 * handler field is shared by status reporting and the scan retry loop, so a caller's handler is
 * best set before scanning starts. startMonitoring polls checkLastSsid until the saved SSID is
 * seen.
 */
package org.fendarel.iroadx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PatternMatcher;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

/**
 * One object can be shared through getInstance, and it keeps the context, receiver, handler,
 * callbacks and the candidate list across scans and connect attempts.
 */
public class WifiConnectionManager {
	private static final String TAG = "WIFI_CONNECT";
	private final String logTag = "BlackboxWifiManager";
	/**
	 * Set when startMonitoring begins, and the monitor thread measures its 30 second timeout from
	 * this value.
	 */
	protected long lastCheckTime = 0;
	/**
	 * Loop flag for the monitor thread: startMonitoring sets it, and checkLastSsid clears it once
	 * the saved SSID is found connected.
	 */
	protected boolean monitoring = false;
	/**
	 * Read and written through the synchronized isConnected and setConnected; when true,
	 * startConnectThread waits 5 s instead of 1 s before starting.
	 */
	public boolean connected = false;
    /**
     * Created on demand by registerReceivers and set back to null by unregisterReceivers, so each
     * new registration gets a fresh receiver whose flags start out false.
     */
    private BroadcastReceiver wifiStateReceiver;
    /**
     * Serves two roles: sendStatus posts status messages to it, and if it is still null when
     * registerReceivers runs, an internal handler that drives the scan retries is created and
     * stored here.
     */
    private Handler handler;
    /**
     * Raw list of ScanResult objects, replaced both by scanIroadNetworks and by the receiver when
     * new scan results are announced.
     */
    private List scanResults;
    private Context context;
    /**
     * Counts the retry ticks of the internal handler; registerReceivers and startConnectThread
     * reset it to 0.
     */
    private int scanCount;
    private long scanTime;
    private Thread monitorThread;
    /**
     * Keeps the receiver from queuing more than one delayed retry tick per registration.
     */
    private boolean retryScheduled;
    private String ssid;
    /**
     * The same list instance is cleared and refilled on each scan, and it is the object passed to
     * DeviceController.setScannedNetworks.
     */
    private ArrayList<WifiNetwork> candidates;
    // The result of the last scan, as scanIroadNetworks returned it.
    private String scanStatus = "org.fendarel.iroadx.WIFI_SCAN_FAILED";


    /**
     * Called before startScanning, this makes the given handler receive sendStatus messages
     * instead of the internal retry handler being created.
     */
    public void setHandler(Handler handler){
        this.handler = handler;
    }
    /**
     * Deletes each saved Wi-Fi configuration whose SSID contains "IROAD_" and then saves the
     * configuration list. It returns silently when fine location permission is not granted
     * (checkSelfPermission returns 0 only for PERMISSION_GRANTED), and it logs and stops when the
     * system gives no list.
     */
    public void removeIroadNetworks() {
        Log.d(logTag, new Throwable().getStackTrace()[0].getMethodName() +"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            return;
        }
        /*
        wifi.getConfiguredNetworks()
        Android 10이상에서 사용 불가.
         */
        List<WifiConfiguration> netlist = wifi.getConfiguredNetworks();
        if (netlist == null){
            Log.d(logTag, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] Failed delete Wifi!!");
            return;
        }
        for (WifiConfiguration wc : netlist) {
            if (wc.SSID != null) {
                if (wc.SSID.indexOf("IROAD_")>=0) {
                    wifi.removeNetwork(wc.networkId);
                }
            }
        }
        // Persists the removals made in the loop above.
        wifi.saveConfiguration();
    }
    /**
     * Receivers stop at once, while the disconnect and the unbinding run 200 ms later on the main
     * looper. startConnectThread sleeps 1 s after calling this, which leaves time for that delayed
     * work to run before connectToSsid files new requests.
     */
    public void resetProcessNetwork(){
        unregisterReceivers();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage (Message inputMessage){
                super.handleMessage(inputMessage);
                Log.d("TEST", "mConnectivityManager.bindProcessToNetwork");
                disconnectWifi();
                // Passing null clears the process binding, so this process's sockets follow the
                // system default network again.
                mConnectivityManager.bindProcessToNetwork(null);
            }
        };
        handler.sendEmptyMessageDelayed(0, 200);
    }
    /**
     * Builds the candidate list from the results the system already has, since getScanResults
     * starts no new scan. It keeps SSIDs that contain "IROAD_" and have at least two underscores,
     * and it stores the returned status string in scanStatus; callers use that string directly as
     * a broadcast action.
     */
    public String scanIroadNetworks() {
        scanTime = System.currentTimeMillis();
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanResults = wifi.getScanResults();
        // 스캔 결과 처리
        if (scanResults == null) {
            // With no result list, the candidates from the previous scan are left untouched.
            return scanStatus = "org.fendarel.iroadx.WIFI_SCAN_FAILED";
        }
        candidates.clear();
        for (int i = 0; i < scanResults.size(); i++) {
            ScanResult scan = (ScanResult)scanResults.get(i);
            if (scan.SSID.indexOf("IROAD_") < 0) {
                continue;
            }
            // Counts underscores in the whole SSID: "IROAD_X9_1234" has 2 and is kept, while
            // "IROAD_X9" has 1 and is skipped.
            int sc = 0;
            for (int j = 0; j < scan.SSID.length(); j++) {
                if (scan.SSID.charAt(j) == '_') sc++;
            }
            if (sc < 2) {
                continue;
            }
            // The level is in dBm, so a larger value means a stronger signal; -40 ranks ahead of
            // -70.
            WifiNetwork wn = new WifiNetwork(scan.SSID, parseModelName(scan.SSID),
                    scan.BSSID, scan.level);
            candidates.add(wn);
        }
        // When nothing matches, the list stays empty and DeviceController is not updated.
        if (candidates.size() == 0) {
            return scanStatus = "org.fendarel.iroadx.WIFI_SCAN_FAILED";
        }
        // sort by signal level, strongest first
        for (int i = 0; i < candidates.size()-1; i++) {
            for (int j = candidates.size()-1; j > 0; j--) {
                WifiNetwork w1 = candidates.get(j-1);
                WifiNetwork w2 = candidates.get(j);
                if (w1.getSignalLevel() < w2.getSignalLevel()) {
                    candidates.set(j-1, w2);
                    candidates.set(j, w1);
                }
            }
        }
        DeviceController.setScannedNetworks(candidates);

        return scanStatus = "org.fendarel.iroadx.WIFI_SCAN_SUCESS";
    }
    /**
     * Returns true when the SSID lacks "IROAD_" anywhere in it, and the system's surrounding
     * quotes do not affect the match. The SSID must be non-null.
     */
    public static boolean isNotIroadSsid(String ssid){
        if (ssid.contains("IROAD_")) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Resets the retry state, creates the receiver and the retry handler if they are missing, and
     * registers the receiver for three Wi-Fi actions. The receiver calls scanIroadNetworks only
     * after Wi-Fi is enabled and a connection has been seen; otherwise the handler rescans on a 3
     * s tick.
     */
    private void registerReceivers() {
        scanCount = 0;
        retryScheduled = false;
        if (wifiStateReceiver == null) {
            wifiStateReceiver = new BroadcastReceiver() {
                // These flags live as long as this receiver object, so a state seen in one
                // broadcast still counts for later broadcasts.
                boolean wifiEnabled = false;
                boolean networkConnected = false;

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                            switch (state) {
                                case WifiManager.WIFI_STATE_DISABLING:
                                    Log.d(TAG, "WIFI_STATE_DISABLING");
                                    break;
                                case WifiManager.WIFI_STATE_DISABLED:
                                    Log.d(TAG, "WIFI_STATE_DISABLED");
                                    break;
                                case WifiManager.WIFI_STATE_ENABLING:
                                    Log.d(TAG, "WIFI_STATE_ENABLING");
                                    break;
                                // From Q on, Wi-Fi being enabled also counts as connected, so
                                // scanning does not wait for a NETWORK_STATE_CHANGED broadcast.
                                case WifiManager.WIFI_STATE_ENABLED: {
                                    wifiEnabled = true;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        networkConnected = true;
                                    }
                                    Log.d(TAG, "WIFI_STATE_ENABLED");
                                    break;
                                }
                                default:
                                    Log.d(TAG, "WIFI_STATE UNKNOWN = " + state);
                                    break;
                            }
                            break;
                        }
                        case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            NetworkInfo.DetailedState detail = networkInfo.getDetailedState();
                            if (detail == NetworkInfo.DetailedState.CONNECTED) {
                                Log.d(TAG, "NETWORK CONNECT");
                                networkConnected = true;
                            } else if (detail == NetworkInfo.DetailedState.DISCONNECTED) {
                                Log.d(TAG, "NETWORK DISCONNECTED");
                            }
                            break;
                        // Refreshes the shared list with the newest results; scanIroadNetworks
                        // fetches them again when it runs.
                        case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: {
                            WifiManager wman = (WifiManager) WifiConnectionManager.this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (scanResults != null && !scanResults.isEmpty()) {
                                scanResults.clear();
                            }
                            scanResults = wman.getScanResults();
                            break;
                        }
                    }

                    // A broadcast that reports updated results is processed at once. Any other
                    // broadcast queues a single retry tick 3 s later, and from then on the handler
                    // keeps the loop going.
                    if (networkConnected && wifiEnabled) {
                        if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {

                            Log.d(TAG, "FIND SUCESS");
                            broadcast(scanIroadNetworks());
                        } else if (!retryScheduled) {
                            if (handler != null) {
                                handler.sendEmptyMessageDelayed(0, 3000);
                            }
                            retryScheduled = true;
                        }
                    }
                }
            };
        }
        if (handler == null ) {
            // Internal retry handler, bound to the looper of the thread calling registerReceivers.
            // Each tick with what 0 counts up: ticks 1 and 2 (scanCount 0 and 1) rescan and
            // requeue, and tick 3 (scanCount 2) broadcasts the final result and unregisters. That
            // makes about 9 s after the first tick.
            handler = new Handler() {
                boolean started = false;
                @Override
                public void handleMessage(Message msg) {
                    // After any message whose what is not 0 arrives, started stays true, and every
                    // later message, including what 0 ticks, only reaches the base handler.
                    if (started || msg.what != 0) {
                        started = true;
                        super.handleMessage(msg);
                        return;
                    }
                    if (scanCount++ > 1) {
                        broadcast(scanIroadNetworks());
                        unregisterReceivers();
                        Log.d(TAG, "FIND END");
                    } else {
                        if (handler != null) {
                            startWifiScan();
                            handler.sendEmptyMessageDelayed(0, 3000);
                            Log.d(TAG, "FIND FAILED");
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }

        final IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(wifiStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // RECEIVER_NOT_EXPORTED or RECEIVER_EXPORTED set (receiver not visible to other apps) when Android 13
            context.registerReceiver(wifiStateReceiver, intentFilter);
        }
    }
    /**
     * Unregisters both network requests this class files and nulls the fields. The catch covers a
     * networkCallback that already unregistered itself in onLost, onUnavailable or
     * onBlockedStatusChanged.
     */
    private void releaseNetworkCallback() {
        if (networkCallback != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            } catch (IllegalArgumentException e) {
                // NetworkCallback was not registered
            }
        }
        if (specifierCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(specifierCallback);
            specifierCallback = null;
        }
    }
	/**
	 * Only requests a scan; the results arrive through SCAN_RESULTS_AVAILABLE_ACTION to the
	 * receiver, if it is registered.
	 */
	private void startWifiScan() {
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.startScan();
    }

	/**
	 * The handler is copied into a local so that the null check and the obtainMessage call see the
	 * same object. Messages carry what 0, the status in arg1 and the result in arg2.
	 */
	private void sendStatus(int status, int result) {
        Handler h = handler;
        if (h == null) {
            return;
        }
        Message msg;
        msg = h.obtainMessage();
        msg.arg1 = status;
        msg.arg2 = result;
        handler.sendMessage(msg);
    }
    /**
     * The context passed in is kept as given and is later used for system services, receivers and
     * broadcasts.
     */
    public WifiConnectionManager(Context context) {
        candidates = new ArrayList<>();
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.context = context;
    }

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully built object.
     */
    private static volatile WifiConnectionManager instance = null;


    /**
     * Returns the shared instance, or null if getInstance has not yet created one.
     */
    public static WifiConnectionManager peekInstance() {
        return instance != null ? instance : null;
    }
    /**
     * Double-checked locking builds the instance only once; the context passed on later calls is
     * ignored.
     */
    public static WifiConnectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiConnectionManager.class) {
                if (instance == null) {
                    instance = new WifiConnectionManager(context);
                }
            }
        }
        return instance;
    }

    private static String parseModelName(String ssid) {
        String modelName = "Unknown";
        int i = ssid.indexOf("IROAD_");
        if (i < 0) {
            return modelName;
        }
        // 6 is the length of "IROAD_". The model name is the text after it up to the next
        // underscore, upper-cased. For example, "IROAD_ab_cd" gives "AB". With no second
        // underscore the result is "Unknown".
        int i2 = ssid.indexOf("_", i + 6);
        if (i2 < 0) {
            return modelName;
        }
        modelName = ssid.substring(i + 6, i2);
        modelName = modelName.toUpperCase();
        Log.i("MODEL NAME", "SSID to model name " + ssid + " -> " + modelName);
        return modelName;
    }


    /**
     * Fetched once in the constructor and used for active network queries, network requests and
     * process binding.
     */
    private ConnectivityManager mConnectivityManager;

    private NetworkInfo findActiveNetworkInfo() {
        return mConnectivityManager.getActiveNetworkInfo();
    }

    public String getSsid() {
        return ssid;
    }

    public String getScanStatus() {
        return scanStatus;
    }


    /**
     * Synchronized together with setConnected, so the connect thread and network callbacks share
     * one view of the flag.
     */
    synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Reports true when the device is online through something other than an "IROAD_" access
     * point. From Q on, it checks the active network: Wi-Fi gives true only if its SSID lacks
     * "IROAD_", cellular gives true, and anything else gives false. Below Q, a connected WiMAX or
     * mobile network gives true, and otherwise the Wi-Fi SSID decides. Exceptions, no active
     * network and null capabilities all give false.
     */
    public boolean isOnNonIroadNetwork(){

        ConnectivityManager connManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                Network currentNetwork = connManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(currentNetwork);
                if (networkCapabilities != null){
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        WifiManager wi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo ti = wi.getConnectionInfo();
                        if (ti != null) {
                            return isNotIroadSsid(ti.getSSID());
                        }
                        // On Wi-Fi with no connection info the answer is false, the same as being
                        // on an "IROAD_" network.
                        return false;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else
                        return false;
                }
            } else {
                try {
                    NetworkInfo ni = connManager.getActiveNetworkInfo();
                    if(ni != null)
                    {
                        if (ni.isConnected())
                        {
                            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            NetworkInfo net = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

                            // The mobile and WiMAX entries are checked only when the device
                            // reports at least one of them; otherwise only the fallback SSID check
                            // below applies.
                            if (net != null || mobile != null) {
                                if (net != null && net.isConnected())
                                    return true;

                                if (mobile != null && mobile.isConnected())
                                    return true;

                                if (wifi != null) {
                                    WifiManager wi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    WifiInfo ti = wi.getConnectionInfo();
                                    String connectedSsid = ti.getSSID();
                                    if (isNotIroadSsid(connectedSsid))
                                        return true;
                                    else
                                        return false;
                                }
                            }

                            WifiManager wi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo ti = wi.getConnectionInfo();
                            // Fallback when neither mobile nor WiMAX information exists: true only
                            // if a Wi-Fi SSID exists and lacks "IROAD_".
                            return ti != null && !ti.getSSID().contains("IROAD_");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    public boolean isWifiEnabled(){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled())
        {
            return false;
        } else
            return true;
    }
    /**
     * Strips the quotes from the current SSID and tests whether last_ssid contains it, which is a
     * substring test rather than equality. For example, a last_ssid of "IROAD_X9_1234" and a
     * connected "\"IROAD_X9_1234\"" give true. Below Q, an active network must also be connected.
     */
    public boolean isAlreadyConnected(String last_ssid) {
        Context c = context;
        if (c == null) {
            return false;
        }
        final int buildVer = Build.VERSION.SDK_INT;
        final WifiManager wi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (buildVer >= Build.VERSION_CODES.Q) {
            WifiInfo ti = wi.getConnectionInfo();
            if (ti == null) {
                return false;
            }
            String connectedSsid = ti.getSSID();
            if (last_ssid == null) {
                return false;
            }
            if (last_ssid.contains(connectedSsid.replaceAll("\"", ""))) {
                return true;
            } else {
                return false;
            }
        } else {
            NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
            if (ni == null) {
                return false;
            }
            WifiInfo ti = wi.getConnectionInfo();
            if (ti == null) {
                return false;
            }
            String connectedSsid = ti.getSSID();
            if (last_ssid == null) {
                return false;
            }
            if (ni.isConnected() && last_ssid.contains(connectedSsid.replaceAll("\"", ""))) {
                return true;
            }
        }
        return false;
    }
    /**
     * Sends status 110 when there is no active network. It sends status 100 when the connected
     * SSID, with quotes removed, equals the saved "last_ssid" exactly. Unlike isAlreadyConnected,
     * this is a full equality check.
     */
    public void checkLastSsid(){
        NetworkInfo ni = findActiveNetworkInfo();
        if (ni == null) {
            sendStatus(110, 0);
            return;
        }
        if (ni.getState() == NetworkInfo.State.CONNECTED) {
            final WifiManager wi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo ti = wi.getConnectionInfo();
            String connectedSsid = ti.getSSID();
            if (connectedSsid != null && AppConfig.getPrefString("last_ssid") != null) {
                String ssid_str = ti.getSSID().replaceAll("\"", "");
                if (AppConfig.getPrefString("last_ssid").equals(ssid_str)) {
                    sendStatus(100, 0);
                    // Clearing the flag ends the monitor loop after its current pass, and nulling
                    // the thread lets startMonitoring start a new one.
                    if (monitorThread != null) {
                        monitoring = false;
                        monitorThread = null;
                    }
                }
            }
        }
    }
    public void disconnectWifi(){
        // From Q on, disconnecting means releasing the network requests. Below Q, the device is
        // told to disconnect and saved entries are deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            releaseNetworkCallback();
        } else {
            // The disconnect call is made whenever isOnNonIroadNetwork returns false, which
            // includes having no active network or hitting an error.
            if (this.isOnNonIroadNetwork()==false)
                ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).disconnect();
            removeIroadNetworks();	// remove saved IROAD_ networks
        }
    }
    /**
     * Returns true once a request is filed (API above 28) or once enableNetwork succeeds (older
     * APIs), not once the link is up; the outcome arrives later through the callbacks. On newer
     * APIs the SSID is used as a prefix pattern, so "IROAD_X9" would also match "IROAD_X9_1234".
     */
    public boolean connectToNetwork(String ssid) {
        String password = "WIFI_PASSPHRASE_PLACEHOLDER" ;

        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT > 28) {
            try {
                Placeholder.doNothing();
                WifiNetworkSpecifier wifiNetworkSpecifier = WifiSpecifierFactory.newBuilder()
                        .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                        .setWpa2Passphrase(password)
                        .build();
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(wifiNetworkSpecifier)
                        .build();

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Kept so releaseNetworkCallback releases this request with the other one.
                specifierCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                    }
                    @Override
                    public void onUnavailable() {
                    }
                };
                connectivityManager.requestNetwork(networkRequest, specifierCallback);
                return true;
            } catch (Exception e) {
                setConnected(false);
                return false;
            }
        } else {
            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration expects SSID and preSharedKey values in double quotes; the
            // settings below allow both WPA and WPA2 (RSN) with CCMP or TKIP.
            conf.SSID = "\"".concat(ssid).concat("\"");
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.priority = 40;
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.preSharedKey = "\"".concat(password).concat("\"");

            boolean alreadySaved = false;
            int netId = -1;
            try {
                List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
                // Status 110 is sent when the system returns no saved network list.
                if (configuredNetworks == null) {
                    sendStatus(110, 0);
                    return false;
                }
                // An existing saved entry is reused. In that case "alreadySaved" is true and no new
                // network is added.
                for (WifiConfiguration existingConfig : configuredNetworks) {
                    if (existingConfig.SSID != null &&
                            (existingConfig.SSID.equals(conf.SSID) ||
                                    existingConfig.SSID.replaceAll("\"", "").equals(conf.SSID))) {
                        netId = existingConfig.networkId;
                        alreadySaved = true;
                        break;
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                return false;
            }

            if (!alreadySaved){
                netId = wifi.addNetwork(conf);
                if (netId == -1){
                    Log.e(TAG, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " +  "~~~~~FAILED TO ADD NETWORK");
                    return false;
                }
                Log.d(TAG, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + netId);
            }
            // Disconnecting first and then enabling with the disable-others flag makes the device
            // try this network instead of the current one.
            wifi.disconnect();
            boolean enabled = wifi.enableNetwork(netId, true);
            Log.d ("network", "enableNetwork ret = " + enabled);
            if (enabled) {
                wifi.reconnect(); // disconnect 확인 후 연결
                return true;
            }
        }
        return false;
    }
    /**
     * The request filed by connectToSsid; its callback unregisters itself on loss, unavailability
     * or blocking.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    // The request that connectToNetwork files for the network's name (Q and later).
    private ConnectivityManager.NetworkCallback specifierCallback;
    /**
     * Turns system network events into broadcasts and status messages. Blocked and unavailable
     * events both unregister the receivers and this callback and broadcast a connecting failure.
     * onLost only unregisters and broadcasts nothing. Every capabilities change broadcasts
     * WIFI_CHANGE_SSID.
     */
    private ConnectivityManager.NetworkCallback createNetworkCallback() {
        try {
            return new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // From Q on, the network becoming available sets the connected flag to
                            // false.
                            setConnected(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        broadcast("org.fendarel.iroadx.WIFI_CONNECTING_FAILED");
                        setConnected(false);
                    }
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                    Log.d("TEST", "onBlockedStatusChanged blocked " + blocked);
                    if (blocked) {
                        unregisterReceivers();
                        mConnectivityManager.unregisterNetworkCallback(this);
                        broadcast("org.fendarel.iroadx.WIFI_CONNECTING_FAILED");
                        // Status 101 goes to the handler in addition to the failure broadcast.
                        sendStatus(101, 0);
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    broadcast("org.fendarel.iroadx.WIFI_CHANGE_SSID");
                    Log.d("TEST", "onCapabilitiesChanged");
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Log.d("TEST", "onLinkPropertiesChanged");
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    Log.d("TEST", "onLosing :" + maxMsToLive);
                }

                @Override
                public void onLost(Network network) {
                    unregisterReceivers();
                    mConnectivityManager.unregisterNetworkCallback(this);
                    Log.d("TEST", "onLost ");
                    super.onLost(network);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d("TEST", "onUnavailable");
                    unregisterReceivers();
                    mConnectivityManager.unregisterNetworkCallback(this);
                    broadcast("org.fendarel.iroadx.WIFI_CONNECTING_FAILED");
                    setConnected(false);
                }
            };
        } catch (Exception e) {
            Log.d("TEST", "wifi connect exception");
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Files a Wi-Fi request that does not require internet access, since a camera access point may
     * have none, and that accepts metered and VPN networks. Before filing, it asks
     * connectToNetwork to join the SSID unless isAlreadyConnected says the device is already on
     * it. It returns false only when the callback could not be created.
     */
    private boolean connectToSsid(String ssid) {
        // Any earlier callbacks are dropped first, so only one attempt's requests from this class are
        // registered at a time.
        releaseNetworkCallback();
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        networkCallback = createNetworkCallback();
        if (networkCallback == null){
            broadcast("org.fendarel.iroadx.WIFI_CONNECTING_FAILED");
            sendStatus(101, 0);
            return false;
        }
        // connect first unless already on this SSID
        if (!isAlreadyConnected(ssid)) {
            connectToNetwork(ssid);
        }
        mConnectivityManager.requestNetwork(builder.build(), networkCallback);
        return true;
    }
    /**
     * Returns true at once; the work runs on a new thread. That thread waits 5 s if already
     * connected or 1 s if not, marks the flag connected, tears down receivers and the process
     * binding, waits 1 s more, and connects to the saved "last_ssid". The attempt therefore starts
     * about 2 s or 6 s after the WIFI_WAIT broadcast.
     */
    public boolean startConnectThread() {
        broadcast("org.fendarel.iroadx.WIFI_WAIT");
        Thread nt = new Thread() {
            @Override
            public void run() {
                try{
                    if (isConnected()) {
                        Thread.sleep(5000);	// if connected, wait for 5 sec. 이미 연결되었던경우 시간 기다리기.
                    } else {
                        Thread.sleep(1000);
                    }
                    Log.d("TOUCH_VIEW", "START WIFI");
                    setConnected(true);
                    unregisterReceivers();
                    scanCount = 0;
                    resetProcessNetwork();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectToSsid(AppConfig.getPrefString("last_ssid"));
                } catch (Exception e) {
                    Log.d(TAG, "ERROR : " + e.toString());
                    e.printStackTrace();
                    // Any exception in the sequence is reported as WIFI_DISCONNECTED and clears
                    // the connected flag.
                    broadcast("org.fendarel.iroadx.WIFI_DISCONNECTED");
                    setConnected(false);
                }
                super.run();
            }
        };
        nt.start();
        return true;
    }
    synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
    /**
     * Nulling the field makes the next registerReceivers build a new receiver with its flags
     * reset. The catch covers a receiver that is not registered at that moment.
     */
    public void unregisterReceivers() {
        if (this.wifiStateReceiver != null) {
            try {
                context.unregisterReceiver(this.wifiStateReceiver);
                this.wifiStateReceiver = null;
            } catch (IllegalArgumentException ex) {
                // for sometime getting: IllegalArgumentException: Receiver not registered
                Log.e(logTag, "Receiver not registered");
            }
        }
    }
    /**
     * The scan request goes out first. The receiver registered next handles the result broadcast
     * and starts the retry ticks.
     */
    public void startScanning() {
        startWifiScan();
        registerReceivers();
    }
    /**
     * Matches every action string this class broadcasts, including both values scanIroadNetworks
     * can return, plus further app actions, for use by a receiver that listens for them.
     */
    public IntentFilter buildActionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.fendarel.iroadx.WIFI_CONNECTED");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_CONNECTING_FAILED");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_DISCONNECTED");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_RESULT");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_WAIT");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_AREADY_REGIST");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_PING");
        intentFilter.addAction("org.fendarel.iroadx.CONNECTION_AP_FOUND");
        intentFilter.addAction("org.fendarel.iroadx.LOADING_ALL");
        intentFilter.addAction("org.fendarel.iroadx.CONNECTION_RESULT_PASS_FAIL");
        intentFilter.addAction("org.fendarel.iroadx.CONNECTION_RESULT_MULTI_ACCESS");
        intentFilter.addAction("org.fendarel.iroadx.CONNECTION_FAIL");
        intentFilter.addAction("org.fendarel.iroadx.CONNECTION_RESULT_LCD_TURNOFF");
        intentFilter.addAction("org.fendarel.iroadx.CONNECTION_RESULT_FAIL");
        intentFilter.addAction("org.fendarel.iroadx.OBD_CONNECT_SUCESS");
        intentFilter.addAction("org.fendarel.iroadx.OBD_CONNECT_FAILED");
        intentFilter.addAction("org.fendarel.iroadx.FW_UPLOAD_FAIL");
        intentFilter.addAction("org.fendarel.iroadx.FW_UPLOAD_SUCCESS");
        intentFilter.addAction("org.fendarel.iroadx.FW_UPLOAD_VERSION_FAIL");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_SCAN_SUCESS");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_SCAN_FAILED");
        intentFilter.addAction("org.fendarel.iroadx.WIFI_CHANGE_SSID");
        intentFilter.addAction("org.fendarel.iroadx.TEST");
        intentFilter.addAction("org.fendarel.iroadx.TEST1");

        return intentFilter;
    }
    /**
     * Does nothing while a monitor thread is alive. The loop checks the saved SSID every 1.5 s and
     * ends only when the monitoring flag is cleared.
     */
    public void startMonitoring() {
        if (monitorThread != null && monitorThread.isAlive()) {
            return;
        }
        lastCheckTime = System.currentTimeMillis();
        monitoring = true;

        monitorThread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (true) {
                    if (monitoring == false) {
                        break;
                    }
                    checkLastSsid();
                    long diff  = Math.abs(lastCheckTime- System.currentTimeMillis());
                    // lastCheckTime is not moved forward in this loop, so once 30 s have passed,
                    // status 111 is sent on every pass. With a start at t=0, the first one comes
                    // at about t=31.5 s.
                    if (diff > 30*1000) {
                        sendStatus(111, 0);	// report timeout after 30 sec
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        monitorThread.start();
    }
    /**
     * The intent carries only the action string; scan candidates reach other code through
     * DeviceController, not through this intent.
     */
    public void broadcast(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }
}
