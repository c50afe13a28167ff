/*
 * Shared static state and helpers for the app: pixel sizes derived from the screen, key/value
 * settings from Config.txt, a per-language string table, the selected font, SharedPreferences
 * access, asset and file utilities, Wi-Fi joining, and a parser for tab-indented text trees.
 * initialize has to run first, because it sets the preference file name and the asset folder that
 * later calls depend on; loadLanguage then sets the language, reloads the font and fills the
 * string table that localize reads. Asset readers try the configured asset folder first and then
 * the asset root. Every member takes its Context from ViewUtils.getActivityContext().
 */
package org.fendarel.iroadx;

import androidx.core.app.ActivityCompat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Environment;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import androidx.core.content.pm.PackageInfoCompat;


/**
 * Holds only static members, so it works as a namespace for shared state rather than as an object
 * with its own data.
 */
public abstract class AppConfig {

    /**
     * The one callback registered by connectWifi on Android Q and later; it is kept so the next
     * request can unregister the previous one first.
     */
    static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Maps a string key (column 0 of Strings.txt) to a map from language code to text; filled by
     * loadLanguage and read by localize.
     */
    static final Map stringTable = new HashMap();
    /**
     * Lower-cased setting name mapped to the rest of its line; getConfig lower-cases its lookup,
     * so keys match regardless of case.
     */
    static final Map configMap = new HashMap();
    /**
     * The pixel sizes below are all set in initialize from the screen width; see the worked
     * numbers there.
     */
    static int tinyTextSize;
    static int largeTextSize;
    static int minSize;
    static int tinySize;
    static int smallSize;
    /**
     * 2 when scaledDensity is above 2, otherwise 1.
     */
    static int densityScale;
    static  boolean isTablet;
    static float scaledDensity;
    static int screenWidth;
    static int screenHeight;
    static int baseSize;
    static int textSize;
    static int cellWidth;
    static int cellHeight;
    static int mediumTextSize;
    static int captionSize;
    /**
     * Must run before the pref helpers are used, since it sets DeviceController.appName, which
     * names the preference file. It computes layout sizes first, then reads the settings files,
     * then records install data in preferences and finally starts the bitmap cache and applies the
     * UI settings.
     */
    static void initialize() {
        DisplayMetrics displayMetrics = ViewUtils.getActivityContext().getResources().getDisplayMetrics();
        float density = displayMetrics.scaledDensity;
        scaledDensity = density;
        int widthPixels = displayMetrics.widthPixels;
        screenWidth = widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Tablet means at least 600 scaled units of width; because scaledDensity includes the
        // user's font scale, a larger system font can make a wide screen count as a phone.
        boolean tablet = widthPixels / density >= 600.0F;
        isTablet = tablet;
        densityScale = density > 2.0F ? 2 : 1;
        uiScale = tablet ? 0.7F : 1.0F;
        // Example phone, 1080 px wide at scaledDensity 3: 360 < 600, so not a tablet; base =
        // round(140.4) = 140, cells 140, small 56, tiny 42, min 28, text round(44.8) = 45, large
        // 54, medium 38, caption 34, tiny text 27. Example tablet, 1600 px at 2: base =
        // round(124.8) = 125, cells (int) 62.5 = 62.
        int base = Math.round(widthPixels * 0.13F * (tablet ? 0.6F : 1.0F));
        baseSize = base;
        // Width and height are always equal; on tablets the half-size value is truncated, not
        // rounded.
        cellWidth = cellHeight = (int) (isTablet ? base * 0.5F : base);
        smallSize = Math.round(base * 0.4F);
        tinySize = Math.round(smallSize * 0.75F);
        minSize = Math.round(smallSize * 0.5F);
        textSize = Math.round(baseSize * (isTablet ? 0.25F : 0.32F));
        largeTextSize = Math.round(textSize * 1.2F);
        mediumTextSize = Math.round(textSize * 0.85F);
        captionSize = Math.round(textSize * 0.75F);
        tinyTextSize = Math.round(textSize * 0.6F);
        // Read the shared config first, then the one inside the configured asset folder
        String path = "txt/Config.txt";
        // Pass one reads txt/Config.txt at the asset root, pass two the copy under the asset
        // folder named by AssetName, so later values replace earlier ones for the same key.
        for (int i = 0; i < 2; i++) {
            String text = readAssetText(path);
            if (text != null) {
                for (String line : text.split("\n")) {
                    String trimmed = line.trim();
                    // Lines starting with # and blank lines are skipped.
                    if (!trimmed.startsWith("#") && trimmed.length() > 0) {
                        // Splits at the first space or tab only: "AppName My App" gives key
                        // "appname" and value "My App"; a lone key maps to "".
                        String[] parts = trimmed.split("[ \t]", 2);
                        configMap.put(parts[0].toLowerCase(), parts.length > 1 ? parts[1].trim() : "");
                    }
                }
            }
            // Runs after each pass, so if the second file redefines AssetName, assetDir takes that
            // value.
            assetDir = getConfig("AssetName") + "/";
            path = assetDir + path;
        }
        // Set before any pref call below, because getPrefs opens the preference file under this
        // name.
        DeviceController.appName = getConfig("AppName");
        // A stored value of 0 means absent, so this time and version pair is written only on the
        // first run for this preference file.
        if (getPrefLong("mt_dv1") == 0L) {
            putPrefLong("mt_dv1", System.currentTimeMillis());
            putPrefString("mt_fv", getAppVersionName());
        }
        // Rewrites the stored version name only when it differs from the installed one.
        if (!getAppVersionName().equals(getPrefString("mt_lv"))) {
            putPrefString("mt_lv", getAppVersionName());
        }
        // Sets the value to 1 when it is absent or 0; any other stored value is left as it is.
        if (getPrefInt("mt_rd") == 0) {
            putPrefInt("mt_rd", 1);
        }
        BitmapCache.initCache();
        DeviceController.applyUiConfig();
    }
    /**
     * Works out the language, reloads the font for it and rebuilds the string table from
     * Strings.txt. It reads assetDir, so it depends on initialize having run.
     */
    static void loadLanguage() {
        cleanupWifi();
        // Locale.CHINA prints as "zh_CN", so simplified Chinese becomes "zh-rcn"; every other
        // locale uses its plain language code, such as "en" or "ja".
        language = ViewUtils.getActivityContext().getResources().getConfiguration().locale.toString().contains(Locale.CHINA.toString()) ? "zh-rcn"
                : Locale.getDefault().getLanguage();
        if (language.equals("ja")) {
            // Japanese text is drawn smaller: a textSize of 45 becomes round(38.25) = 38.
            textSize = Math.round(textSize * 0.85F);
        }
        // Clearing the table makes loadFont parse Fonts.txt again and filter it again for the new
        // language.
        fontTable = null;
        loadFont();
        getCalendar().clear();
        String path = "txt/Strings.txt";
        // The first pass reads the root Strings.txt and the second reads the copy under the asset
        // folder; a key found in both gets the second file's map in place of the first.
        for (int i = 0; i < 2; i++) {
            String text = readAssetText(path);
            if (text != null) {
                String[] header = null;
                for (String line : text.split("\n")) {
                    String[] columns = line.split("\t");
                    // header is reset for each file, so each file's first row gives its own
                    // language columns; column 0 of that row is never used.
                    if (header == null) {
                        // The first row holds the language code of each column
                        fallbackLanguage = "ko";
                        header = columns;
                    } else {
                        Map translations = new HashMap();
                        for (int column = 1; column < Math.min(columns.length, header.length); column++) {
                            translations.put(header[column].replace("\r", ""), columns[column].replace("\r", ""));
                        }
                        stringTable.put(columns[0], translations);
                    }
                }
            }
            path = assetDir + path;
        }
    }
    /**
     * Resets the font metrics to defaults, then applies the first Fonts.txt row whose name column
     * matches fontName, which this method sets to "Noto Sans". Row columns are name, font file,
     * baseline offset, size scale and line spacing. With no matching row the defaults stay and
     * typeface stays null.
     */
    static void loadFont() {
        typeface = null;
        fontBaselineOffset = 0.0F;
        fontSizeScale = 1.0F;
        fontLineSpacing = 0.9F;
        fontName = "Noto Sans";
        if (fontTable == null) {
            fontTable = parseTable(readAsset("txt/Fonts.txt"));
            // A substring test: for "en" or "ko" every row is kept; for any other language, rows
            // whose name contains "Nanum" are removed.
            if (!"/en/ko/".contains(language)) {
                List filtered = new ArrayList();
                for (Object[] row : fontTable) {
                    if (!((String) row[0]).contains("Nanum")) {
                        filtered.add(row);
                    }
                }
                Object[][] rows = new Object[filtered.size()][];
                int size = filtered.size();
                for (int i = 0; i < size; i++) {
                    rows[i] = (Object[]) filtered.get(i);
                }
                fontTable = rows;
            }
        }
        for (Object[] row : fontTable) {
            if (row[0].equals(fontName)) {
                // A named file is tried first under the asset folder and then under the root fonts
                // folder; load errors are swallowed, so typeface stays null if both fail.
                if (!row[1].equals("")) {
                    try {
                        typeface = Typeface.createFromAsset(ViewUtils.getActivityContext().getAssets(), assetDir + "fonts/" + row[1]);
                    } catch (Exception e) {}
                    if (typeface == null) {
                        try {
                            typeface = Typeface.createFromAsset(ViewUtils.getActivityContext().getAssets(), "fonts/" + row[1]);
                        } catch (Exception e) {}
                    }
                } else {
                    // An empty file column selects a built-in family by name; other names with no
                    // file leave typeface null.
                    if (row[0].equals("Serif")) {
                        typeface = Typeface.SERIF;
                    } else if (row[0].equals("Sans Serif")) {
                        typeface = Typeface.SANS_SERIF;
                    } else if (row[0].equals("Monospace")) {
                        typeface = Typeface.MONOSPACE;
                    }
                }
                // toFloat turns a non-numeric cell into 0.
                fontBaselineOffset = toFloat(row[2]);
                fontSizeScale = toFloat(row[3]);
                fontLineSpacing = toFloat(row[4]);
                return;
            }
        }
    }
    /**
     * True only for Hebrew (old code "iw") and Arabic.
     */
    static boolean isRtlLanguage(){
        return (language.equals("iw") | (language.equals("ar")));
    }
    /**
     * Substring match anywhere in the model string, so a prefix or suffix around one of the six
     * listed names still passes.
     */
    static boolean isSupportedModel(String model){
        return model.indexOf("IROAD_FX1")>=0
                || model.indexOf("IROAD_FX2")>=0
                || model.indexOf("IROAD_JX1")>=0
                || model.indexOf("IROAD_QX2")>=0
                || model.indexOf("IROAD_JX2")>=0
                || model.indexOf("IROAD_TX10")>=0;
    }
    /**
     * Private mode (0) file named after appName; returns null when there is no activity context,
     * and the pref helpers below then return 0 or null and skip writes.
     */
    static SharedPreferences getPrefs(){
        Context activity = ViewUtils.getActivityContext();
        return activity != null ? activity.getSharedPreferences(DeviceController.appName, 0) : null;
    }
    /**
     * Opens the system details page for this package, where the user can change permissions by
     * hand.
     */
    static void openAppSettings(){
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", ViewUtils.getActivityContext().getPackageName(), null));
        ViewUtils.getActivityContext().startActivity(i);
    }
    /**
     * Asks for every permission in the manifest except those that don't apply at this API level,
     * using request code 2222.
     */
    static void requestPermissions() {
        try {
            Context context = ViewUtils.getActivityContext();
            String[] requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            ArrayList excluded = new ArrayList();
            String lastExcluded;
            // On API 33 and later the old storage permissions are dropped; below 33 the media and
            // notification permissions added in 33 are dropped.
            if (Build.VERSION.SDK_INT >= 33) {
                excluded.add("android.permission.WRITE_EXTERNAL_STORAGE");
                lastExcluded = "android.permission.READ_EXTERNAL_STORAGE";
            } else {
                excluded.add("android.permission.READ_MEDIA_IMAGES");
                excluded.add("android.permission.READ_MEDIA_VIDEO");
                excluded.add("android.permission.READ_MEDIA_AUDIO");
                lastExcluded = "android.permission.POST_NOTIFICATIONS";
            }
            excluded.add(lastExcluded);
            ArrayList permissions = new ArrayList(Arrays.asList(requestedPermissions));
            permissions.removeAll(excluded);
            String[] permissionArray = (String[]) permissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(Main._activity, permissionArray, 2222);
        } catch (Exception e) {
            // On any exception the result handler is called directly with one empty permission and
            // result 0, the value of PackageManager.PERMISSION_GRANTED, so the flow that waits for
            // code 2222 still continues.
            Main._activity.onRequestPermissionsResult(2222, new String[]{""}, new int[]{0});
        }
    }
    /**
     * Binds the whole process to the first network with Wi-Fi transport, so its sockets use Wi-Fi
     * even when another network has internet; false when there is no such network.
     */
    static boolean bindWifiNetwork(){
        ConnectivityManager manager = (ConnectivityManager) ViewUtils.getActivityContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        if (manager.getAllNetworks() == null) {
            return false;
        }

        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                manager.bindProcessToNetwork(network);
                return true;
            }
        }
        return false;
    }
    /**
     * Undoes the networks recorded by rememberWifiNetwork: "/12/15/" splits into "", "12" and
     * "15", the empty token is skipped, ids 12 and 15 are removed and the record is deleted.
     */
    private static void removeSavedWifiNetworks(){
        WifiManager manager = getWifiManager();
        if (manager == null) {
            return;
        }
        String saved = getPrefString("mt_wf");
        if (saved != null) {
            for (String token : saved.split("/")) {
                if (token.length() > 0) {
                    manager.removeNetwork(toInt(token));
                }
            }
            removePref("mt_wf");
        }
    }
    /**
     * Case-insensitive; null when the key was in neither config file.
     */
    static String getConfig(String key){
        return (String) configMap.get(key.toLowerCase());
    }
    static String getConfigString(String key, String defaultValue){
        String value = getConfig(key);
        return value != null ? value : defaultValue;
    }
    /**
     * Goes through toInt, so "2.9" gives 2 and a non-numeric value gives 0, not the default.
     */
    static int getConfigInt(String key, int defaultValue){
        String value = getConfig(key);
        return value != null ? toInt(value) : defaultValue;
    }
    static float getConfigFloat(String key, float defaultValue){
        String value = getConfig(key);
        return value != null ? toFloat(value) : defaultValue;
    }
    /**
     * The default is used only when the key is absent; otherwise only values starting with 1,
     * true, on or yes (any case) count as true, so "off" and "" are false.
     */
    static boolean getConfigBoolean(String key, boolean defaultValue){
        String value = getConfig(key);
        if (value == null) {
            return defaultValue;
        }
        String lower = value.toLowerCase();
        return lower.startsWith("1") || lower.startsWith("true") || lower.startsWith("on") || lower.startsWith("yes");
    }
    /**
     * A present value that Color.parseColor doesn't accept throws IllegalArgumentException instead
     * of returning the default.
     */
    static int getConfigColor(String key, int defaultValue){
        String value = getConfig(key);
        return value != null ? Color.parseColor(value) : defaultValue;
    }
    /**
     * Returns the text for the current language when it exists and isn't empty; otherwise the key
     * itself is returned, so untranslated keys show as they are.
     */
    static String localize(String key){
        Map translations = (Map) stringTable.get(key);
        if (translations != null) {
            String value = (String) translations.get(language);
            if (value != null && value.length() > 0) {
                return value;
            }
            if (!language.equals(fallbackLanguage)) {
            }
        }
        return key;
    }
    /**
     * Null when there is no Wi-Fi manager or Wi-Fi is off. The SSID loses its surrounding quotes;
     * below Q it is returned only if the process could be bound to a Wi-Fi network, and ""
     * otherwise.
     */
    static String getCurrentSsid(){
        WifiManager manager = getWifiManager();
        if(manager == null || !manager.isWifiEnabled()) {
            return null;
        }else{
            String ssid = manager.getConnectionInfo().getSSID().replaceAll("^\"|\"$", "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return ssid;
            }
            return bindWifiNetwork() ? ssid : "";
        }
    }
    /**
     * Joins a Wi-Fi network whose SSID starts with ssid. A true result means success or failure
     * arrives later through the callbacks, which run on the UI thread; false is returned when
     * Wi-Fi is off, when there is no ConnectivityManager, and below Q after the network has been
     * added.
     */
    static boolean connectWifi(String ssid, String password, Runnable onSuccess, Runnable onFailure){
        String current = getCurrentSsid();
        if (current == null) {
            return false;
        }
        // A prefix match counts as already connected, so onSuccess is posted at once.
        if (current.startsWith(ssid)) {
            ViewUtils.runOnUiThread(onSuccess);
            return true;
        }

        ConnectivityManager manager = (ConnectivityManager) ViewUtils.getActivityContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The SSID pattern is a prefix, matching the test above, and the request drops the
            // internet capability so a network with no internet is still accepted.
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                    .setWpa2Passphrase(password)
                    .build();
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build();
            // Only one request is kept at a time: the previous callback is unregistered before a
            // new one is made.
            if (networkCallback != null) {
                manager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Binds the process before reporting success, so traffic from onSuccess goes
                    // over the new network.
                    manager.bindProcessToNetwork(network);
                    ViewUtils.runOnUiThread(onSuccess);
                }

                @Override
                public void onUnavailable() {
                    ViewUtils.runOnUiThread(onFailure);
                }
            };
            manager.requestNetwork(request, networkCallback);
            return true;
        }else{
            WifiConfiguration configuration = new WifiConfiguration();
            // WifiConfiguration wants the SSID and passphrase in double quotes when they are plain
            // text.
            configuration.SSID = String.format("\"%s\"", ssid);
            configuration.preSharedKey = String.format("\"%s\"", password);
            WifiManager wifiManager = getWifiManager();
            if (wifiManager != null) {
                int networkId = wifiManager.addNetwork(configuration);
                // Passing true tries this network and disables the others; the id is stored so
                // removeSavedWifiNetworks can delete it later.
                wifiManager.enableNetwork(networkId, true);
                rememberWifiNetwork(networkId);
                return false;
            }else{
                ViewUtils.runOnUiThread(onFailure);
            }
            return true;
        }
    }
    // Added network ids are kept as "/id/id/.../" so they can be removed later
    static void rememberWifiNetwork(int networkId){
        String saved = getPrefString("mt_wf");
        if (saved == null) {
            saved = "/";
        }
        if (!saved.contains("/" + networkId + "/")) {
            saved = saved + networkId + "/";
        }
        putPrefString("mt_wf", saved);
    }
    /**
     * Only below Q, where networks were added through WifiManager; the removal runs in the
     * background.
     */
    static void cleanupWifi(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            ViewUtils.runInBackground(()-> removeSavedWifiNetworks());
        }


    }
    /**
     * Asset folder for overrides, prefixed to relative paths; it stays "/" until initialize reads
     * AssetName.
     */
    static String assetDir = "/";
    static String fontName;
    static Typeface typeface;
    static float fontBaselineOffset;
    static float fontSizeScale;
    static float fontLineSpacing;
    /**
     * Rows of Fonts.txt, split on tabs; null means loadFont must parse the file again.
     */
    static Object[][] fontTable;
    /**
     * Returns a new Calendar on each call, in the default time zone and locale.
     */
    static Calendar getCalendar(){
        return Calendar.getInstance();
    }
    static String language;
    /**
     * Set to "ko" whenever a Strings.txt header row is read.
     */
    static String fallbackLanguage;
    static WifiManager getWifiManager() {
        return ((WifiManager) ViewUtils.getActivityContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }


    static void ignore(Object... objects){
    }
    /**
     * Joins the parts with the separator, creates every parent directory and returns the file for
     * the last part, which is not created. Parts ("logs", "a", "x.txt") give base/logs/a/x.txt; a
     * single part has index -1 and sits directly under base.
     */
    static File resolveFile(File base, String... parts){
        String separator = File.separator;
        String text = TextUtils.join(separator, parts);
        int index = text.lastIndexOf(separator);
        if (index >= 0) {
            File parent = new File(base, text.substring(0, index));
            parent.mkdirs();
            base = parent;
        }
        return new File(base, text.substring(index+1));
    }
    /**
     * "" when the package lookup fails.
     */
    static String getAppVersionName(){
        try {
            Context context = ViewUtils.getActivityContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * PackageInfoCompat gives the long version code on every API level; 0 on failure.
     */
    static long getAppVersionCode(){
        try {
            Context context = ViewUtils.getActivityContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(packageInfo);
        }catch (Exception e){
            return 0;
        }
    }
    /**
     * The pref readers return 0 or null both for a missing key and when there is no activity
     * context.
     */
    static int getPrefInt(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? prefs.getInt(key, 0) : 0;
    }
    static long getPrefLong(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? prefs.getLong(key, 0L) : 0L;
    }
    static String getPrefString(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? prefs.getString(key, null) : null;
    }
    static void removePref(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(key);
            edit.apply();
        }
    }
    /**
     * apply updates the in-memory prefs at once and writes to disk in the background.
     */
    static void putPrefInt(String key, int value){
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            edit.apply();
        }
    }
    static void putPrefString(String key, String value){
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            edit.apply();
        }
    }
    static void putPrefLong(String key, long value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, value);
            edit.apply();
        }
    }
    /**
     * Parses as a float and truncates toward zero: "3.7" gives 3, "-2.5" gives -2, "1e10" clamps
     * to Integer.MAX_VALUE, and null or non-numeric input gives 0.
     */
    static int toInt(Object value) {
        try {
            return (int) Float.parseFloat(value.toString());
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * 0 for null or non-numeric input.
     */
    static float toFloat(Object value) {
        try {
            return Float.parseFloat(value.toString());
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Decodes the asset bytes as UTF-8; the inner catch closes the stream and rethrows, and the
     * outer catch turns any failure, such as a missing asset, into null.
     */
    static String readAssetText(String path) {
        try {
            InputStream assetStream = ViewUtils.getActivityContext().getAssets().open(path);
            try {
                byte[] bytes = new byte[assetStream.available()];
                assetStream.read(bytes);
                String str = new String(bytes, StandardCharsets.UTF_8);
                assetStream.close();
                return str;
            } catch (Throwable th) {
                if (assetStream != null) {
                    try {
                        assetStream.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                }
                throw th;
            }
        } catch (Exception e) {
            return null;
        }
    }
    static File getDocumentsDir(){
        return ViewUtils.getActivityContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }
    /**
     * Creates the parent directories only; the file itself is not created.
     */
    static File getDocumentFile(String... pathArray) {
        return resolveFile(getDocumentsDir(), pathArray);
    }
    /**
     * Creates the whole joined path as directories.
     */
    static File getDocumentDir(String... pathArray) {
        File dir = new File(getDocumentsDir(), TextUtils.join(File.separator, pathArray));
        dir.mkdirs();
        return dir;
    }
    /**
     * Removes a single leading separator: "/a/b" gives "a/b" and "//a" gives "/a"; null stays
     * null.
     */
    static String stripLeadingSeparator(String path) {
        if (path != null) {
            String separator = File.separator;
            if (path.startsWith(separator)) {
                path = path.substring(separator.length());
            }
        }
        return path;
    }
    /**
     * Keeps only the digits and needs exactly 14 of them, in year, month, day, hour, minute,
     * second order; the month is lowered by one because Calendar months start at 0. Any other
     * input returns the current time, and milliseconds always keep the current value because set
     * leaves them alone.
     */
    static Date parseDate(String dateString) {
        Calendar calendar = Calendar.getInstance();
        if (dateString != null) {
            String cleaned = dateString.replaceAll("\\D", "");
            if (cleaned.length() == 14) {
                calendar.set(toInt(cleaned.substring(0, 4)),
                        toInt(cleaned.substring(4, 6)) - 1,
                        toInt(cleaned.substring(6, 8)),
                        toInt(cleaned.substring(8, 10)),
                        toInt(cleaned.substring(10, 12)),
                        toInt(cleaned.substring(12, 14)));
            }
        }
        return calendar.getTime();
    }
    /**
     * Copies in 1 KB chunks and replaces any existing target; true only when the loop finishes.
     * Errors are logged and give false, and both streams close through try-with-resources.
     */
    static boolean copyFile(File from, File to) {
        boolean copied = false;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            copied = true;
        } catch (Exception e) {
            Log.i("MTMT", e.toString());
        }
        return copied;
    }
    static boolean copyFileByPath(String from, String to) {
        return copyFile(new File(from), new File(to));
    }
    // Removes directories recursively; plain files are left in place
    static void deleteDirectories(File file) {
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteDirectories(child);
                }
            }
            file.delete();
        }
    }
    /**
     * Children are deleted first so each directory is empty by the time it is deleted; null is
     * ignored and failed deletes are silent.
     */
    static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }
    /**
     * The text after the last separator, or the whole path when there is none, because lastIndexOf
     * gives -1 and the substring starts at 0.
     */
    static String getFileName(String path) {
        return path.substring(path.lastIndexOf(File.separator)+1);
    }
    /**
     * Sums file lengths recursively; directories add nothing of their own, and an unreadable
     * directory counts as 0.
     */
    static long sizeOf(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            long size = 0;
            if (files != null) {
                for (File f : files) {
                    size += sizeOf(f);
                }
            }
            return size;
        } else {
            return file.length();
        }
    }
    /**
     * Hashes in 8 KB chunks; BigInteger drops leading zero digits, so the hex is left-padded back
     * to 32 characters. Null on any error.
     */
    static String md5(File file) {
        try (InputStream fis = new FileInputStream(file)) {

            byte[] buffer = new byte[8192];
            MessageDigest digest = MessageDigest.getInstance("MD5");

            int bytesRead;
            while ((bytesRead = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, bytesRead);
            }

            BigInteger bigInt = new BigInteger(1, digest.digest());
            return String.format("%32s", bigInt.toString(16))
                    .replace(' ', '0');

        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Compares dot-separated parts as numbers, with missing parts counted as 0: "1.10" vs "1.9"
     * gives 1, "1.0" vs "1" gives 0; a part like "5b" reads as 0 through toInt.
     */
    static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLength; i++) {
            int part1 = i < parts1.length ? toInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? toInt(parts2[i]) : 0;
            if (part1 < part2) {
                return -1;
            }
            if (part1 > part2) {
                return 1;
            }
        }
        return 0;
    }
    static void ensureDir(String dirPath){
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
    /**
     * Tries the asset-folder copy, then the root one. If an asset opens but BitmapFactory can't
     * decode it, null is returned without trying the second path.
     */
    static Bitmap loadBitmap(String bitmapPath) {
        String[] paths = {assetDir + bitmapPath, bitmapPath};
        int i = 0;
        while (i < 2) {
            String path = paths[i];
            try (InputStream stream = ViewUtils.getActivityContext().getAssets().open(path)) {
                return BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                i++;
            }
        }
        return null;
    }
    /**
     * Same lookup order as loadBitmap; the first asset that opens decides the result.
     */
    static Drawable loadDrawable(String drawablePath) {
        String[] paths = {assetDir + drawablePath, drawablePath};
        int i = 0;
        while (i < 2) {
            String path = paths[i];
            try (InputStream stream = ViewUtils.getActivityContext().getAssets().open(path)) {
                return Drawable.createFromStream(stream, null);
            } catch (Exception e) {
                i++;
            }
        }
        return null;
    }

    /**
     * The asset-folder copy wins; null when neither path can be read.
     */
    static String readAsset(String filePath) {
        String assetContent = null;
        String[] paths = {assetDir + filePath, filePath};
        int length = paths.length;
        int i = 0;
        while (i < length) {
            assetContent = readAssetText(paths[i]);
            if (assetContent != null) {
                break;
            }
            i++;
        }
        return assetContent;
    }
    static String readText(File file) {
        return readTextFile(file, false);
    }

    /**
     * The \A delimiter makes next() return the whole file, which is then trimmed; an empty file
     * makes next() throw, so it also returns null.
     */
    static String readTextFile(File file, boolean ignored) {
        try (Scanner scanner = new Scanner(file)) {
            return scanner.useDelimiter("\\A").next().trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * One "path (length)" line per entry, depth-first; for a directory the length is File.length
     * of the directory entry itself.
     */
    static String listFileTree(File file) {
        StringBuilder sb = new StringBuilder();
        sb.append(file.getAbsolutePath());
        sb.append(" (");
        sb.append(file.length());
        sb.append(")\n");
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    sb.append(listFileTree(child));
                }
            }
        }
        return sb.toString();
    }
    /**
     * 0.7 on tablets and 1 otherwise, set in initialize.
     */
    static float uiScale;
    /**
     * Each line becomes one row of its tab-separated cells; rows can have different lengths, and
     * null text gives an empty array.
     */
    static Object[][] parseTable(String text) {
        int i = 0;
        ArrayList rowList = new ArrayList();
        if (text != null) {
            for (String line : text.split("\n")) {
                rowList.add(line.split("\t"));
            }
        }
        Object[][] rows = new Object[rowList.size()][];
        int size = rowList.size();
        while (i < size) {
            rows[i] = (Object[]) rowList.get(i);
            i++;
        }
        return rows;
    }
    // Sections start with "###<language>"; falls back to English, then to the first section
    static String loadLocalizedText(String filePath) {
        // With "###en\nHello\n###de\nHallo\n" and language "de", the English section is stored
        // when the de header is reached, and the de section is returned after the loop as
        // "Hallo\n". Null when the asset is missing or has no non-empty section.
        String assetContent = readAsset(filePath);
        String section = null;
        if (assetContent == null) {
            return null;
        }
        Map hashMap = new HashMap();
        StringBuilder sb = new StringBuilder();
        String first = null;
        for (String line : assetContent.split("\n")) {
            if (line.startsWith("###")) {
                // Text before the first header is dropped because section is still null, and a
                // header with no lines under it is skipped.
                if (section != null && sb.length() > 0) {
                    String content = sb.toString();
                    if (language.equals(section)) {
                        return content;
                    }
                    if (first == null) {
                        first = content;
                    }
                    hashMap.put(section, content);
                }
                section = line.substring(3);
                sb.setLength(0);
            } else {
                sb.append(line);
                sb.append("\n");
            }
        }
        if (section != null && sb.length() > 0) {
            String content = sb.toString();
            if (language.equals(section)) {
                return content;
            }
            if (first == null) {
                first = content;
            }
            hashMap.put(section, content);
        }
        String text = (String) hashMap.get("en");
        if (text != null) {
            return text;
        }
        return first;
    }

    /**
     * Replaces the file's contents using the platform default charset; the writer is closed
     * whether or not the write succeeded.
     */
    static boolean writeFile(File file, String text) {
        Writer writer = null;
        boolean written;
        try {
            writer = new FileWriter(file);
            writer.write(text);
            written = true;
        } catch (Exception e) {
            written = false;
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
        return written;
    }

    /**
     * Accepts only space through '~' (32 to 126); null is false and an empty sequence is true.
     */
    static boolean isAsciiPrintable(CharSequence str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt < ' ' || charAt >= 127) {
                return false;
            }
        }
        return true;
    }


    /**
     * A named node with ordered children; the root made by loadTree has a null name.
     */
    static class TreeNode {
        String name;
        final List<TreeNode> children = new ArrayList<>();

        TreeNode(String name) {
            this.name = name;
        }
        /**
         * One line per node, each indented by one tab per level of depth below this node.
         */
        String toText(){
            StringBuilder builder =new StringBuilder();
            appendTree(this, builder, 0);
            return builder.toString();
        }
        void appendTree(TreeNode node, StringBuilder result, int depth){
            result.append("\t".repeat(depth));
            result.append(node.name);
            result.append("\n");
            for (TreeNode child : node.children) {
                appendTree(child, result, depth + 1);
            }
        }
    }
    // Nesting follows the indentation depth of each line
    static int parseTree(String[] lines, int position, List nodes, int indentLevel){
        // Each line indented exactly indentLevel characters becomes a node, and the recursive call
        // takes the following deeper lines as its children. The index returned is the first line
        // at a different depth, so the caller continues from there. "A\n\tB\n\tC\nD" gives A with
        // children B and C, then D. A line indented more than one level past its parent ends
        // parsing at every level, so it and all lines after it are left out.
        while (position < lines.length) {
            // Only a # in the first column marks a comment; an indented # line becomes a node.
            if(!lines[position].startsWith("#")) {
                String nodeName = lines[position].trim();
                // The name's first position equals the count of leading whitespace characters, so
                // tabs and spaces each count as one level.
                int nameIndex = lines[position].indexOf(nodeName);
                // A blank line is skipped like a comment
                if(nodeName.length()>0) {
                    if (nameIndex == indentLevel) {
                        TreeNode node = new TreeNode(nodeName);
                        nodes.add(node);
                        position = parseTree(lines, position + 1, node.children, indentLevel + 1);
                    } else {
                        break;
                    }
                }else{
                    ++position;
                }
            }else {
                ++position;
            }
        }
        return position;
    }
    /**
     * The returned root has a null name and holds the unindented lines as its children; null when
     * the asset can't be read.
     */
    static TreeNode loadTree(String fileName){
        String text = readAsset(fileName);
        if (text == null) {
            return null;
        }

        AppConfig.TreeNode rootNode = new AppConfig.TreeNode(null);
        parseTree(text.split("\n"), 0, rootNode.children, 0);
        return rootNode;
    }

}
