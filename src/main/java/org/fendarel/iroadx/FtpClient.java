package org.fendarel.iroadx;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class FtpClient {
    private final String tag = "Connect FTP";
    public FTPClient client = null;

    public FtpClient () {
        client = new FTPClient();
    }

    /**
     * Returns false if FTPReply.isPositiveCompletion rejects client.getReplyCode(), if login returns false, or on any exception, which
     * is printed rather than thrown.
     */
    public boolean connectAndLogin (String host, String id, String password, int port) {
        boolean result = false;
        try {
            client.connect(host, port);

            // FTP 서버에 연결했는지 확인
            if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
                result = client.login(id, password);
                client.enterLocalPassiveMode();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Any exception is printed and reported as false.
     */
    public boolean downloadFile (String remoteFile, String localFile) {
        boolean result = false;
        try {
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.setFileTransferMode(2);

            // 다운로드 하기
            try (FileOutputStream outstream = new FileOutputStream(localFile)) {
                result = client.retrieveFile(remoteFile, outstream);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null if the call throws.
     */
    public String currentDirectory () {
        String result = null;
        try {
            result = client.printWorkingDirectory();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps names whose entry passes isFile() and that contain ".rom" anywhere, so "x.rom.bak" matches
     * too. After an exception, it returns whatever was collected so far.
     */
    public ArrayList listRomFiles (String path) {
        ArrayList result = new ArrayList();
        try {
            for (FTPFile ftpFile : client.listFiles(path)) {
                String name = ftpFile.getName();
                if (ftpFile.isFile() && name.contains(".rom"))
                    result.add(name);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
