/*
 * Runs one dashcam session over HTTP and draws the shared title bars for its screens. startSession
 * starts a one-second timer that checks the Wi-Fi SSID and, on disconnect, alerts the current
 * screen. Command helpers build CGI URLs from baseUrl and the paths learned in
 * applyStatusResponse, then send them through TransferManager. Device settings travel as INI text,
 * which is parsed into a TreeNode tree of sections holding "key = value" nodes. setConfigValue
 * edits currentConfig and writes the text back into the root's name, while getConfigValue reads
 * statusConfig before currentConfig. applyUiConfig has to run before any URL is built, because
 * baseUrl starts empty.
 */
package org.fendarel.iroadx;

import static org.fendarel.iroadx.AppConfig.captionSize;
import static org.fendarel.iroadx.AppConfig.densityScale;
import static org.fendarel.iroadx.AppConfig.isRtlLanguage;
import static org.fendarel.iroadx.AppConfig.largeTextSize;
import static org.fendarel.iroadx.AppConfig.smallSize;
import static org.fendarel.iroadx.AppConfig.tinySize;
import static org.fendarel.iroadx.Section._cx;
import static org.fendarel.iroadx.Section._w;
import static org.fendarel.iroadx.ViewUtils.addColorPanel;
import static org.fendarel.iroadx.ViewUtils.getActivityContext;
import static org.fendarel.iroadx.ViewUtils.lastBottom;
import static org.fendarel.iroadx.ViewUtils.runOnUiThread;


import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.fendarel.iroadx.AppConfig.TreeNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds all session state in static fields and is never instantiated; every caller works on the
 * same config trees, timers and URL parts.
 */
public abstract class DeviceController {
    /**
     * Read by stopSession: when true, alive polling outlives the session and only the SSID poll
     * timer stops.
     */
    static boolean keepAliveInBackground;
    static boolean connectOnResume;

    static String appName = "Wifible";

    /**
     * Starts both the SSID poll timer and TransferManager's alive polling. startPollTimer returns
     * early if a timer already exists, so a repeated call does not stack timers.
     */
    static void startSession() {
        startPollTimer();
        TransferManager.startAlivePolling();
    }

    static void stopSession() {
        stopPollTimer();
        // With keepAliveInBackground set, alive polling is left running.
        if (!keepAliveInBackground) {
            TransferManager.stopAlivePolling();
        }
    }

    /**
     * The poll timer checks this flag on every tick, so turning it off pauses disconnect detection
     * without cancelling the timer. clearSession also resets it to false.
     */
    static void setPollingEnabled(boolean enabled) {
        pollingEnabled = enabled;
    }

    static void setKeepAliveInBackground(boolean keep) {
        keepAliveInBackground = keep;
    }

    /**
     * Builds the left-aligned title bar. It sets a white background, adds a light panel only when
     * TopColor is configured to a nonzero color, writes the title at smallSize, and adds the
     * shadow separator at topH unless TopSeparatorColor names something other than "shadow". It
     * returns lastBottom as it stands after these additions.
     */
    static int drawTitleBar(Section section, String title) {
        // setBackgroundColor: [Top]
        section._v.setBackgroundColor(0xffffffff);
        // Bar height is (textSize + 2 * tinySize) scaled by TopHeightRatio. For example, textSize
        // 40, tinySize 5 and ratio 1.0 give 50, which is where the separator image starts.
        float topH = (AppConfig.textSize + tinySize * 2) * AppConfig.getConfigFloat("TopHeightRatio", 1F);

        // 배경
        // colorPanel: [Top]Color
        if (AppConfig.getConfigColor("TopColor", 0) != 0) {
            addColorPanel(section._v, 0, 0, _w, smallSize * 3, 0xfff7f8f8);
        }

        // singleLineText: [Top]Title[제목]
        ViewUtils.addSingleLineText(section._v, title, smallSize, smallSize * 2, largeTextSize, 0xff000000, 0);

        // 구분선
        // imageResource: [Top]Separator[그림자]
        String separator = AppConfig.getConfig("TopSeparatorColor");
        if (separator == null || "shadow".equals(separator)) {
            // The separator height keeps a 19/1080 ratio to _w, so it scales with _w. With _w at
            // 1080 it is 19.
            ViewUtils.addImageResource(section._v, R.drawable.separator, 0, topH, _w, _w * 19 / 1080f);
        }

        return lastBottom;
    }

    /**
     * Same as drawTitleBar, but the title is anchored at _cx and vertically centred in a band 3 *
     * smallSize tall. The colored panel starts at x = smallSize instead of 0.
     */
    static int drawCenteredTitleBar(Section section, String title) {
        // setBackgroundColor: [Top]
        section._v.setBackgroundColor(0xffffffff);
        float topH = (AppConfig.textSize + tinySize * 2) * AppConfig.getConfigFloat("TopHeightRatio", 1F);

        // 배경
        // colorPanel: [Top]Color
        if (AppConfig.getConfigColor("TopColor", 0) != 0) {
            addColorPanel(section._v, smallSize, 0, _w, smallSize * 3, 0xfff7f8f8);
        }

        // singleLineText: [Top]Title[제목]
        ViewUtils.addSingleLineText(section._v, title, _cx, (smallSize * 3 - AppConfig.textSize) / 2, largeTextSize, 0xff000000, 1);

        // 구분선
        // imageResource: [Top]Separator[그림자]
        String separator = AppConfig.getConfig("TopSeparatorColor");
        if (separator == null || "shadow".equals(separator)) {
            ViewUtils.addImageResource(section._v, R.drawable.separator, 0, topH, _w, _w * 19 / 1080f);
        }

        return lastBottom;
    }

    /**
     * Variant with a darker panel that is half a smallSize taller and white title text. For
     * right-to-left languages the text is anchored at _w - smallSize and is passed the other
     * alignment code; otherwise it sits at smallSize.
     */
    static int drawRightTitleBar(Section section, String title) {
        // setBackgroundColor: [Top]
        section._v.setBackgroundColor(0xffffffff);
        float topH = (AppConfig.textSize + tinySize * 2) * AppConfig.getConfigFloat("TopHeightRatio", 1F);

        // 배경
        // colorPanel: [Top]Color
        if (AppConfig.getConfigColor("TopColor", 0) != 0) {
            addColorPanel(section._v, 0, 0, _w, smallSize * 3 + smallSize / 2, 0xffb5b9bc);
        }

        // singleLineText: [Top]Title[제목]
        ViewUtils.addSingleLineText(section._v, title, isRtlLanguage()? _w - smallSize: smallSize,
                (smallSize * 3 - AppConfig.textSize) / 2, largeTextSize, 0xffffffff, isRtlLanguage()? 2: 0);

        // 구분선
        // imageResource: [Top]Separator[그림자]
        String separator = AppConfig.getConfig("TopSeparatorColor");
        if (separator == null || "shadow".equals(separator)) {
            ViewUtils.addImageResource(section._v, R.drawable.separator, 0, topH, _w, _w * 19 / 1080f);
        }

        return lastBottom;
    }

    /**
     * Centred title over a panel inset by 4 * smallSize on each side, hence the width of _w - 8 *
     * smallSize.
     */
    static int drawWideTitleBar(Section section, String title) {
        // setBackgroundColor: [Top]
        section._v.setBackgroundColor(0xffffffff);
        float topH = (AppConfig.textSize + tinySize * 2) * AppConfig.getConfigFloat("TopHeightRatio", 1F);

        // colorPanel: [Top]Color
        float y = smallSize * 3;
        if (AppConfig.getConfigColor("TopColor", 0) != 0) {
            addColorPanel(section._v, smallSize * 4, 0, _w - smallSize * 8, y, 0xfff7f8f8);
        }

        // singleLineText: [Top]Title[제목]
        ViewUtils.addSingleLineText(section._v, title, _cx, (y - AppConfig.textSize) / 2, largeTextSize, 0xff000000, 1);

        // imageResource: [Top]Separator[그림자]
        String separator = AppConfig.getConfig("TopSeparatorColor");
        if (separator == null || "shadow".equals(separator)) {
            ViewUtils.addImageResource(section._v, R.drawable.separator, 0, topH, _w, _w * 19 / 1080f);
        }

        return lastBottom;
    }

