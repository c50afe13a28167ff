/*
 * Stand-in for the cam maker's servers that the app reaches over the internet, both on 127.0.0.1:
 * - the firmware FTP server (Config.txt's FirmwareFtpHost/Port/Id/Password): Apache FtpServer over the
 *   folder root, where the stand-in lays out firmware/<model>/<A|B>/<file>.rom, one read-only user;
 * - the update server (Config.txt's UpdateListUrl): HTTP, where a GET of "/" (any query) answers the
 *   update list, update.ini text with one [name] section per file under root/updates/<name>/, holding
 *   its Url and its MD5 computed from the file, and a GET of updates/<name>/<file> serves that file.
 * Every HTTP request is logged for the tests to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MakerServers {
    public final File root;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    FtpServer ftp;
    HttpServer http;
    int httpPort;

    public MakerServers(File root) {
        this.root = root;
    }

    public MakerServers startFtp(int port, String user, String password) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(root.getAbsolutePath());
        factory.getUserManager().save(account);
        ftp = factory.createServer();
        ftp.start();
        return this;
    }

    public MakerServers startHttp(int port) throws IOException {
        httpPort = port;
        http = DashCam.serve(port, this::handle);
        return this;
    }

    public void stop() {
        if (ftp != null) ftp.stop();
        if (http != null) http.stop(0);
    }

    /** Lays out a firmware file as the maker's FTP server holds it. */
    public File putFirmware(String model, String type, String name, byte[] data) throws IOException {
        return put(new File(root, "firmware/" + model + "/" + type + "/" + name), data);
    }

    /** Lays out a file that the update list names under the section name. */
    public File putUpdate(String section, String name, byte[] data) throws IOException {
        return put(new File(root, "updates/" + section + "/" + name), data);
    }

    static File put(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        if (!path.isEmpty()) {
            DashCam.sendFile(ex, new File(root, path));
            return;
        }
        StringBuilder list = new StringBuilder();
        File[] sections = new File(root, "updates").listFiles(File::isDirectory);
        if (sections != null) {
            for (File section : sections) {
                File[] files = section.listFiles(File::isFile);
                if (files == null || files.length == 0) continue;
                list.append('[').append(section.getName()).append("]\r\n")
                        .append("Url = http://127.0.0.1:").append(httpPort).append("/updates/").append(section.getName()).append('/').append(files[0].getName()).append("\r\n")
                        .append("MD5 = ").append(md5(files[0])).append("\r\n");
            }
        }
        DashCam.send(ex, 200, list.toString());
    }

    public static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
