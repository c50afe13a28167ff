/*
 * Tests the downloaded-videos list end to end, using real video files that ffmpeg writes into a
 * temporary external-storage folder. record writes a file, and probe registers its ffprobe streams
 * with the shadow MediaExtractor, so the app's demuxing sees the real tracks. Each test reaches
 * the list from home through the menu, drives rows and sheets by calling handlers, and checks
 * files on disk, started intents and shared bytes. pump steps the looper one task at a time for
 * the trimmer's self-reposting preview.
 */
package org.fendarel.iroadx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import com.google.android.exoplayer2.Player;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The "Downloaded Videos" list (Sec2Archive in download mode) and what its rows open: play, share, delete, trim. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.AnyTrackExtractor.class)
public class DownloadsTest {
    /** The phone's MediaExtractor lets any track be unselected; Robolectric's throws for one not selected. */
    @Implements(MediaExtractor.class)
    public static class AnyTrackExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void unselectTrack(int index) {
            // Only IllegalStateException is caught, so any other failure from the shadow still
            // reaches the test.
            try {
                super.unselectTrack(index);
            } catch (IllegalStateException notSelected) {
                // nothing was selected there
            }
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Main main;
    File downloads;

    @Before
    public void storage() throws IOException {
        // Each test gets its own storage root, so one test's files never appear in another's list.
        ShadowEnvironment.setExternalStorageDirectory(folder.newFolder("sdcard").toPath());
        downloads = new File(Environment.getExternalStorageDirectory(), "DCIM/IROAD");
        // Wi-Fi is off because these tests need no cam.
        App.wifi(null);
    }

