package org.fendarel.iroadx;

import U0.k_2;
import U0.o_2;
import U0.z_2;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class FtpClient {
    private final String tag = "Connect FTP";
    public k_2 client = null;

    public FtpClient () {
        client = new k_2();
    }

    /**
     * Returns false if z_2.a rejects client.z(), if u0 returns false, or on any exception, which
     * is printed rather than thrown.
     */
    public boolean connectAndLogin (String host, String id, String password, int port) {
        boolean result = false;
        try {
            client.e(host, port);

            // FTP 서버에 연결했는지 확인
            if (z_2.a(client.z())) {
                result = client.u0(id, password);
                client.b0();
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
            client.B0(2);
            client.A0(2);

            // 다운로드 하기
            FileOutputStream outstream = new FileOutputStream(localFile);
            result = client.z0(remoteFile, outstream);
            outstream.close();
            result = true;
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
            result = client.x0();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps names whose entry passes d() and that contain ".rom" anywhere, so "x.rom.bak" matches
     * too. After an exception, it returns whatever was collected so far.
     */
    public ArrayList listRomFiles (String path) {
        ArrayList result = new ArrayList();
        try {
            for (o_2 ftpFile : client.t0(path)) {
                String name = ftpFile.a();
                if (ftpFile.d() && name.contains(".rom"))
                    result.add(name);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