    /**
     * Title bar for titles that may be long. The panel is always drawn, not gated by TopColor, and
     * the title is set bold. It switches to a wrapping text view when the title's estimated width
     * does not fit.
     */
    static int drawLongTitleBar(Section section, String title) {
        // setBackgroundColor: [Top]
        section._v.setBackgroundColor(0xfff7f8f8);
        float topH = (AppConfig.textSize + tinySize * 2) * AppConfig.getConfigFloat("TopHeightRatio", 1F);

        // colorPanel: [Top]Color
        float y = smallSize * 3;
        addColorPanel(section._v, smallSize, 0, _w, y, 0xfff7f8f8);

        // singleLineText or textViewWithLineSpacing: [Top]Title[제목]
        TextView text;
        // Width is estimated as character count times captionSize. For example, 20 characters at
        // captionSize 30 give 600; against a limit of _w - 8 * smallSize = 760 (with _w 1080 and
        // smallSize 40) this stays single-line, while 30 characters (900) would wrap.
        if (title.length() * captionSize > (_w - smallSize * 8)) {
            text = ViewUtils.addTextViewWithLineSpacing(section._v, title, (isRtlLanguage()? _w - smallSize: smallSize), smallSize * 1.5f, captionSize * 2,
                    _w - smallSize * 8, 0xff000000, isRtlLanguage()? 2: 0);
        } else {
            text = ViewUtils.addSingleLineText(section._v, title, (isRtlLanguage()? _w - smallSize: smallSize),
                    y, captionSize * 2, 0xff000000, isRtlLanguage()? 2: 0);
        }
        text.setTypeface(null, Typeface.BOLD);

        // 구분선
        // imageResource: [Top]Separator[그림자]
        String separator = AppConfig.getConfig("TopSeparatorColor");
        if (separator == null || "shadow".equals(separator)) {
            ViewUtils.addImageResource(section._v, R.drawable.separator, 0, topH, _w, _w * 19 / 1080f);
        }

        return lastBottom;
    }

    /**
     * Secondary header that places its panel and title lower, at 4.5 * smallSize, on a light
     * background. The panel and title are drawn regardless of TopColor.
     */
    static int drawSubHeaderBar(Section section, String title) {
        // setBackgroundColor: [Top]
        section._v.setBackgroundColor(0xfff7f8f8);
        float topH = (AppConfig.textSize + tinySize * 2) * AppConfig.getConfigFloat("TopHeightRatio", 1F);

        // colorPanel: [Top]Color
        float y = smallSize * 4.5f;
        addColorPanel(section._v, 0, y, _w, smallSize * 8, 0xfff7f8f8);

        // singleLineText: [Top]Title[제목]
        ViewUtils.addSingleLineText(section._v, title, (isRtlLanguage()? _w - smallSize: smallSize),
                y, largeTextSize, 0xff000000, isRtlLanguage()? 2: 0);

        // 구분선
        // imageResource: [Top]Separator[그림자]
        String separator = AppConfig.getConfig("TopSeparatorColor");
        if (separator == null || "shadow".equals(separator)) {
            ViewUtils.addImageResource(section._v, R.drawable.separator, 0, topH, _w, _w * 19 / 1080f);
        }

        return lastBottom;
    }

    /**
     * Same layout as drawSubHeaderBar, but the title uses captionSize and is drawn at 40% opacity.
     */
    static int drawDimmedTitleBar(Section section, String title) {
        section._v.setBackgroundColor(0xfff7f8f8);
        float topH = (AppConfig.textSize + tinySize * 2) * AppConfig.getConfigFloat("TopHeightRatio", 1F);

        float y = smallSize * 4.5f;
        addColorPanel(section._v, 0, y, _w, smallSize * 8, 0xfff7f8f8);
        ViewUtils.addSingleLineText(section._v, title, (isRtlLanguage()? _w - smallSize: smallSize),
                y, captionSize, 0xff000000, isRtlLanguage()? 2: 0).setAlpha(0.4f);

        // 구분선
        // imageResource: [Top]Separator[그림자]
        String separator = AppConfig.getConfig("TopSeparatorColor");
        if (separator == null || "shadow".equals(separator)) {
            ViewUtils.addImageResource(section._v, R.drawable.separator, 0, topH, _w, _w * 19 / 1080f);
        }

        return lastBottom;
    }

