/*
 * Stand-in for the dash cam, a device that the app reaches over the cam's own Wi-Fi. This is not the
 * cam's firmware: it is a small HTTP server on 127.0.0.1 (Config.txt's BaseAddress points the app at it)
 * that answers the commands the app sends, from state it keeps between calls: the INI config that get_all
 * returns and set_all changes, a recording flag, the recordings in the folders of a local directory, the
 * Wi-Fi password and the last uploaded firmware. Every request is logged for the tests to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public class DashCam {
    public static final String CGI_PATH = "cgi-bin/hisnet/";
    public static final String STORAGE_PATH = "sd/";
    static final String DEFAULT_CONFIG = "[config]\nModel = FX2\nVersion = 1.06.1\nlocaltime = 58\nLanguage = 2\nParkEventRatio = 10\n"
            + "time_zone = 58\nNAME = \nCAR = \nauto_reboot_hour = 300\nF_Brightness = 1\nR_Brightness = 1\naudioOutVolume = 1\n"
            + "gSensorSens = 1\ngSensorSensPark = 1\nMotionSens = 1\nTimeLapse = 0\nParkmode = 1\npark_rec_imp_use = 1\n"
            + "cutoff_voltage = 0\ncutoff_winter = 0\npark_timer = 0\nspeed_unit = 0\nldwsspeed = 0\nfcwsspeed = 1\n"
            + "adas_volume = 1\nHyperLapse = 0\n[COMMON]\nPassword = qwertyuiop\nRecodeRatio = 1\n"
            + "[MODEL]\nModel = FX2\nLangGroup = A\n[VERSION]\nVersion = 1.06.1\n";

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Map<String, String>> config = new LinkedHashMap<>();
    public final File storage;
    public boolean recording;
    public boolean connected;
    public boolean fileAccess;
    /** A third camera (B) beside front and rear. */
    public boolean thirdCamera;
    public String rtspChannel;
    public String vodFile;
    public boolean vodPlaying;
    public int reboots;
    public String uploadedName;
    public byte[] uploaded;
    /** While false, every request fails with 503, as a cam that does not answer. */
    public volatile boolean answering = true;
    /** While true, each file transfer and upload (under sd/) waits unanswered, as a busy cam holds it; stop() lets them go. */
    public volatile boolean holding;
    /** When > 0, the next file transfer sends its full Content-Length but closes after this many bytes, as a Wi-Fi drop does. */
    public volatile long dropAfter;
    /** While false, a Range request gets the whole file with 200, as a server without range support answers. */
    public volatile boolean ranges = true;
    /** Each file transfer as "<Range header> <status>", e.g. "bytes=0- 200". */
    public final List<String> transfers = Collections.synchronizedList(new ArrayList<>());
    HttpServer server;

    public DashCam(File storage) {
        this.storage = storage;
        resetConfig();
    }

    public DashCam start(int port) throws IOException {
        server = serve(port, this::handle);
        return this;
    }

    /** An HTTP server on 127.0.0.1 that hands every request to the handler. */
    static HttpServer serve(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public void stop() {
        holding = false;
        if (server != null) server.stop(0);
    }

    public synchronized String get(String section, String key) {
        Map<String, String> s = config.get(section);
        return s == null ? null : s.get(key);
    }

    public boolean received(String request) {
        synchronized (requests) {
            return requests.contains(request);
        }
    }

    synchronized void resetConfig() {
        config.clear();
        String section = null;
        for (String line : DEFAULT_CONFIG.split("\n")) {
            if (line.startsWith("[")) config.put(section = line.substring(1, line.length() - 1), new LinkedHashMap<>());
            else config.get(section).put(line.substring(0, line.indexOf(" = ")), line.substring(line.indexOf(" = ") + 3));
        }
    }

    synchronized String configText() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> s : config.entrySet()) {
            b.append('[').append(s.getKey()).append("]\r\n");
            for (Map.Entry<String, String> e : s.getValue().entrySet())
                b.append(e.getKey()).append(" = ").append(e.getValue()).append("\r\n");
        }
        return b.toString();
    }

    /** Applies a frame "len:N,cs:S,data:[k=v,...]"; false when its length or checksum is wrong. */
    synchronized boolean applyFrame(String frame) {
        int open = frame.indexOf(",data:["), close = frame.lastIndexOf(']');
        if (!frame.startsWith("len:") || open < 0 || close < open) return false;
        String[] head = frame.substring(0, open).split(",cs:");
        String data = frame.substring(open + 7, close);
        int sum = 0;
        for (byte b : data.getBytes(StandardCharsets.UTF_8)) sum += b;
        if (Integer.parseInt(head[0].substring(4)) != data.length() || Integer.parseInt(head[1]) != (sum & 255)) return false;
        for (String pair : data.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            boolean found = false;
            for (Map<String, String> s : config.values())
                if (s.containsKey(key)) {
                    s.put(key, value);
                    found = true;
                }
            if (!found) config.get("config").put(key, value);
        }
        return true;
    }

    String status() {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        return "[STATUS]\r\nDeviceTime = " + date + "\r\nChannelF = 1\r\nRTSPChannelF = rtsp://127.0.0.1:8554/ch0\r\n"
                + "ChannelR = 1\r\nRTSPChannelR = rtsp://127.0.0.1:8554/ch1\r\n"
                + (thirdCamera ? "ChannelB = 1\r\nRTSPChannelB = rtsp://127.0.0.1:8554/ch4\r\n" : "") + "RTSP_RUN = " + (rtspChannel != null ? 1 : 0)
                + "\r\nSetCGIPath = " + CGI_PATH + "\r\nStoragePath = " + STORAGE_PATH + "\r\n[MODEL]\r\nModel = "
                + get("MODEL", "Model") + "\r\nLangGroup = " + get("MODEL", "LangGroup") + "\r\n[VERSION]\r\nVersion = "
                + get("VERSION", "Version") + "\r\n";
    }

    /** The recordings of one folder, newest (greatest name) first. */
    List<String> files(String folder) {
        String[] names = new File(storage, folder).list((dir, name) -> new File(dir, name).isFile());
        if (names == null) return new ArrayList<>();
        Arrays.sort(names, Collections.reverseOrder());
        return new ArrayList<>(Arrays.asList(names));
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        try {
            if (!answering) {
                send(ex, 503, "busy");
                return;
            }
            while (holding && path.startsWith(STORAGE_PATH)) LockSupport.parkNanos(20_000_000L);
            if (path.startsWith(STORAGE_PATH) && !path.equals(STORAGE_PATH)) {
                long drop = dropAfter;
                dropAfter = 0;
                sendFile(ex, new File(storage, path.substring(STORAGE_PATH.length())), drop > 0 ? drop : Long.MAX_VALUE, transfers, ranges);
                return;
            }
            String q = query == null ? "" : query;
            switch (path) {
                case "comm.cgi":
                    send(ex, 200, status());
                    return;
                case "get_all":
                    send(ex, 200, configText());
                    return;
                case "set_all":
                    send(ex, applyFrame(q.startsWith("setup=") ? q.substring(6) : q) ? 200 : 400, "OK\r\n");
                    return;
                case "connect":
                case "disconnect":
                    connected = path.equals("connect");
                    break;
                case "rec":
                    recording = !q.equals("off");
                    break;
                case "rtsp":
                    if (q.equals("off")) rtspChannel = null;
                    else if (!recording) {
                        send(ex, 200, "Not recording\r\n");
                        return;
                    } else rtspChannel = q;
                    break;
                case "file_access_flag":
                    fileAccess = q.equals("start");
                    break;
                case "bbox_reboot":
                    reboots++;
                    break;
                case "setup_reset":
                    String password = get("COMMON", "Password");
                    resetConfig();
                    synchronized (this) {
                        config.get("COMMON").put("Password", password);
                    }
                    break;
                case CGI_PATH + "getdeviceattr.cgi":
                    if (q.contains("-setup=reset")) resetConfig();
                    break;
                case CGI_PATH:
                    if (q.equals("format"))
                        for (File folder : storage.listFiles(File::isDirectory))
                            for (File f : folder.listFiles()) f.delete();
                    break;
                case "password":
                    if (!q.startsWith("pw=") || q.length() < 4) {
                        send(ex, 400, "ERROR\r\n");
                        return;
                    }
                    synchronized (this) {
                        config.get("COMMON").put("Password", q.substring(3));
                    }
                    break;
                case "filelist_count":
                    StringBuilder counts = new StringBuilder();
                    for (File folder : storage.listFiles(File::isDirectory))
                        counts.append(counts.length() > 0 ? "," : "").append(folder.getName()).append('=').append(files(folder.getName()).size());
                    send(ex, 200, counts + "\r\n");
                    return;
                case "filelist":
                    int cut = q.lastIndexOf('_');
                    List<String> names = files(q.substring(0, cut));
                    int page = Integer.parseInt(q.substring(cut + 1));
                    StringBuilder list = new StringBuilder();
                    for (String n : names.subList(Math.min(names.size(), (page - 1) * 100), Math.min(names.size(), page * 100)))
                        list.append(n).append("\r\n");
                    send(ex, 200, list.length() == 0 ? "no file\r\n" : list.toString());
                    return;
                case "length":
                    send(ex, 200, "len:" + frames(new File(storage, q.replace('=', '/'))) + "\r\n");
                    return;
                case "vodch0":
                case "vodch1":
                case "vodch2":
                    vodFile = q;
                    vodPlaying = true;
                    break;
                case "vodplay":
                case "vodpause":
                case "vodstop":
                    vodPlaying = path.equals("vodplay");
                    if (path.equals("vodstop")) vodFile = null;
                    break;
                case STORAGE_PATH: // where the app posts the firmware (buildStorageUrl(UploadUrlFirmware))
                    upload(ex);
                    send(ex, 200, uploaded == null ? "fw_upload=0" : "fw_upload=1");
                    return;
            }
            send(ex, 200, "OK\r\n");
        } catch (RuntimeException e) {
            send(ex, 500, e.toString());
        }
    }

    /** The number of video frames ffprobe counts in the first video stream, 0 when it can't. */
    static int frames(File file) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_packets",
                    "-show_entries", "stream=nb_read_packets", "-of", "csv=p=0", file.getPath()).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
            return p.waitFor() == 0 ? Integer.parseInt(out) : 0;
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return 0;
        }
    }

    void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        uploaded = null;
        if (type == null || !type.contains("boundary=")) return;
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.US_ASCII);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\""), start = text.indexOf("\r\n\r\n");
        if (name < 0 || start < 0) return;
        int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
        if (end < 0) return;
        uploadedName = text.substring(name + 10, text.indexOf('"', name + 10));
        uploaded = Arrays.copyOfRange(body, start + 4, end);
    }

    static void sendFile(HttpExchange ex, File file) throws IOException {
        sendFile(ex, file, Long.MAX_VALUE, new ArrayList<>(), true);
    }

    /** Sends file from the Range asked for (when ranges), logging "<Range> <status>" to log; closes after left bytes, short of the Content-Length when fewer. */
    static void sendFile(HttpExchange ex, File file, long left, List<String> log, boolean ranges) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "");
            return;
        }
        long length = file.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ranges && range != null && range.startsWith("bytes=")) from = Long.parseLong(range.substring(6, range.indexOf('-')));
        if (from > length) {
            send(ex, 416, "");
            return;
        }
        if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        log.add(range + " " + (from > 0 ? 206 : 200));
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) out.write(buffer, 0, n);
            out.flush();
        } catch (IOException e) {
            if (left > 0) throw e; // closing short of the Content-Length drops the connection, as meant
        }
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
