package org.fendarel.iroadx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The "Downloaded Videos" list (Sec2Archive in download mode) and what its rows open: play, share, delete, trim. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Main main;
    File downloads;

    @Before
    public void storage() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(folder.newFolder("sdcard").toPath());
        downloads = new File(Environment.getExternalStorageDirectory(), "DCIM/IROAD");
        App.wifi(null);
    }

    @After
    public void settings() {
        AppConfig.configMap.remove("archiveselectable");
        Sec2Archive.ArchiveSettings.loaded = false;
    }

    /** Makes a 6 s video with Debian's ffmpeg: two video tracks (320x240, 160x120) and audio, or one track without audio. */
    static void record(File file, boolean twoTracks) throws Exception {
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=6"));
        if (twoTracks)
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc2=size=160x120:rate=25:duration=6", "-f", "lavfi", "-i", "sine=duration=6",
                    "-map", "0", "-map", "1", "-map", "2", "-c:a", "aac"));
        cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-g", "25", file.getPath()));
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
        for (String kv : stream.split("\\|"))
            if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        return null;
    }

    static double seconds(File file) throws Exception {
        return Double.parseDouble(field(streams(file).get(0), "duration"));
    }

    /** The phone's demuxer (host part): MediaExtractor gets the file's tracks as ffprobe reads them. */
    static void probe(File file) throws Exception {
        for (String s : streams(file)) {
            long us = (long) (Double.parseDouble(field(s, "duration")) * 1e6);
            MediaFormat format;
            if ("video".equals(field(s, "codec_type"))) {
                format = MediaFormat.createVideoFormat("video/mp4v-es", Integer.parseInt(field(s, "width")), Integer.parseInt(field(s, "height")));
                String[] rate = field(s, "r_frame_rate").split("/");
                format.setInteger(MediaFormat.KEY_FRAME_RATE, Integer.parseInt(rate[0]) / Integer.parseInt(rate[1]));
            } else
                format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            format.setLong(MediaFormat.KEY_DURATION, us);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[1024]);
        }
    }

    /** Opens the menu's "Downloaded Videos" from home as the user does, until the list is loaded. */
    Sec2Archive openDownloads() {
        main = App.start();
        tap(Sec1Home.TAG_BTN_MENU + 1);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec6Menu && Section.getCurrentSection()._tappable, 5000));
        tap(Sec6Menu.TAG_BTN_DOWNLOAD);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() instanceof Sec2Archive && Section.getCurrentSection()._tappable, 5000));
        App.idle(200);
        return (Sec2Archive) Section.getCurrentSection();
    }

    /** Calls the top section's handler with the view carrying the touch tag. */
    static void tap(int touchTag) {
        Section top = Section.getCurrentSection();
        View v = top._v.findViewWithTag(touchTag);
        assertNotNull("touch area " + touchTag, v);
        top.buttonTapped(v);
    }

    /** The texts drawn under a view. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    /** The rows the list shows, as their drawn texts. */
    static List<String> rows(Sec2Archive list) {
        List<String> rows = new ArrayList<>();
        ListView lv = list._viewList;
        if (lv == null) return rows;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            rows.add(texts(lv.getAdapter().getView(i, null, lv)).trim());
        return rows;
    }

    /** Taps row i, then the sheet's item with the label. */
    static void row(Sec2Archive list, int i, String label) {
        ListView lv = list._viewList;
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        sheet(label);
    }

    static void sheet(String label) {
        assertTrue(App.waitFor(() -> Section._actionSheet != null && Section._actionSheet._tappable, 5000));
        int k = Arrays.asList(Section._actionSheet.items).indexOf(Section.L(label));
        assertTrue(label + " in " + Arrays.toString(Section._actionSheet.items), k >= 0);
        Section._actionSheet.buttonTapped(Section._actionSheet._v.findViewWithTag(100 + k));
        assertTrue(App.waitFor(() -> Section._actionSheet == null, 5000));
    }

    /** Job 1: the downloads folder's videos, newest first, each once by name; tabs switch; an empty folder shows no rows. */
    @Test
    public void listsDownloadsNewestFirst() throws Exception {
        record(new File(downloads, "REC_20240101_100000F_F.mp4"), false);
        Files.copy(new File(downloads, "REC_20240101_100000F_F.mp4").toPath(), new File(downloads, "EVT_20240301_120000F_F.mp4").toPath());
        Files.copy(new File(downloads, "REC_20240101_100000F_F.mp4").toPath(), new File(downloads, "REC_20240201_080000F_R.mp4").toPath());
        Sec2Archive list = openDownloads();
        System.out.println(rows(list));
        assertEquals(Arrays.asList("EVT_20240301_120000F_F.mp4", "REC_20240201_080000F_R.mp4", "REC_20240101_100000F_F.mp4"), rows(list));
        tap(Sec2Archive.TAG_TAB_BASE + 11);
        assertEquals(3, rows(list).size());
        for (File f : downloads.listFiles()) f.delete();
        tap(Sec2Archive.TAG_TAB_BASE + 1);
        assertEquals(0, rows(list).size());
        assertTrue(texts(list._v).contains(Section.L("No videos.")));
    }
}