    /**
     * Opens the system share chooser for a video. getUriForFile needs a FileProvider registered
     * under the given authority whose paths cover the file; otherwise it throws instead of
     * returning a URI.
     */
    static void shareVideoFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        Uri videoUri = FileProvider.getUriForFile(getActivityContext(), "org.fendarel.iroadx", file);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        getActivityContext().startActivity(Intent.createChooser(intent, AppConfig.localize("Share Dashcam Video")));
    }

    /**
     * Maps keys to image paths and anchor ratios, parsed from a '|'-separated table whose entries
     * have the form key:imageName:ratioX:ratioY.
     */
    static class ImageTable {
        static class ImageEntry {
            boolean valid;
            String key;
            String imageName;
            String imagePath;
            float ratioX;
            float ratioY;

            /**
             * Needs at least four ':'-separated fields, otherwise the entry stays with valid false
             * and null fields. For example, "home:a.png:0.5:0.2" yields key "home", imagePath
             * "images/a.png", ratioX 0.5 and ratioY 0.2.
             */
            ImageEntry(String str) {
                if (str == null)
                    return;
                String[] array = str.split(":");
                if (array.length > 3) {
                    key = array[0];
                    imageName = array[1];
                    imagePath = DeviceController.getImagePath(imageName);
                    ratioX = AppConfig.toFloat(array[2]);
                    ratioY = AppConfig.toFloat(array[3]);
                    valid = true;
                }
            }
        }

        boolean loaded;
        ImageEntry[] entries;

        /**
         * A null table leaves entries null and loaded false. Any other string yields at least one
         * entry, because split always returns one or more elements.
         */
        ImageTable(String table) {
            if (table == null)
                return;
            String[] array = table.split("\\|");
            entries = new ImageEntry[array.length];
            for (int index = 0; index < array.length; ++index) {
                entries[index] = new ImageEntry(array[index]);
            }
            loaded = true;
        }

        /**
         * Returns the first entry whose key matches. When the key is null or nothing matches, it
         * falls back to the first entry, even if that entry is not valid. Only a null entries
         * array yields null.
         */
        ImageEntry findEntry(String key) {
            if (entries == null)
                return null;
            else if (key != null) {
                for (ImageEntry entry : entries) {
                    if (entry != null) {
                        if (key.equals(entry.key))
                            return entry;
                    }
                }
            }
            return entries[0];
        }

        String getImagePath(String key) {
            ImageEntry entry = findEntry(key);
            if (entry == null)
                return null;
            return entry.imagePath;
        }

        /**
         * Defaults to 0.5 only when the table was built from null; otherwise it returns the
         * matched or fallback entry's ratio.
         */
        float getRatioX(String key) {
            ImageEntry entry = findEntry(key);
            if (entry == null)
                return 0.5f;
            return entry.ratioX;
        }

        float getRatioY(String key) {
            ImageEntry entry = findEntry(key);
            if (entry == null)
                return 0;
            return entry.ratioY;
        }

    }

    /**
     * Replaces responseLines with the CRLF-separated lines of the reply. For example, "a\r\nb\r\n"
     * gives ["a", "b"], since split drops the trailing empty piece. The first callback runs after
     * both success and failure, and on failure responseLines keeps its previous contents.
     */
    static void sendLineRequest(String url, Runnable... callbacks) {
        TransferManager.sendRequest(url, 20, response -> {
            responseLines = new ArrayList<>();

            Log.d("0511", response.toString());
            int lineCount = response.split("\r\n").length;
            for(int i = 0; i < lineCount; i++) {
                responseLines.add(response.split("\r\n")[i]);
            }

            if(callbacks.length > 0)
                if(callbacks[0] != null)
                    callbacks[0].run();
        }, error -> {
            if(callbacks.length > 0)
                if(callbacks[0] != null)
                    callbacks[0].run();
        });
    }

    /**
     * Sends a device command and runs the first callback on any reply or error. A reply of exactly
     * "Not recording\r\n" runs the second callback instead, so callers whose command can get that
     * reply need to pass two callbacks.
     */
    static void sendCommand(String url, Runnable... callbacks) {
        Log.d("http vlc", "httpBlow " + url);
        Log.d("http_msg-", url);
        TransferManager.sendRequest(url, 20, response -> {
            Log.d("http_msg-response", response);
            AppConfig.ignore("BLOWN", response);
            Log.d("http vlc", "response " + response);
            if(response.equals("Not recording\r\n")) {
                Log.d("http vlc", "reconnect!!!!!");
                callbacks[1].run();
            }
            else if(callbacks.length > 0)
                if (callbacks[0] != null)
                    callbacks[0].run();
        }, error -> {
            Log.d("http vlc", "response error");
            if(callbacks.length > 0)
                if(callbacks[0] != null)
                    callbacks[0].run();
        });
    }

    /**
     * Parses a comma-separated "name=count" reply into fileCounts. For example, "REC=3,EVT=1\r\n"
     * gives REC=3 and EVT=1 once the last entry loses its two trailing characters. Each entry must
     * hold an '=' and an integer, or parsing throws inside the response handler.
     */
    static void sendCounterRequest(String url, Runnable... callbacks) {
        TransferManager.sendRequest(url, 20, response -> {
            Log.d("0511", response.toString());
            fileCounts = new ArrayList<>();
            int entryCount = response.split(",").length;
            String entry;
            for(int i = 0; i < entryCount; i++) {
                entry = response.split(",")[i];
                if(i == entryCount - 1)
                    entry = entry.substring(0, entry.length() - 2);   // the last entry carries two trailing characters
                fileCounts.add(new NamedInt(entry.split("=")[0], Integer.parseInt(entry.split("=")[1])));
            }

            if(callbacks.length > 0)
                if(callbacks[0] != null)
                    callbacks[0].run();
        }, error -> {
            if(callbacks.length > 0)
                if(callbacks[0] != null)
                    callbacks[0].run();
        });
    }

    static void requestFactoryReset(Runnable... callbacks) {
        // Goes through buildSetUrl, so the request path is baseUrl + setCgiPath +
        // "getdeviceattr.cgi" with a single query parameter "&-setup=reset" appended after '?'.
        sendCommand(buildSetUrl("getdeviceattr.cgi", "&-setup=reset"), callbacks);
    }

    static void setFileAccess(boolean start, Runnable... callbacks) {
        // Builds baseUrl + "file_access_flag?start" or "...?done" and sends it through
        // sendCommand.
        sendCommand(start ? buildCgiUrl(baseUrl, "file_access_flag", "start")
                : buildCgiUrl(baseUrl, "file_access_flag", "done"), callbacks);
    }

    static void formatStorage(Runnable... callbacks) {
        // With a null path, buildCgiUrl appends only the query, giving baseUrl + setCgiPath +
        // "?format".
        sendCommand(buildSetUrl(null, "format"), callbacks);
    }

    static void stopRecording(Runnable... callbacks) {
        sendCommand(buildCgiUrl(baseUrl, "rec", "off"), callbacks);
    }

    static void startRecording(Runnable... callbacks) {
        sendCommand(buildCgiUrl(baseUrl, "rec", "on"), callbacks);
    }

    static void rebootDevice(Runnable... callbacks) {
        // The empty parameter still adds '?', so the URL ends in "bbox_reboot?".
        sendCommand(buildCgiUrl(baseUrl, "bbox_reboot", ""), callbacks);
    }

    static void restartRecordingForSetup(Runnable... callbacks) {
        sendCommand(buildCgiUrl(baseUrl, "rec", "on_change_setup"), callbacks);
    }

    // Turns a "len:..,cs:..,data:[...]" frame into INI text; INI text is returned as it is.
    static String normalizeConfigText(String text) {
        // A null input gives null, and the same holds for text that is neither INI nor a
        // well-formed frame.
        if (text == null)
            return null;
        // Only the first non-blank line is examined. If it contains a "[name]" header the text is
        // returned unchanged; any other first line stops the check and the frame parse begins.
        String[] lines = text.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.length() <= 0)
                continue;
            if (Pattern.compile("\\[(.+)]").matcher(line).find())
                return text;
            break;
        }

        String data = "";
        int packet_len = 0;
        // Each line is split at its first colon only, so the "data" value keeps its inner colons.
        // Lines without a colon are skipped.
        for (String str : lines) {
            String[] stra = str.split(":", 2);
            if (stra.length != 2) {
                continue;
            }

            switch (stra[0]) {
                case "cs":
                    AppConfig.toInt(stra[1].trim());
                    break;
                case "len":
                    packet_len = AppConfig.toInt(stra[1].trim());
                    break;
                case "data":
                    String value = stra[1].trim();
                    // Drops the first and last characters of the trimmed value, which are assumed
                    // to be the brackets. For example, "[a:1,b:2]" becomes "a:1,b:2".
                    data = value.substring(1, value.length() - 1);
                    for (byte b : data.getBytes()) {
                    }
                    break;
                default:
                    break;
            }
        }

        // The frame is accepted only when len is positive and equals the length of the inner data
        // string. For example, "len:7" with "data:[a:1,b:2]" matches (7 characters) and becomes
        // "[config]\na = 1\nb = 2\n"; items without a colon are left out.
        if (packet_len >= 1 && packet_len == data.length()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[config]\n");
            for (String str : data.split(",")) {
                String[] new_stra = str.split(":", 2);
                if (new_stra.length == 2) {
                    sb.append(new_stra[0]);
                    sb.append(" = ");
                    sb.append(new_stra[1]);
                    sb.append("\n");
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Parses INI text, or a frame that normalizeConfigText turns into INI, into a root whose
     * children are sections holding "key = value" nodes. It then calls serializeConfig, so
     * root.name ends up as canonical INI text instead of the raw input.
     */
    static TreeNode parseConfigTree(String config) {
        String text = normalizeConfigText(config);

        TreeNode root = new TreeNode(text);
        if (text != null) {
            String[] lines = text.split("\n");
            for (int index = 0; index < lines.length; ++index) {
                Matcher matcher = Pattern.compile("\\[(.+)]").matcher(lines[index]);
                if (matcher.find()) {
                    TreeNode section = new TreeNode(matcher.group(1));
                    root.children.add(section);
                    Set<String> keys = new HashSet<>();
                    // Consumes the lines after a header until the next header. Stepping index back
                    // one there lets the outer loop's ++index land on that header again, so no
                    // section is skipped.
                    while((++index) < lines.length) {
                        if (Pattern.compile("\\[(.+)]").matcher(lines[index]).find()) {
                            --index;
                            break;
                        }
                        String[] array = lines[index].trim().split("=", 2);
                        if (array.length > 1 && array[0].length() > 0) {
                            // keys keeps the untrimmed key from the trimmed line, so only the
                            // first occurrence of a repeated key is kept. For example, "a=1"
                            // followed by "a=2" keeps "a = 1". Lines without '=' or with an empty
                            // key are ignored.
                            if (keys.add(array[0])) {
                                section.children.add(new TreeNode(array[0].trim() + " = " + array[1].trim()));
                            }
                        }
                    }
                }
            }
        }

        serializeConfig(root);
        return root;
    }

    /**
     * Rebuilds tree.name from the sections in order. It also rewrites each node's name in place to
     * the trimmed "key = value" form. Nodes without '=' stay in the tree but are left out of the
     * text.
     */
    static void serializeConfig(TreeNode tree) {
        StringBuilder builder = new StringBuilder();

        for (TreeNode section : tree.children) {
            String[] array;
            builder.append("[").append(section.name).append("]\n");
            for (TreeNode node : section.children) {
                array = node.name.trim().split("=", 2);
                if (array.length > 1) {
                    builder.append(node.name = array[0].trim() + " = " + array[1].trim());
                    builder.append("\n");
                }
            }
        }

        tree.name = builder.toString();
    }

    /**
     * configText is the last text given to loadConfig. currentConfig is the editable settings tree
     * and statusConfig the latest status reply; getConfigValue gives statusConfig priority.
     */
    static String configText;
    static TreeNode currentConfig;
    static TreeNode statusConfig;
    static Timer pollTimer;
    static boolean pollingEnabled;
    static boolean langKnown;

    /**
     * Compares case-insensitively whether the current SSID begins with the configured SSIDPrefix.
     * No SSID counts as not connected.
     */
    static boolean isConnectedToDevice() {
        String ssid = AppConfig.getCurrentSsid();
        return (ssid != null && ssid.toLowerCase().startsWith(
                AppConfig.getConfig("SSIDPrefix").toLowerCase()));
    }

    static boolean isConfigLoaded() {
        return (currentConfig != null);
    }

    /**
     * Ticks every second on the Timer's own thread. UI work is therefore posted with
     * runOnUiThread, and the tick does nothing unless polling is enabled, a config is loaded and
     * the SSID no longer matches.
     */
    static void startPollTimer() {
        if (pollTimer != null)
            return;
        pollTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (pollingEnabled) {
                    if (isConfigLoaded() && !isConnectedToDevice()) {
                        Section section = Section.getCurrentSection();
                        Runnable runnable;
                        // Chooses the current screen by its exact class name, so subclasses or
                        // renamed classes fall through to the home-screen branch below.
                        if (section.getClass().getName().equals("org.fendarel.iroadx.Sec2Archive")) runnable = () -> ((Sec2Archive) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec2ArchiveMem")) runnable = () -> ((Sec2ArchiveMem) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec2More")) runnable = () -> ((Sec2More) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec2Trimmer")) runnable = () -> ((Sec2Trimmer) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec3Settings")) runnable = () -> ((Sec3Settings) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec3SettingsSub")) runnable = () -> ((Sec3SettingsSub) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec3SettingsDevices")) runnable = () -> ((Sec3SettingsDevices) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec3SettingsTime")) runnable = () -> ((Sec3SettingsTime) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec3SettingsInfo")) runnable = () -> ((Sec3SettingsInfo) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec3SettingsList")) runnable = () -> ((Sec3SettingsList) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec3SettingsName")) runnable = () -> ((Sec3SettingsName) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec5UpAndDown")) runnable = () -> ((Sec5UpAndDown) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec5WifiPassword")) runnable = () -> ((Sec5WifiPassword) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec5WifiPopup")) runnable = () -> ((Sec5WifiPopup) section).disconnectAlert();
                        else if (section.getClass().getName().equals("org.fendarel.iroadx.Sec6Menu")) runnable = () -> ((Sec6Menu) section).disconnectAlert();
                        else {
                            // In this branch the timer keeps running, so the home disconnect is
                            // posted again on each tick while the condition lasts.
                            disconnectHomeSection();
                            return;
                        }
                        runOnUiThread(runnable);
                        // After a screen alert has been posted, the timer stops, and further
                        // checks need a new startPollTimer call.
                        stopPollTimer();
                    }
                }
            }
        };
        pollTimer.schedule(task, 0, 1000); // 1초 마다
    }

    /**
     * Cancels and clears the timer so startPollTimer can create a fresh one later.
     */
    static void stopPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    static void disconnectHomeSection() {
        // Does nothing when no home section exists; otherwise the disconnect runs on the UI
        // thread.
        Sec1Home section = (Sec1Home)Section.getSectionByClass(Sec1Home.class);
        if(section != null)
            runOnUiThread(() -> section.disconnect(true));
    }

    static void noOp() {
    }

    /**
     * Forgets the loaded config and status and disables the poll check. isConfigLoaded then
     * reports false until loadConfig runs again.
     */
    static void clearSession() {
        currentConfig = null;
        statusConfig = null;
        configText = null;
        pollingEnabled = false;
    }

    /**
     * Adopts a parsed tree as the current config and keeps its text for reloadConfig. Any pending
     * clock edit is dropped. The text is written to the per-SSID setup file only while still on
     * the device's network.
     */
    static void loadConfig(TreeNode config) {
        pendingTime = null;
        timeDirty = false;
        currentConfig = config;
        configText = config.name;

        if (isConnectedToDevice())
            AppConfig.writeFile(getSetupFile(), currentConfig.name);
    }

    /**
     * Reparses configText, so edits made to currentConfig through setConfigValue since the last
     * loadConfig are discarded.
     */
    static void reloadConfig() {
        pendingTime = null;
        timeDirty = false;
        String text = configText;
        if (text != null)
            currentConfig = parseConfigTree(text);
    }

    static void clearSavedTime() {
        // Once the picked time has been sent, nothing is pending any more.
        pendingTime = null;
        timeDirty = false;
    }

    /**
     * Writes a clock update into the TIME section only when the time is marked dirty or a picked
     * time exists. It uses the picked time if there is one, else the phone's current time.
     * Calendar months start at 0, hence the + 1.
     */
    static void syncDeviceTime() {
        if (timeDirty || (pendingTime != null)) {
            Calendar now = Calendar.getInstance();
            if (pendingTime != null)
                now.setTime(pendingTime);

            setConfigValue("TIME", "set", "1");
            setConfigValue("TIME", "localset", "1");
            setConfigValue("TIME", "localtime", "9");
            setConfigValue("TIME", "year", now.get(Calendar.YEAR));
            setConfigValue("TIME", "mon", now.get(Calendar.MONTH) + 1);
            setConfigValue("TIME", "day", now.get(Calendar.DAY_OF_MONTH));
            setConfigValue("TIME", "hour", now.get(Calendar.HOUR_OF_DAY));
            setConfigValue("TIME", "min", now.get(Calendar.MINUTE));
            setConfigValue("TIME", "sec", now.get(Calendar.SECOND));
        }
    }

    /**
     * Needs currentConfig to be non-null. It updates the first node in the named section whose
     * trimmed key matches, appends the key if missing, and creates the section if none matches. It
     * then reserializes so currentConfig.name reflects the edit.
     */
    static void setConfigValue(String sectionName, String key, Object value) {
        boolean changed = false;
        for (TreeNode section: currentConfig.children) {
            if (section.name.equals(sectionName)) {
                String[] stra;
                for (TreeNode node: section.children) {
                    stra = node.name.trim().split("=", 2);
                    if (stra[0].trim().equals(key)) {
                        node.name = key + " = " + value;
                        changed = true;
                        break;
                    }
                }

                if (!changed) {
                    section.children.add(new TreeNode(key + " = " + value));
                }
                // Set here even when a new node was appended, so the section-creation step below
                // is skipped once a section has been found.
                changed = true;
                break;
            }
        }

        if (!changed) {
            TreeNode parent = new TreeNode(sectionName);
            parent.children.add(new TreeNode(key + " = " + value));

            currentConfig.children.add(parent);
        }

        serializeConfig(currentConfig);
    }

    /**
     * Returns the status value when statusConfig has the key; otherwise the current config value,
     * or defValue when neither has it.
     */
    static String getConfigValue(String sectionName, String key, /*nullable*/String defValue) {
        String result = findConfigValue(statusConfig, sectionName, key, null);
        if (result == null) {
            result = findConfigValue(currentConfig, sectionName, key, defValue);
        }
        return result;
    }

    /**
     * Looks only in the first section with the given name and returns the trimmed text after the
     * first '=' of the first matching key. A null root or a missing section or key returns
     * defValue.
     */
    static String findConfigValue(TreeNode root, String sectionName, String key, String defValue) {
        if (root != null) {
            for (TreeNode section: root.children) {
                if (section.name.equals(sectionName)) {
                    for (TreeNode node: section.children) {
                        String[] stra = node.name.trim().split("=", 2);
                        if (stra[0].trim().equals(key)) {
                            defValue = stra[1].trim();
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return defValue;
    }

    static ArrayList<String> recentItems = new ArrayList<>();
    static ArrayList<String> pendingItems = new ArrayList<>();
    static List<String> responseLines = new ArrayList<>();

    static class NamedInt {
        String name;
        int value;
        NamedInt(String n, int v) { name = n; value = v; }
    }
    static List<NamedInt> fileCounts = new ArrayList<>();

    /**
     * Returns the live list itself, not a copy, so callers share and can modify it.
     */
    static ArrayList<String> getRecentItems() {
        return recentItems;
    }
    /**
     * Inserts the newest item at the front and trims from the end, keeping at most 100 items.
     */
    static void addRecentItem(String str) {
        recentItems.add(0, str);
        while(recentItems.size() > 100)
            recentItems.remove(recentItems.size() - 1);
    }

    static ArrayList scannedNetworks = new ArrayList();
    static ArrayList<WifiNetwork> getScannedNetworks() {
        return scannedNetworks;
    }
    static void setScannedNetworks(ArrayList items) {
        scannedNetworks = items;
    }

    /**
     * Pairs an RTSP URL with the channel position it was built for in applyStatusResponse.
     */
    static class RtspChannel {
        final int index;
        String url;

        RtspChannel(int n, String u) {
            index = n;
            url = u;
        }
    }

    static List<RtspChannel> rtspChannels = new ArrayList<>();
    /**
     * Tries the model-specific structure file first, for example
     * "txt/StructureDeviceSettings_IROAD_FX2.txt" when Model is FX2 or missing. If that cannot be
     * loaded, it falls back to the file without a model suffix.
     */
    static TreeNode loadDeviceSettings() {
        String deviceCode = "IROAD_" + getConfigValue("MODEL", "Model", "FX2");
        TreeNode result = AppConfig.loadTree("txt/StructureDeviceSettings#deviceCode#.txt".replaceAll("#deviceCode#", "_" + deviceCode));
        if (result != null)
            return result;
        return AppConfig.loadTree("txt/StructureDeviceSettings#deviceCode#.txt".replaceAll("#deviceCode#", ""));
    }

    static Date pendingTime;

    /**
     * Formats the picked time, or returns an empty string when nothing is pending.
     */
    static String formatPendingTime() {
        return (pendingTime != null)? new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss", Locale.getDefault()).format(pendingTime): "";
    }

    /**
     * Path is Devices/<current SSID>/setup.ini under the app's document folder, so each device
     * network keeps its own file.
     */
    static File getSetupFile() {
        return AppConfig.getDocumentFile("Devices", AppConfig.getCurrentSsid(), "setup.ini");
    }

    static boolean timeDirty;

    /**
     * Writes today's date with the given hour and minute and zero seconds into the "config"
     * section. syncDeviceTime writes the TIME section instead.
     */
    static void setDeviceTime(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        setConfigValue("config", "set", "1");
        setConfigValue("config", "year", now.get(Calendar.YEAR));
        setConfigValue("config", "mon", now.get(Calendar.MONTH) + 1);
        setConfigValue("config", "day", now.get(Calendar.DAY_OF_MONTH));
        setConfigValue("config", "hour", hour);
        setConfigValue("config", "min", minute);
        setConfigValue("config", "sec", 0);
    }

    static String getDeviceCode() {
        return resolveDeviceCode(null);
    }

    /**
     * DeviceCode config is '|'-separated "model:code" pairs. A model whose name matches exactly
     * returns its code. With no match, the first pair's code is used, or the whole first item when
     * it has no colon. For example, "FX2:A1|FX3:B2" gives "B2" for FX3 and "A1" for FX9.
     */
    static String resolveDeviceCode(/*nullable*/String deviceModel) {
        String config = AppConfig.getConfigString("DeviceCode", "");
        String defaultModel = AppConfig.getConfig("DefaultDeviceName");
        String[] stra = config.split("\\|");
        String[] candidates = stra;

        // Without an explicit model, the model is read from MODEL/Model, defaulting to
        // DefaultDeviceName.
        if (deviceModel == null)
            deviceModel = getConfigValue("MODEL", "Model", defaultModel);
        if (deviceModel != null) {
            for (String candidate: candidates) {
                stra = candidate.split(":");
                if (stra.length > 1) {
                    if (stra[0].equals(deviceModel))
                        return stra[1];
                }
            }
        }

        stra = candidates[0].split(":");
        return (stra.length > 1)? stra[1]: stra[0];
    }

    static String deviceType;
    static Date deviceClockBase = new Date();
    static Date localClockBase = new Date();

    /**
     * Linear search over the last counter reply, returning 0 for any name it does not contain.
     */
    static int getFileCount(String key) {
        int count = fileCounts.size();
        for(int i = 0; i < count; i++) {
            if(key.equals(fileCounts.get(i).name))
                return fileCounts.get(i).value;
        }
        return 0;
    }

    /**
     * Device time is the device clock captured at the last status reply plus the local time
     * elapsed since then. For example, a base of 12:00:00 captured at local 08:00:00 reads
     * 12:00:30 at local 08:00:30.
     */
    static Date getDeviceTime() {
        return new Date(deviceClockBase.getTime() + (new Date()).getTime() - localClockBase.getTime());
    }

    static String formatDeviceTime() {
        return new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss", Locale.getDefault()).format(getDeviceTime());
    }

    static String shownPhoneTime;

    static boolean isFirmwareUploadAccepted() {
        if (TransferManager.getTransferState() == TransferManager.TransferThread.State.SUCCEEDED) {
            String response = TransferManager.getResponseBody();
            if (response != null) {
                String[] stra = response.split("=", 2);
                // After a successful transfer, the upload counts as accepted unless the body is
                // exactly "fw_upload=0", compared without trimming. A null body counts as accepted.
                return (stra.length != 2) || !stra[0].equals("fw_upload") || !stra[1].equals("0");
            }
            else
                return true;
        }
        return false;
    }

    /**
     * Resolves a file under Updates/<language>/<model, or the device code when model is null>/
     * followed by the given path parts.
     */
    static File getUpdateFile(/*nullable*/String model, String ... names) {
        File root = AppConfig.getDocumentDir("Updates", AppConfig.language,
                (model != null)? model: getDeviceCode());
        return AppConfig.resolveFile(root, names);
    }

    static File findUpdateFile(/*nullable*/String model, String name, boolean verify) {
        String text = AppConfig.readText(getUpdateFile(model, "update.ini"));
        File file = null;
        if (text == null)
            return null;
        TreeNode info = parseConfigTree(text);
        String url = findConfigValue(info, name, "Url", null);
        String md5 = findConfigValue(info, name, "MD5", null);
        if (url != null && md5 != null) {
            File candidate = getUpdateFile(model, name, AppConfig.getFileName(url));
            if (candidate.exists() && (!verify || Objects.equals(AppConfig.md5(candidate), md5)))
                file = candidate;
        }
        return file;
    }

    /**
     * Replaces statusConfig first, so every later getConfigValue call here already sees the new
     * status. It then derives the device type, firmware version, clock base, RTSP channel list and
     * CGI paths.
     */
    static void applyStatusResponse(String response) {
        statusConfig = parseConfigTree(response);
        String time = findConfigValue(statusConfig, "STATUS", "DeviceTime", null);
        // A missing LangGroup defaults to "Z", which, like any unknown letter, maps to typeA. Only
        // "Z" also marks the language as unknown.
        deviceType = findConfigValue(statusConfig, "MODEL", "LangGroup", "Z");
        langKnown = true;

        if(deviceType.equals("Z")) {
            langKnown = false;
            deviceType = "typeA";
        }
        else if(deviceType.equals("B"))
            deviceType = "typeB";
        else if(deviceType.equals("C"))
            deviceType = "typeC";
        else if(deviceType.equals("D"))
            deviceType = "typeD";
        else if(deviceType.equals("E"))
            deviceType = "typeE";
        else
            deviceType = "typeA";

        AppConfig.putPrefString("last_type", deviceType);
        AppConfig.putPrefString("fw_version", findConfigValue(statusConfig, "VERSION", "Version", "1.0.0"));

        // Without a DeviceTime entry the previous clock bases remain and getDeviceTime keeps
        // extrapolating from them.
        if (time != null) {
            deviceClockBase = AppConfig.parseDate(time);
            localClockBase = new Date();
        }

        rtspChannels = new ArrayList<>();

        String channelState;
        String channelId;
        String channelCode[] = {"F", "R", "B", "B2", "L", "U"};
        // Checks six channels in the order F, R, B, B2, L, U. State "1" with a URL adds that
        // channel at its loop position. State "2" with a URL replaces further scanning with two
        // fixed channels.
        for(int i = 0; i < 6; i++) {
            channelId = "Channel" + channelCode[i];
            channelState = getConfigValue("STATUS", channelId, "0");
            channelId = "RTSPChannel" + channelCode[i];
            String rtspUrl = getConfigValue("STATUS", channelId, null);

            if (channelState.equals("1") && (rtspUrl != null))
                rtspChannels.add(new RtspChannel(i, rtspUrl));
            if (channelState.equals("2") && (rtspUrl != null)) {
                rtspChannels.add(new RtspChannel(1, "rtsp://192.168.10.1:8554/ch1"));
                rtspChannels.add(new RtspChannel(2, "rtsp://192.168.10.1:8554/ch4"));
                break;
            }
        }
        // When no channel qualified, two default channels (positions 0 and 1) are added, so
        // rtspChannels is never empty after this call.
        if(rtspChannels.size() < 1) {
            rtspChannels.add(new RtspChannel(0, "rtsp://192.168.10.1:8554/ch0"));
            rtspChannels.add(new RtspChannel(1, "rtsp://192.168.10.1:8554/ch1"));
        }

        rtspRunning = getConfigValue("STATUS", "RTSP_RUN", "0").equals("1");

        // Leading separators are stripped so these paths join after baseUrl's trailing slash
        // without a doubled '/'.
        getCgiPath = AppConfig.stripLeadingSeparator(getConfigValue("STATUS", "GetCGIPath", "cgi-bin/hisnet/"));
        setCgiPath = AppConfig.stripLeadingSeparator(getConfigValue("STATUS", "SetCGIPath", "cgi-bin/hisnet/"));
        storagePath = AppConfig.stripLeadingSeparator(getConfigValue("STATUS", "StoragePath", "sd/"));
    }

    static String rtspBaseUrl = "";
    static String baseAddress = "";
    static String baseUrl = "";
    static String getCgiPath = "cgi-bin/hisnet/";
    static String setCgiPath = "cgi-bin/hisnet/";
    static String storagePath = "sd/";
    static boolean rtspRunning;

    /**
     * For example, buildSetUrl("x.cgi", "a=1") gives baseUrl + setCgiPath + "x.cgi?a=1".
     */
    static String buildSetUrl(String path, String ... parameters) {
        return buildCgiUrl(baseUrl + setCgiPath, path, parameters);
    }

    static String buildStorageUrl(String path, String ... parameters) {
        return buildCgiUrl(baseUrl + storagePath, path, parameters);
    }

    /**
     * Builds the update-list query. r is the name of the first entry listFiles returns under
     * Devices, which is empty when there is none; listFiles guarantees no order. The phone model
     * is URI-encoded.
     */
    static String buildUpdateListUrl(/*nullable*/String deviceCode) {
        File root = AppConfig.getDocumentDir("Devices");
        String deviceFolder = "";
        File[] list = root.listFiles();
        if ((list != null) && (list.length > 0)) {
            deviceFolder = list[0].getName();
        }

        return buildCgiUrl(AppConfig.getConfigString("UpdateListUrl", "http://telemetry.example/"), "",
                "l=" + AppConfig.language,
                "d=" + ((deviceCode != null)? deviceCode: getDeviceCode()),
                "m=" + Uri.encode(Build.MODEL),
                "s=" + Build.VERSION.SDK_INT,
                "r=" + deviceFolder,
                "v=" + AppConfig.getAppVersionCode());
    }

    /**
     * Same query as buildUpdateListUrl, but the l parameter carries the given language instead of
     * the app language.
     */
    static String buildUpdateListUrlWithLang(/*nullable*/String deviceCode, String language) {
        File root = AppConfig.getDocumentDir("Devices");
        String deviceFolder = "";
        File[] list = root.listFiles();
        if ((list != null) && (list.length > 0)) {
            deviceFolder = list[0].getName();
        }

        return buildCgiUrl(AppConfig.getConfigString("UpdateListUrl", "http://telemetry.example/"), "",
                "l=" + language,
                "d=" + ((deviceCode != null)? deviceCode: getDeviceCode()),
                "m=" + Uri.encode(Build.MODEL),
                "s=" + Build.VERSION.SDK_INT,
                "r=" + deviceFolder,
                "v=" + AppConfig.getAppVersionCode());
    }

    /**
     * Appends the path after a separator only when the path is non-empty, adding the separator
     * only if urlBase lacks a trailing one. The first parameter then follows '?' and the rest
     * follow '&'. For example, base "h/", path "rec" and parameter "on" give "h/rec?on", and a
     * path with no parameters gives no '?'.
     */
    static String buildCgiUrl(String urlBase, String path, String ... parameters) {
        StringBuilder builder = new StringBuilder();
        builder.append(urlBase);
        if ((path != null) && (path.length() > 0)) {
            if (!urlBase.endsWith(File.separator))
                builder.append(File.separator);
            builder.append(AppConfig.stripLeadingSeparator(path));
        }

        boolean added = false;
        for (String string: parameters) {
            builder.append(added? "&": "?");
            builder.append(string);
            added = true;
        }

        AppConfig.ignore(builder);
        return builder.toString();
    }

    /**
     * Tries a three-part version first, then a two-part one, and each needs a non-digit character
     * on both sides. For example, "FW_1.2.3_" gives "1.2.3", while a bare "1.2.3" at the string's
     * edges matches neither pattern and gives null.
     */
    static String extractVersion(String text) {
        Matcher matcher = Pattern.compile("\\D(\\d+\\.\\d+\\.\\d+)\\D").matcher(text);
        if (matcher.find())
            return matcher.group(1);
        matcher = Pattern.compile("\\D(\\d+\\.\\d+)\\D").matcher(text);
        if (matcher.find())
            return matcher.group(1);
        getDeviceCode();
        return null;
    }

    /**
     * Flattens the INI text in config.name into "key=value" items joined by commas, skipping
     * FORMAT and lines without '='. It wraps them as "len:<chars>,cs:<sum of bytes &
     * 255>,data:[...]".
     */
    static String buildConfigFrame(TreeNode config) {
        String[] lines = config.name.split("\n");
        StringBuilder builder = new StringBuilder();
        boolean added = false;

        for (String str : lines) {
            String[] stra = str.split("=", 2);
            if (stra.length != 2)
                continue;

            if (!stra[0].trim().equals("FORMAT")) {
                if (added)
                    builder.append(",");
                else
                    added = true;
                builder.append(stra[0].trim());
                builder.append("=");
                builder.append(stra[1].trim());
            }
        }

        String text = builder.toString();

        // For example, "a=1,b=2" has byte values 97+61+49+44+98+61+50 = 460, and 460 & 255 = 204,
        // giving "len:7,cs:204,data:[a=1,b=2]".
        int sum = 0;
        for (byte b : text.getBytes()) {
            sum += b;
        }

        builder.setLength(0);
        builder.append("len:").append(text.length()).append(",")
                .append("cs:").append(sum & 255).append(",").append("data:[").append(text).append("]");
        text = builder.toString();
        return text;
    }

    /**
     * Loads localized text and replaces each #name# token with its value. quoteReplacement keeps
     * '$' and '\' in values literal. Returns null when the text cannot be loaded.
     */
    static String resolveStringTokens(/*nullable*/String filePath, /*nullable*/String root) {
        // Converts the pixel text size back to scaled units by dividing by scaledDensity. English
        // uses the medium size.
        String fontSize = Integer.toString((int)((AppConfig.language.equals("en")?
                AppConfig.mediumTextSize: AppConfig.textSize) / AppConfig.scaledDensity));
        // The SSID shown is the display prefix (or SSIDPrefix), an underscore and SSIDMacLength
        // 'X' characters. For example, prefix "CAM" with the default length 4 gives "CAM_XXXX".
        String ssid = AppConfig.getConfigString("SSIDPrefixToShow", AppConfig.getConfig("SSIDPrefix")) + "_" +
                "X".repeat(AppConfig.getConfigInt("SSIDMacLength", 4));
        String wifiPassphrase = getWifiPassphrase();
        String appName = AppConfig.localize(DeviceController.appName);
        String[][] tokens = {
                {"fontSize",            fontSize},
                {"ssid",                ssid},
                {"wifiPassphrase",      wifiPassphrase},
                {"appName",             appName},
                {"root",                (root != null)? root: ""},
        };

        String str = AppConfig.loadLocalizedText(filePath);
        if (str != null) {
            for (String[] token: tokens) {
                str = str.replaceAll("#" + token[0] + "#", Matcher.quoteReplacement(token[1]));
            }
        }
        return str;
    }

    /**
     * Returns the configured WiFiPassphrase with its characters in reverse order.
     */
    static String getWifiPassphrase() {
        return new StringBuilder(AppConfig.getConfig("WiFiPassphrase")).reverse().toString();
    }

    /**
     * Prefixes "images/" to a name and keeps null as null, which ImageEntry relies on for missing
     * names.
     */
    static String getImagePath(String name) {
        return (name == null)? null: "images/" + name;
    }

    static final String logoImage = getImagePath("_logo.png");
    static final String homeLogoImage = getImagePath("home_logo_3x.png");
    static final String introImage = getImagePath("_intro.png");
    static final String arrowImage = getImagePath("_arrow.png");
    static final String arrowHeImage = getImagePath("_arrow_he.png");
    static final String checkImage = getImagePath("_check.png");
    static final String checkOImage = getImagePath("_check_o.png");
    static final String channelImage = getImagePath("_channel.png");
    static final String switchOnImage = getImagePath("_switch_on.png");
    static final String switchOffImage = getImagePath("_switch_off.png");
    static final String buttonUpImage = getImagePath("_button_up.png");
    static final String buttonDownImage = getImagePath("_button_down.png");
    static final String guideOnImage = getImagePath("_guide_on.png");
    static final String guideOffImage = getImagePath("_guide_off.png");
    static final String channelSwitchImage = getImagePath("_channel_switch.png");

    static final String mainCircleImage = getImagePath("_main_circle.png");
    static final String mainCircleOImage = getImagePath("_main_circle_o.png");
    static final String mainArchiveImage = getImagePath("_main_archive.png");
    static final String mainSupportImage = getImagePath("_main_support.png");
    static final String mainPreferencesImage = getImagePath("_main_preferences.png");
    static final String mainInformationImage = getImagePath("_main_information.png");
    static final String menuListImage = getImagePath("menu_list_b_3x.png");
    static final String menuListCopyImage = getImagePath("menu_list_b_3x.png");
    static final String liveIconImage = getImagePath("ico_main_live.png");
    static final String listIconImage = getImagePath("ico_main_list.png");
    static final String setupIconImage = getImagePath("ico_main_setup.png");
    static final String menuCloseImage = getImagePath("menu_close.png");
    static final String menuCloseWhiteImage = getImagePath("menu_close_w.png");
    static final String menuBackArrowImage = getImagePath("menu_back_arrow_b.png");

    static String protocolCode = null;

    /**
     * Default palette, overwritten by applyUiConfig. The gray steps run from darkest to lightest,
     * and dark mode reverses them.
     */
    static int uiTextColor = 0xfff78908;
    static int uiBackgroundColor = 0xfff8f8f8;
    static int darkestColor = 0xff111111;
    static int darkColor = 0xff333333;
    static int midDarkColor = 0xff555555;
    static int midColor = 0xff777777;
    static int midLightColor = 0xffaaaaaa;
    static int lightColor = 0xfff4f4f4;
    static int accentColor = 0xffd0d0d0;

    /**
     * Loads theme colors and sheet styling from config and sets the device address that every URL
     * builder uses. baseUrl is empty until this runs.
     */
    static void applyUiConfig() {
        uiTextColor = AppConfig.getConfigColor("UITextColor", uiTextColor);
        uiBackgroundColor = AppConfig.getConfigColor("UIBackgroundColor", uiBackgroundColor);

        // Dark mode inverts the gray scale and copies the configured UI colors into SheetTheme.
        // Without it, SheetTheme keeps its own colors apart from the rounding and ratio settings
        // below.
        boolean dark = AppConfig.getConfigBoolean("UIDark", false);
        if (dark) {
            darkestColor = 0xffffffff;
            darkColor = 0xffdddddd;
            midDarkColor = 0xffbbbbbb;
            midColor = 0xff999999;
            midLightColor = 0xff666666;
            lightColor = 0xff272a2d;
            accentColor = 0xff181818;

            SheetTheme.dark = true;
            SheetTheme.textColor = uiTextColor;
            SheetTheme.titleColor = uiTextColor;
            SheetTheme.scrimColor = 0xcc000000;
            SheetTheme.backgroundColor = uiBackgroundColor;
            SheetTheme.separatorColor = AppConfig.getConfigColor("UISeparatorColor",
                    SheetTheme.separatorColor);
            SheetTheme.okButtonColor = AppConfig.getConfigColor("UIButtonOKBackgroundColor",
                    SheetTheme.okButtonColor);
            SheetTheme.cancelButtonColor = AppConfig.getConfigColor("UIButtonCancelBackgroundColor",
                    SheetTheme.cancelButtonColor);
        }

        SheetTheme.rounded = AppConfig.getConfigBoolean("UIRounded", true);
        SheetTheme.heightRatio = AppConfig.getConfigFloat("UIHeightRatio", 1f);
        // Square corners shorten the sheet dividers to 0.9 of the width.
        if (!SheetTheme.rounded)
            SheetTheme.dividerWidthRatio = 0.9f;

        protocolCode = AppConfig.getConfig("ProtocolCode");
        baseAddress = AppConfig.getConfigString("BaseAddress", "192.168.17.1");
        // With the default address, baseUrl ends in '/', which buildCgiUrl checks before adding a
        // separator.
        baseUrl = "http://" + baseAddress + "/";
        rtspBaseUrl = "rtsp://" + baseAddress + "/livestream/";
    }

    static int computeTopBarHeight(boolean withSeparator) {
        // Base bar height times TopHeightRatio. If withSeparator is set, it adds one density unit for a
        // colored separator or the shadow height, which is 19 px at a width of 1080.
        float height = (AppConfig.textSize + tinySize *2) * AppConfig.getConfigFloat("TopHeightRatio", 1F);
        if (withSeparator) {
            String sep = AppConfig.getConfig("TopSeparatorColor");
            if (sep != null && !"shadow".equals(sep))
                height += densityScale;
            else {
                height += _w * 19 / 1080f;
            }
        }
        // Truncated to int. For example, a base of 50 plus a shadow of 19 at _w 1080 gives 69; a
        // colored separator instead adds densityScale.
        return (int)height;
    }

    static int getTopBarHeight() {
        return computeTopBarHeight(true);
    }

    /**
     * Shared map from type and camera codes to localized labels. It is filled on first use by
     * VideoFileName and persists across instances.
     */
    static final Map<String, String> videoTypeLabels = new HashMap<>();

    static String[] getVideoInfo(String path) {
        return new VideoFileName(path).formatInfo();
    }

    static String[] getVideoInfoCompact(String path) {
        return new VideoFileName(path).formatInfoCompact();
    }

    // Parses recorded video file names such as "REC_20240101_123456F.mp4" or "2024_01_01_12_34_56_D_F.mp4".
    static class VideoFileName {
        static boolean labelsCached;
        static boolean longTime;
        static boolean infoReversed;
        String fileName;
        int channelCount;
        String extension;
        String typeCode;
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;
        String cameraCode;
        boolean valid;

        /**
         * Calendar months start at 0, hence month - 1. Calendar.set leaves milliseconds as they
         * were when the Calendar was created.
         */
        Date toDate() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day, hour, minute, second);
            return calendar.getTime();
        }

        /**
         * Returns {date, time, label}. An invalid name gives {fileName, "", ""}. For example, REC
         * on 2024-01-01 at 12:34:56 from camera F gives "2024. 01. 01.", "12 : 34" (or "12 : 34 :
         * 56" with ArchiveTimeLong) and "<REC label> [<F label>]".
         */
        String[] formatInfo() {
            if (!labelsCached) {
                // Labels load only while the shared map is empty. VideoPrefixes entries are put
                // after the built-in ones, so a configured code replaces a built-in label with the
                // same code.
                if (videoTypeLabels.size() == 0) {
                    String[] entries = "REC:DRIVING|HLP:HYPER-LAPSE|MOT:MOTION DETECTION|LAP:Time-Lapse|EVT:DRIVING IMPACT|DHL:HYPER-LAPSE|IMP:PARKING EVENT|MAN:MANUAL RECORDING|MDR:DRIVING|EDR:\uc8fc\ud589 \ucda9\uaca9|F:\uc804\ubc29|L:\uc88c\uce21|R:\uc6b0\uce21|B:\ud6c4\ubc29|U:\uc2e4\ub0b4"
                            .split("\\|");
                    for (String entry : entries) {
                        String[] pair = entry.split(":");
                        if (pair.length > 1) {
                            videoTypeLabels.put(pair[0], AppConfig.localize(pair[1]));
                        }
                    }
                    String prefixes = AppConfig.getConfig("VideoPrefixes");
                    if (prefixes != null) {
                        for (String entry : prefixes.split("\\|")) {
                            String[] pair = entry.split(":");
                            if (pair.length > 1) {
                                videoTypeLabels.put(pair[0], AppConfig.localize(pair[1]));
                            }
                        }
                    }
                }
                // labelsCached stays false in this class, so these two flags are re-read from
                // config on every call.
                longTime = AppConfig.getConfigBoolean("ArchiveTimeLong", false);
                infoReversed = AppConfig.getConfigBoolean("ArchiveInfoReversed", false);
            }
            String[] info = {fileName, "", ""};
            if (!valid) {
                return info;
            }
            info[0] = String.format("%04d. %02d. %02d.", year, month, day);
            info[1] = longTime ? String.format("%02d : %02d : %02d", hour, minute, second)
                    : String.format("%02d : %02d", hour, minute);
            // An unknown type code leaves the label empty. A camera code is present only in the
            // first name format, and ArchiveInfoReversed puts the camera label before the type
            // label.
            String label = videoTypeLabels.get(typeCode);
            if (label != null) {
                if (cameraCode == null) {
                    info[2] = label;
                } else {
                    String cameraLabel = videoTypeLabels.get(cameraCode);
                    if (infoReversed) {
                        info[2] = cameraLabel + " [" + label + "]";
                    } else {
                        info[2] = label + " [" + cameraLabel + "]";
                    }
                }
            }
            return info;
        }

        /**
         * Same labels and rules as formatInfo, but the first slot holds the full timestamp, as in
         * "2024/01/01 12:34:56", and the time has no spaces, as in "12:34".
         */
        String[] formatInfoCompact() {
            if (!labelsCached) {
                if (videoTypeLabels.size() == 0) {
                    String[] entries = "REC:DRIVING|HLP:HYPER-LAPSE|MOT:MOTION DETECTION|LAP:Time-Lapse|EVT:DRIVING IMPACT|DHL:HYPER-LAPSE|IMP:PARKING EVENT|MAN:MANUAL RECORDING|MDR:DRIVING|EDR:\uc8fc\ud589 \ucda9\uaca9|F:\uc804\ubc29|L:\uc88c\uce21|R:\uc6b0\uce21|B:\ud6c4\ubc29|U:\uc2e4\ub0b4"
                            .split("\\|");
                    for (String entry : entries) {
                        String[] pair = entry.split(":");
                        if (pair.length > 1) {
                            videoTypeLabels.put(pair[0], AppConfig.localize(pair[1]));
                        }
                    }
                    String prefixes = AppConfig.getConfig("VideoPrefixes");
                    if (prefixes != null) {
                        for (String entry : prefixes.split("\\|")) {
                            String[] pair = entry.split(":");
                            if (pair.length > 1) {
                                videoTypeLabels.put(pair[0], AppConfig.localize(pair[1]));
                            }
                        }
                    }
                }
                longTime = AppConfig.getConfigBoolean("ArchiveTimeLong", false);
                infoReversed = AppConfig.getConfigBoolean("ArchiveInfoReversed", false);
            }
            String[] info = {fileName, "", ""};
            if (!valid) {
                return info;
            }
            info[0] = String.format("%04d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
            info[1] = longTime ? String.format("%02d:%02d:%02d", hour, minute, second)
                    : String.format("%02d:%02d", hour, minute);
            String label = videoTypeLabels.get(typeCode);
            if (label != null) {
                if (cameraCode == null) {
                    info[2] = label;
                } else {
                    String cameraLabel = videoTypeLabels.get(cameraCode);
                    if (infoReversed) {
                        info[2] = cameraLabel + " [" + label + "]";
                    } else {
                        info[2] = label + " [" + cameraLabel + "]";
                    }
                }
            }
            return info;
        }

        /**
         * Accepts two layouts. Any parse exception leaves valid false. fileName is set only after
         * the name is found to contain exactly one '.', so names with none or several keep
         * fileName null.
         */
        VideoFileName(String path) {
            if (path == null) {
                return;
            }
            try {
                String name = AppConfig.getFileName(path);
                String[] parts = name.split("\\.");
                if (parts.length != 2) {
                    return;
                }
                String[] fields = parts[0].split("_");
                fileName = name;
                // First layout is TYPE[count]_YYYYMMDD_HHMMSS[camera]. For example,
                // "REC_20240101_123456F" gives type REC, 1 channel and camera F, while "REC2_..."
                // gives 2 channels.
                if (fields.length >= 3 && fields[0].length() >= 3 && fields[1].length() == 8 && fields[2].length() >= 6) {
                    channelCount = 1;
                    extension = parts[1];
                    typeCode = fields[0].substring(0, 3);
                    if (fields[0].length() > 3) {
                        channelCount = AppConfig.toInt(fields[0].substring(3));
                    }
                    year = AppConfig.toInt(fields[1].substring(0, 4));
                    month = AppConfig.toInt(fields[1].substring(4, 6));
                    day = AppConfig.toInt(fields[1].substring(6, 8));
                    hour = AppConfig.toInt(fields[2].substring(0, 2));
                    minute = AppConfig.toInt(fields[2].substring(2, 4));
                    second = AppConfig.toInt(fields[2].substring(4, 6));
                    if (fields[2].length() > 6) {
                        cameraCode = fields[2].substring(6, 7);
                    }
                } else {
                    // Second layout has eight fields, YYYY_MM_DD_hh_mm_ss_<S|D|T|Q>_<one-letter
                    // type>. For example, "2024_01_01_12_34_56_D_F" gives 2 channels and type "F".
                    // Any other channel letter leaves channelCount at 0.
                    if (fields.length != 8 || fields[0].length() != 4 || fields[7].length() != 1) {
                        return;
                    }
                    if (fields[6].equals("S")) {
                        channelCount = 1;
                    } else if (fields[6].equals("D")) {
                        channelCount = 2;
                    } else if (fields[6].equals("T")) {
                        channelCount = 3;
                    } else if (fields[6].equals("Q")) {
                        channelCount = 4;
                    }
                    extension = parts[1];
                    typeCode = fields[7];
                    year = AppConfig.toInt(fields[0]);
                    month = AppConfig.toInt(fields[1]);
                    day = AppConfig.toInt(fields[2]);
                    hour = AppConfig.toInt(fields[3]);
                    minute = AppConfig.toInt(fields[4]);
                    second = AppConfig.toInt(fields[5]);
                }
                // Reached only after all fields parse, which is what makes formatInfo show a date
                // instead of the raw name.
                valid = true;
            } catch (Exception e) {
            }
        }
    }
}
