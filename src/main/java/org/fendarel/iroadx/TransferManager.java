/*
 * Runs one file transfer at a time on a background thread, and sends short GET requests through a
 * shared Volley queue, with a once-a-second timer that periodically sends an alive request.
 * Starting an upload or download goes through restartTransfer, which has stopCurrent cancel the
 * running TransferThread and then start the new one from the UI thread, either once the old thread
 * has ended or after a one-second wait. The singleton instance holds the current transfer, the
 * thread being stopped and the pending follow-up. Callers poll progress, total, state and response
 * body from the current transfer, and get zero, NONE or null once it has been cleared.
 */
package org.fendarel.iroadx;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TransferManager {

    // Cancels the running transfer and gives its thread a second to wind down before running the follow-up
    static void stopCurrent(Runnable afterTerminate) {
        TransferThread transfer = getInstance().transfer;

        // While an earlier stop still waits for its thread, this follow-up takes the place of that
        // stop's: only the latest runs, after that thread, so no two transfer threads run at once.
        if ((getInstance().stopping != null) && getInstance().stopping.isAlive()) {
            getInstance().followUp = afterTerminate;
            return;
            }
        // Reached when no stop is pending or the stopped thread has already ended; dropping the
        // reference makes a later finishTransfer for that thread return early.
        getInstance().stopping = null;

        if (transfer != null) {
            // Cleared before the thread has ended, so the four getters report 0, 0, NONE and null
            // from here until the next transfer starts.
            getInstance().transfer = null;
            if (transfer.isAlive()) {
                // cancel only sets a flag that the copy loops check between buffers, so the thread
                // can stay blocked in a read or in waiting for the response code for a while.
                transfer.cancel();
                getInstance().stopping = transfer;
                getInstance().followUp = afterTerminate;
                ViewUtils.runOnUiThreadDelayed(()-> finishTransfer(transfer), 1000);
                return;
                }
            }

        // Posted even when nothing was running, so the follow-up, and with it startTransfer, runs
        // on the UI thread on every path.
        if (afterTerminate != null)
            ViewUtils.runOnUiThread(afterTerminate);
        }

    /**
     * Runs on the UI thread one second after the cancel, whether or not the thread has ended by
     * then.
     */
    private static void finishTransfer(TransferThread transfer) {
        // A later stop found this thread ended and ran its own follow-up at once, in place of this one's.
        if (getInstance().stopping != transfer)
            return;
        getInstance().stopping = null;
        // If the thread is still alive after the wait, FAILED is reported before the follow-up
        // runs; a download's partial file is deleted, an upload's source file is kept.
        if (transfer.isAlive()) {
            if (transfer.upload)
                transfer.markFailed();
            else
                transfer.cleanupFailedDownload();
            }

        Runnable afterTerminate = getInstance().followUp;
        if (afterTerminate != null)
            ViewUtils.runOnUiThread(afterTerminate);
        }

    /**
     * The timer ticks every second on its own thread. From 0 the counter reaches 31 after 31
     * ticks, so the request goes out on the 32nd tick, about 31 s after start and then every 32 s.
     * A second call does nothing while a timer exists.
     */
    static void startAlivePolling() {
        if (pollTimer != null) return;
        pollCount = 0;
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // setPollCount(-1) pauses the alive request without cancelling the timer; any
                // other value resumes counting from that value.
                if (pollCount == -1) return;
                Log.i("timer", "timer " + pollCount);
                if (pollCount > 30) {
                    pollCount = 0;
                    if (DeviceController.isConfigLoaded()) {
                        Log.i("timer", "timer send alive signal");
                        Log.d("http_msg-",
                            "nil   " + DeviceController.buildCgiUrl(DeviceController.baseUrl, "alive", "1"));

                        // Tag 10 makes each new alive request cancel any earlier one still queued,
                        // through cancelByTag in sendRequest; no listeners means the reply is
                        // ignored.
                        sendRequest(DeviceController.buildCgiUrl(DeviceController.baseUrl, "alive", "1"), 10, null, null);
                        }
                    }
                else
                    pollCount++;
                }
            }, 0, 1000);
        }

    /**
     * Cancels future ticks; pollCount keeps its value, but startAlivePolling resets it to 0.
     */
    static void stopAlivePolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
            }
        }

    /**
     * Lets callers delay the next alive request (0 restarts the full wait) or pause it with -1.
     */
    static void setPollCount(int count) {
        pollCount = count;
        }

    /**
     * Synchronized so that two threads calling it at once both get the same lazily created
     * instance.
     */
    static synchronized TransferManager getInstance() {
        if (instance == null)
            instance = new TransferManager();
        return instance;
        }

    static void startUpload(String url, String fullPath, TransferThread.OnFinish callback) {
        restartTransfer(url, fullPath, callback, true);
        }

    static void startDownload(String url, String fullPath, TransferThread.OnFinish callback) {
        restartTransfer(url, fullPath, callback, false);
        }

    /**
     * Cancels every queued request regardless of tag, because matchAll accepts all of them.
     */
    static void cancelAll() {
        getInstance().getRequestQueue().cancelAll(
            request -> matchAll(request)
            );
        }

    private static boolean matchAll(Request<?> request) { return true; }

    /**
     * Pending requests that carry the same tag are cancelled first, so per tag only the newest
     * request can still deliver a reply.
     */
    static StringRequest sendRequest(String url, Object tag, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Log.d("http_msg", url);
        cancelByTag(tag);
        StringRequest request = new StringRequest(
            Request.Method.GET, url, listener, errorListener
            );
        // 7500 ms timeout, zero retries and a backoff multiplier of 1: a silent device yields an
        // error after a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(7500, 0, 1f));
        request.setShouldCache(false);
        request.setTag(tag);
        getInstance().addRequest(request);
        return request;
        }

    /**
     * For a download this is the size of the file on disk, including bytes kept from earlier Range
     * attempts; for an upload it is the count of file bytes written so far.
     */
    static long getTransferredBytes() {
        TransferThread transfer = getInstance().transfer;
        return ((transfer == null) ? 0 : transfer.getProgress());
        }

    /**
     * For a download the total is the Content-Length of the first attempt, which is -1 when the
     * server sends none; for an upload it is the file size, without the multipart header and
     * footer.
     */
    static long getTotalBytes() {
        TransferThread transfer = getInstance().transfer;
        return ((transfer == null) ? 0 : transfer.getTotal());
        }

    static TransferThread.State getTransferState() {
        TransferThread transfer = getInstance().transfer;
        return ((transfer == null) ? TransferThread.State.NONE : transfer.state);
        }

    static String getResponseBody() {
        TransferThread transfer = getInstance().transfer;
        return ((transfer == null) ? null : transfer.responseBody);
        }

    /**
     * The new thread is created only inside the follow-up that stopCurrent runs, after the
     * previous thread has ended or its one-second wait has passed.
     */
    static void restartTransfer(String url, String fullPath, TransferThread.OnFinish callback, final boolean isUpload) {
        stopCurrent(() -> startTransfer(url, fullPath, callback, isUpload));
        }

    private static void startTransfer(String url, String fullPath, TransferThread.OnFinish callback, final boolean isUpload) {
        getInstance().transfer = new TransferThread(url, fullPath, callback, isUpload);
        getInstance().transfer.start();
        }

    static void cancelByTag(Object tag) {
        getInstance().getRequestQueue().cancelAll(tag);
        }

    /**
     * The transfer the getters report on; null before the first start and from the moment
     * stopCurrent takes it.
     */
    TransferThread transfer;
    // The thread that a stop waits for, and the follow-up to run once it has wound down
    TransferThread stopping;
    Runnable followUp;
    void addRequest(Request<?> request) {
        getRequestQueue().add(request);
        }

    /**
     * Built lazily from the application context rather than the activity's, on the first request
     * sent.
     */
    RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(ViewUtils.getActivityContext().getApplicationContext());
        return requestQueue;
        }

    static TransferManager instance;

    static Timer pollTimer;
    /**
     * Ticks since the last alive request, or -1 while paused.
     */
    static int pollCount;
    RequestQueue requestQueue;

    /**
     * run picks the upload or download path by the flag, and each path ends by setting SUCCEEDED
     * or FAILED and calling the callback.
     */
    static class TransferThread extends Thread {

        final boolean upload;
        final String fullPath;
        final OnFinish callback;
        final String url;

        /**
         * Counts uploaded bytes only; download progress is read from the file length instead.
         */
        long transferredBytes;
        long totalBytes;
        String responseBody;

        enum State {
            NONE,
            PENDING,
            CONNECTED,
            DOWNLOADING,
            UPLOADING,
            SUCCEEDED,
            FAILED
            }

        State state;
        File file;
        InputStream input;
        OutputStream output;
        /**
         * Set by cancel from another thread; checked after each buffer read and by the download
         * retry loop.
         */
        boolean cancelled;

        TransferThread(String url, String fullPath, OnFinish callback, boolean isUpload) {
            this.fullPath = fullPath;
            this.url = url;
            upload = isUpload;
            this.callback = callback;
            state = State.NONE;
            }

        /**
         * Wraps the file bytes in one form-data part named file. For a boundary B the footer is
         * CRLF, then --B--, then CRLF, which is len(B) + 8 bytes.
         */
        static class MultipartBody {
            final String dashes = "--";
            final String crlf = "\r\n";

            final File file;
            final byte[] headerBytes;
            final byte[] footerBytes;

            long getLength() {
                // Reads the file length at call time, so the declared size matches only if the
                // file does not change before it is copied.
                return ((headerBytes == null) || (file == null) || (footerBytes == null)) ? 0L : (headerBytes.length + file.length() + footerBytes.length);
                }

            MultipartBody(File file, String boundary) {

                StringBuilder sb = new StringBuilder();
                sb.append(dashes).append(boundary).append(crlf);
                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append('\"').append(crlf);
                sb.append("Content-Type: application/octet-stream").append(crlf);
                sb.append(crlf);
                headerBytes = sb.toString().getBytes();
                sb.setLength(0);
                footerBytes = sb.append(crlf).append(dashes).append(boundary).append(dashes).append(crlf).toString().getBytes();
                this.file = file;
                }
            }

        @Override
        public void run() {
            if (upload)
                runUpload();
            else
                runDownload();
            }

        void markFailed() {
            closeStreams();
            state = State.FAILED;
            notifyCallback();
            }

        /**
         * A missing file, any exception or a status other than 200 or 201 ends in markFailed; a
         * cancel stops the copy loop, but the footer write and the status read still follow.
         */
        private void runUpload() {
            try {

                state = State.PENDING;
                URL url = new URL(this.url);
                File file = this.file = new File(fullPath);
                if (!file.exists()) {
                    markFailed();
                    return;
                    }

                transferredBytes = 0;
                totalBytes = file.length();
                input = new FileInputStream(file);
                // with DummyFirmware the raw file is posted without the multipart envelope
                final boolean DUMMY_FIRMWARE = AppConfig.getConfigBoolean("DummyFirmware", false);

                final String boundary = "------------------------d57e4b98d42a76a3";

                MultipartBody multipartBody = new MultipartBody(file, boundary);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // The header and the streaming mode both use the same length: the raw file size
                // when DummyFirmware is set, else header plus file plus footer.
                connection.setRequestProperty("Content-Length", String.valueOf(DUMMY_FIRMWARE ? totalBytes : multipartBody.getLength()));
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setFixedLengthStreamingMode(DUMMY_FIRMWARE ? totalBytes : multipartBody.getLength());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Opening the output stream connects, which is why CONNECTED is set only
                // afterwards.
                output = connection.getOutputStream();

                state = State.CONNECTED;

                if (!DUMMY_FIRMWARE)
                    output.write(multipartBody.headerBytes);

                byte[] buffer = new byte[8192];
                int byteRead;
                state = State.UPLOADING;

                // Cancel takes effect at the next 8 KB buffer at the earliest.
                while (((byteRead = input.read(buffer)) != -1) && !cancelled) {
                    output.write(buffer, 0, byteRead);
                    transferredBytes += byteRead;
                    }

                if (!DUMMY_FIRMWARE)
                    output.write(multipartBody.footerBytes);

                // Closing the output ends the request body before the status is requested.
                closeStreams();
                int responseCode = connection.getResponseCode();
                if ((responseCode == 200) || (responseCode == 201)) {
                    // A single read keeps at most the first 256 bytes of the reply, decoded as
                    // UTF-8; an empty body leaves responseBody null.
                    byte[] bodyBuffer = new byte[256];
                    InputStream response = connection.getInputStream();
                    int nReadLength = response.read(bodyBuffer);
                    response.close();
                    if (nReadLength > 0) {
                        responseBody = new String(bodyBuffer, 0, nReadLength, StandardCharsets.UTF_8);
                        }

                    state = State.SUCCEEDED;
                    logHeaders(connection);
                    notifyCallback();
                    return;
                    }
                }
            catch (Exception e) {
                Log.i("test", e.toString());
                }
            markFailed();
            }

        void cancel() { cancelled = true; }

        interface OnFinish {
            void onFinished();
            }

        // resumes with Range requests until a response body arrives complete
        private void runDownload() {
            try {
                state = State.PENDING;

                URL url = new URL(this.url);
                File file = this.file = new File(fullPath);
                // Starts from an empty file so that the first Range asks from byte 0.
                file.delete();

                // Up to 1024 attempts, each asking for the bytes after what the file already
                // holds, so a dropped read resumes where it stopped.
                for (int i = 0; (i < 1024) && !cancelled; i++) {
                    long currentSize = file.length();

                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setRequestProperty("Range", "bytes=" + currentSize + "-");
                    // A connect failure is outside the inner try and ends the whole download in
                    // cleanupFailedDownload; only errors while reading lead to another attempt.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    connection.connect();

                    state = State.CONNECTED;

                    long contentLength = connection.getContentLength();
                    long received = 0;
                    // Taken only on the first attempt, when the range starts at 0. Example: for a
                    // 10000-byte file with 4000 bytes kept, the next 206 reports 6000, and
                    // received is compared with 6000.
                    if (currentSize == 0)
                        totalBytes = contentLength;

                    try {
                        input = new BufferedInputStream(connection.getInputStream(), 8192);
                        // Only a 206 continues the file; a 200 answers the Range with the whole
                        // body, which replaces what earlier attempts kept.
                        this.output = new FileOutputStream(fullPath, connection.getResponseCode() == 206);
                        byte[] data = new byte[8192];
                        int count;
                        state = State.DOWNLOADING;
                        while (((count = input.read(data)) != -1) && !cancelled) {
                            received += count;
                            this.output.write(data, 0, count);
                            }
                        }
                    catch (Exception exception) { AppConfig.ignore("HTTP Trial #", i, NumberFormat.getInstance().format(received)); }

                    closeStreams();

                    // Compared against this response's own Content-Length. A length of -1 (not
                    // sent) never matches, and an error status (an empty 404 too) is no success,
                    // so such responses keep being retried until the attempts run out.
                    if ((received == contentLength) && (connection.getResponseCode() < 300)) {

                        state = State.SUCCEEDED;
                        notifyCallback();
                        AppConfig.ignore("HTTP Number of trials", i);
                        return;
                        }
                    }
                }
            catch (Exception e) {
                }
            cleanupFailedDownload();
            }

        /**
         * Used at the end of a failed download and by finishTransfer; deletes the partial file by
         * path and reports FAILED.
         */
        void cleanupFailedDownload() {
            closeStreams();
            File file = new File(fullPath);
            file.delete();
            state = State.FAILED;
            notifyCallback();
            }

        /**
         * Errors on flush or close are swallowed and both fields end null, so a second call does
         * nothing.
         */
        void closeStreams() {
            if (output != null) {
                try { output.flush(); }
                catch (Exception exception) {}
                try { output.close(); }
                catch (Exception exception) {}
                output = null;
                }
            if (input != null) {
                try { input.close(); }
                catch (Exception exception) {}
                input = null;
                }
            }

        void logHeaders(HttpURLConnection connection) {
            StringBuilder sb = new StringBuilder();
            Map<String, List<String>> headers = connection.getHeaderFields();
            for (String key : headers.keySet()) {
                sb.append(key).append("\n");
                List<String> values = headers.get(key);
                if (values != null)
                    for (String value : values)
                        sb.append("\t").append(value).append("\n");
                }
            AppConfig.ignore(sb);
            }

        long getProgress() { return ((upload) ? transferredBytes : ((file == null) ? 0 : file.length())); }
        long getTotal() { return totalBytes; }

        /**
         * The callback runs on whichever thread calls this: the transfer thread, or the UI thread
         * when finishTransfer stops waiting.
         */
        void notifyCallback() { if (callback != null) callback.onFinished(); }
        }
    }