    /** Makes a 6 s video with Debian's ffmpeg: two video tracks (320x240, 160x120) and audio, or one track without audio. */
    static void record(File file, boolean twoTracks) throws Exception {
        file.getParentFile().mkdirs();
        // A 6 s test pattern at 25 fps; -g 25 below puts a keyframe every 25 frames, one per
        // second.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=6"));
        if (twoTracks)
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc2=size=160x120:rate=25:duration=6", "-f", "lavfi", "-i", "sine=duration=6",
                    "-map", "0", "-map", "1", "-map", "2", "-c:a", "aac"));
        cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-g", "25", file.getPath()));
        // Any non-zero ffmpeg exit fails the test here.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        probe(file);
    }

    /** ffprobe's streams of a file, one "key=value|…" line each. */
    static List<String> streams(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height,r_frame_rate,duration",
                "-of", "compact=p=0", file.getPath()).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String s; (s = r.readLine()) != null; ) lines.add(s);
        }
        p.waitFor();
        return lines;
    }

    static String field(String stream, String key) {
        // For example, field("codec_type=video|width=320", "width") gives "320", and a missing key
        // gives null.
        for (String kv : stream.split("\\|"))
            if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        return null;
    }

    static double seconds(File file) throws Exception {
        // Uses the first stream's duration, which for files from record is the first video stream.
        return Double.parseDouble(field(streams(file).get(0), "duration"));
    }

    /** The phone's demuxer (host part): MediaExtractor gets the file's tracks as ffprobe reads them. */
    static void probe(File file) throws Exception {
        for (String s : streams(file)) {
            // ffprobe reports seconds while MediaFormat wants microseconds, so 6.000000 becomes
            // 6000000.
            long us = (long) (Double.parseDouble(field(s, "duration")) * 1e6);
            MediaFormat format;
            if ("video".equals(field(s, "codec_type"))) {
                format = MediaFormat.createVideoFormat("video/mp4v-es", Integer.parseInt(field(s, "width")), Integer.parseInt(field(s, "height")));
                String[] rate = field(s, "r_frame_rate").split("/");
                // r_frame_rate is a fraction such as 25/1, and integer division turns it into 25.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, Integer.parseInt(rate[0]) / Integer.parseInt(rate[1]));
            } else
                format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            format.setLong(MediaFormat.KEY_DURATION, us);
            // Each call adds one track to the path's data source in ffprobe's order, so track
            // indices follow the file. Each track gets a 1024-byte sample buffer.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[1024]);
        }
    }

    /** Opens the menu's "Downloaded Videos" from home as the user does, until the list is loaded. */
    Sec2Archive openDownloads() {
        main = App.start();
        // The menu opens through its button's handler (tag TAG_BTN_MENU + 1), then Downloads
        // through the menu's handler.
        press(Sec1Home.TAG_BTN_MENU + 1);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec6Menu && Section.getCurrentSection()._tappable, 5000));
        press(Sec6Menu.TAG_BTN_DOWNLOAD);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec2Archive && Section.getCurrentSection()._tappable, 5000));
        // A short idle lets the list fill after the section becomes tappable.
        App.idle(200);
        return (Sec2Archive) Section.getCurrentSection();
    }

    /** Calls the top section's handler with the view carrying the touch tag. */
    static void press(int touchTag) {
        App.press(Section.getCurrentSection(), touchTag);
    }

    /** The rows the list shows, as their drawn texts. */
    static List<String> rows(Sec2Archive list) {
        List<String> rows = new ArrayList<>();
        ListView lv = list._viewList;
        // Before the list view exists the result is empty, the same as for an empty folder.
        if (lv == null) return rows;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            rows.add(App.drawn(lv.getAdapter().getView(i, null, lv)).trim());
        return rows;
    }

    /** Taps row i, then the sheet's item with the label. */
    static void row(Sec2Archive list, int i, String label) {
        ListView lv = list._viewList;
        // performItemClick with a freshly built row view fires the list's item listener for
        // position i.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        sheet(label);
    }

    static void sheet(String label) {
        assertTrue(App.waitFor(() -> Section._actionSheet != null && Section._actionSheet._tappable, 5000));
        // Labels are compared after Section.L, so the lookup works in any UI language. The sheet
        // item at index k carries tag 100 + k.
        int k = Arrays.asList(Section._actionSheet.items).indexOf(Section.L(label));
        assertTrue(label + " in " + Arrays.toString(Section._actionSheet.items), k >= 0);
        Section._actionSheet.buttonTapped(Section._actionSheet._v.findViewWithTag(100 + k));
        // pump waits for the sheet to close because an item may open the trimmer, whose preview
        // keeps the looper busy.
        assertTrue(pump(() -> Section._actionSheet == null, 5000));
    }

    /**
     * App.waitFor one task at a time, giving a TextureView on top the SurfaceTexture the phone's compositor would
     * (host part): until it has one, the trimmer's preview reposts itself at once and the looper never idles.
     */
    static boolean pump(BooleanSupplier condition, long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            TextureView t = Section.getCurrentSection() == null ? null : App.find(Section.getCurrentSection()._v, TextureView.class);
            // Only the top section's first TextureView gets a surface, and only while it has none.
            if (t != null && t.getSurfaceTexture() == null) t.setSurfaceTexture(new SurfaceTexture(false));
            if (condition.getAsBoolean()) return true;
            // At most one task runs per round, so the condition is checked between tasks.
            if (!looper.isIdle()) looper.runOneTask();
            else App.waitFor(() -> true, 0);
            SystemClock.sleep(0);
        }
        return condition.getAsBoolean();
    }

    /** Job 1: the downloads folder's videos, newest first, each once by name; tabs switch; an empty folder shows no rows. */
    @Test
    public void listsDownloadsNewestFirst() throws Exception {
        // The two copies share content, so only their names tell the rows apart; the expected
        // order matches the dates in the names.
        record(new File(downloads, "REC_20240101_100000F_F.mp4"), false);
        Files.copy(new File(downloads, "REC_20240101_100000F_F.mp4").toPath(), new File(downloads, "EVT_20240301_120000F_F.mp4").toPath());
        Files.copy(new File(downloads, "REC_20240101_100000F_F.mp4").toPath(), new File(downloads, "REC_20240201_080000F_R.mp4").toPath());
        Sec2Archive list = openDownloads();
        assertEquals(Arrays.asList("EVT_20240301_120000F_F.mp4", "REC_20240201_080000F_R.mp4", "REC_20240101_100000F_F.mp4"), rows(list));
        // Switching to tab TAG_TAB_BASE + 11 still shows all three rows.
        press(Sec2Archive.TAG_TAB_BASE + 11);
        assertEquals(3, rows(list).size());
        // The files are deleted behind the list's back, so switching to tab TAG_TAB_BASE + 1 must
        // rescan the folder to show no rows.
        for (File f : downloads.listFiles()) f.delete();
        press(Sec2Archive.TAG_TAB_BASE + 1);
        assertEquals(0, rows(list).size());
        assertTrue(App.drawn(list._v).contains(Section.L("No videos.")));
    }
    /** Job 2: "Play Video" opens the player on the chosen row; a tap shows the controls; the channel button cycles the two tracks; back closes. */
    @Test
    public void playsFromTheChosenRowAndCyclesTracks() throws Exception {
        File older = new File(downloads, "REC_20240101_100000F_F.mp4"), newer = new File(downloads, "REC_20240201_080000F_F.mp4");
        record(older, true);
        Files.copy(older.toPath(), newer.toPath());
        // The copy needs its own probe because the shadow extractor keys tracks by file path.
        probe(newer);
        Sec2Archive list = openDownloads();
        // Row 1 is the older file, since newer files sort first. The player must open at that row,
        // not at 0.
        row(list, 1, "Play Video");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityExo.class.getName(), intent.getComponent().getClassName());
        ActivityExo exo = Robolectric.buildActivity(ActivityExo.class, intent).setup().get();
        assertTrue(App.waitFor(() -> exo.player.getPlaybackState() == Player.STATE_READY, 5000));
        // The player starts on window index 1, whose item is the older file, so it got the list
        // with the tapped row selected.
        assertEquals(1, exo.player.getCurrentWindowIndex());
        assertEquals(older.getPath(), exo.player.getCurrentMediaItem().playbackProperties.uri.getPath());
        // The file's two video tracks count as two cameras.
        assertEquals(2, exo.getCameraCount());
        // The controls may start shown or hidden, so the first tap is only checked for toggling
        // them. A second tap reopens them if they closed.
        boolean shown = exo.controllerView.isVisible();
        long now = SystemClock.uptimeMillis();
        exo.rootLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        exo.rootLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue("controls toggled", App.waitFor(() -> exo.controllerView.isVisible() != shown, 3000));
        if (!exo.controllerView.isVisible()) {
            // The second tap's times start 900 ms after the first, so it reads as a separate tap.
            exo.rootLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_DOWN, 100, 100, 0));
            exo.rootLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 950, MotionEvent.ACTION_UP, 100, 100, 0));
            assertTrue("controls shown", App.waitFor(() -> exo.controllerView.isVisible(), 3000));
        }
        // The first click's resulting camera is read back rather than assumed; the second click
        // must switch to the other one.
        exo.toggleButton.performClick();
        App.idle(100);
        int first = exo.cameraIndex;
        // The overlay label follows cameraIndex: index 0 shows the first localized label, 1 the
        // other.
        assertTrue(App.drawn(exo.overlayContainer).contains(AppConfig.localize(first == 0 ? "전방" : "후방")));
        exo.toggleButton.performClick();
        App.idle(100);
        assertEquals(1 - first, exo.cameraIndex);
        assertTrue(App.drawn(exo.overlayContainer).contains(AppConfig.localize(first == 0 ? "후방" : "전방")));
        exo.onBackPressed();
        assertTrue(exo.isFinishing());
    }

    /** Job 2: with an .avi row in the list, "Play Video" hands the chosen file to the system viewer. */
    @Test
    public void aviGoesToTheSystemViewer() throws Exception {
        record(new File(downloads, "REC_20240101_100000F_F.avi"), false);
        // The intent is built the way the app sends it, so the package manager resolves it to the
        // registered viewer.
        Intent viewer = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(new File(downloads, "REC_20240101_100000F_F.avi").getPath()), "video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(viewer, new ResolveInfo() {{
            activityInfo = new ActivityInfo();
            activityInfo.packageName = "com.example.viewer";
            activityInfo.name = "Viewer";
        }});
        Sec2Archive list = openDownloads();
        row(list, 0, "Play Video");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(new File(downloads, "REC_20240101_100000F_F.avi").getPath(), intent.getData().getPath());
        assertEquals("video/*", intent.getType());
    }

    /** The shared file, read through the content URI of the chooser's ACTION_SEND intent. */
    byte[] shared() throws Exception {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The URI's authority must equal the app's package name.
        assertEquals("org.fendarel.iroadx", uri.getAuthority());
        // Reading through the content resolver goes through the provider, so matching bytes prove
        // the URI maps to the file.
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /** Job 3: "Share" opens the chooser with the file's content URI from the app's FileProvider. */
    @Test
    public void sharesThroughTheFileProvider() throws Exception {
        File video = new File(downloads, "REC_20240101_100000F_F.mp4");
        record(video, false);
        Sec2Archive list = openDownloads();
        row(list, 0, "Share");
        assertArrayEquals(Files.readAllBytes(video.toPath()), shared());
    }

    /** Selects row i with the "more" button, opens "More Tasks" with it again, and answers "Delete File" with Yes. */
    static void delete(Sec2Archive list, int i) {
        // TAG_BUTTON_SELECT + 1 is the tap area of the more button; the first press enters
        // selection mode.
        press(Sec2Archive.TAG_BUTTON_SELECT + 1);
        assertTrue(list._selecting);
        ListView lv = list._viewList;
        // In selection mode a row click selects the row instead of opening the action sheet.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        press(Sec2Archive.TAG_BUTTON_SELECT + 1);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec2More && Section.getCurrentSection()._tappable, 5000));
        assertTrue(App.drawn(Section.getCurrentSection()._v).contains(Section.L("More Tasks")));
        press(Sec2More.TAG_BTN_DELETE);
        assertTrue(App.waitFor(() -> Section._alertView != null && Section._alertView._tappable, 5000));
        assertEquals(Section.L("Do you want to delete the video?"), Section._alertView.titleText);
        App.answer(true);
        // After the deletion the list is back on top and ready for the next press.
        assertTrue(App.waitFor(() -> Section.getCurrentSection() == list && list._tappable, 5000));
    }

    /** Job 4: the "more" button selects rows, then opens "More Tasks"; "Delete File" deletes them, and again on the shorter list. */
    @Test
    public void deletesTheSelectedFile() throws Exception {
        File older = new File(downloads, "REC_20240101_100000F_F.mp4"), newer = new File(downloads, "REC_20240201_080000F_F.mp4");
        record(older, false);
        Files.copy(older.toPath(), newer.toPath());
        Sec2Archive list = openDownloads();
        // Row 0 is the newer file, so it is the one deleted and the older file stays.
        delete(list, 0);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(Arrays.asList(older.getName()), rows(list));
        // The second pass deletes from the refreshed one-row list, which shows the list was
        // rebuilt.
        delete(list, 0);
        assertFalse(older.exists());
        assertEquals(0, rows(list).size());
    }

    /** Drags the trimmer's handle at x (bottom-bar coordinates) to x + dx. */
    static void drag(Sec2Trimmer trimmer, int x, int dx) {
        long now = SystemClock.uptimeMillis();
        // y = 10 keeps the touch inside the bottom bar, so only x decides which handle is caught.
        trimmer._viewBottomBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        trimmer._viewBottomBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + dx, 10, 0));
        trimmer._viewBottomBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + dx, 10, 0));
        App.idle(100);
    }

    /** Job 5: "편집" previews the file; the handles set start and length; "Share" trims with ffmpeg into __mzmz__ and shares it; a failed trim alerts. */
    @Test
    public void trimsAndSharesAShorterClip() throws Exception {
        File video = new File(downloads, "REC_20240101_100000F_F.mp4");
        record(video, true);
        Sec2Archive list = openDownloads();
        row(list, 0, "편집");
        // The preview becomes ready only after pump has given its TextureView a surface.
        assertTrue("preview ready", pump(() -> Section.getCurrentSection() instanceof Sec2Trimmer && ((Sec2Trimmer) Section.getCurrentSection())._video.ready, 5000));
        Sec2Trimmer trimmer = (Sec2Trimmer) Section.getCurrentSection();
        assertTrue(App.waitFor(() -> trimmer._tappable, 5000));
        assertEquals(6000, trimmer._video.durationMs, 100);
        // The handles move over the bar's width less four smallSize margins. Start is 6 s × (left
        // − m) / span and length 6 s × (width − 2m) / span, as the asserts below compute.
        int m = AppConfig.smallSize, span = trimmer._w - 4 * m;
        // Moving the left handle right by a margin plus span/6 should give a start near 1 s, and
        // moving the right edge in by a margin plus span/3 should leave about 3 s.
        drag(trimmer, trimmer._xTimeline, m + span / 6);
        drag(trimmer, trimmer._xTimeline + trimmer._wTimeline, -m - span / 3);
        double start = 6.0 * (trimmer._xTimeline - m) / span, length = 6.0 * (trimmer._wTimeline - 2 * m) / span;
        assertEquals(1.0, start, 0.1);
        assertEquals(3.0, length, 0.1);
        // Both labels are compared as one string built with ViewUtils.formatDuration, so the check
        // holds whatever format it uses.
        assertEquals(ViewUtils.formatDuration(1000) + ViewUtils.formatDuration(3000), trimmer._tvTimeStart.getText() + "" + trimmer._tvTimeLength.getText());
        // Leaving the trimmer brings up the action sheet that sheet() answers.
        trimmer.backTapped();
        sheet("Share");
        // The trimmed copy is written to the __mzmz__ document folder under the source's file
        // name.
        File out = AppConfig.getDocumentFile("__mzmz__", video.getName());
        // The trim is done once the waiter has closed and an activity was started; peeking leaves
        // that intent for shared() to take.
        assertTrue("trimmed", App.waitFor(() -> Section._waiter == null && shadowOf(main).peekNextStartedActivity() != null, 20000));
        assertArrayEquals(Files.readAllBytes(out.toPath()), shared());
        // The output must match the chosen length within 0.5 s and be more than 2 s shorter than
        // the 6 s source.
        assertEquals(length, seconds(out), 0.5);
        assertTrue(seconds(out) < seconds(video) - 2);
        // The output's first video stream must be 320 pixels wide, the previewed track, not the
        // 160-wide one.
        assertEquals("the previewed track", "320", field(streams(out).stream().filter(s -> s.contains("codec_type=video")).findFirst().get(), "width"));

        // With the source deleted, a second Share must fail and show the save-failure alert
        // instead of sharing.
        assertTrue(video.delete());
        trimmer.backTapped();
        sheet("Share");
        assertTrue(App.waitFor(() -> Section._alertView != null && Section._alertView._tappable, 20000));
        assertEquals(Section.L("영상 파일 저장에 실패했습니다."), Section._alertView.titleText);
    }
}
