package org.fendarel.iroadx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.DashCam;

/** Live view, the cam's recording list, playing a recording and saving a clip, each from Main with the cam connected. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    DashCam cam;
    Main main;

    @After
    public void stopCam() {
        if (cam != null) cam.stop();
    }

    /** A real recording: two 64x36 video streams and audio, 1 s, as the cam writes them. */
    static void record(File file) throws IOException, InterruptedException {
        file.getParentFile().mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x36:rate=30:duration=1",
                "-f", "lavfi", "-i", "testsrc2=size=64x36:rate=30:duration=1", "-f", "lavfi", "-i", "sine=duration=1:sample_rate=8000",
                "-map", "0", "-map", "1", "-map", "2", "-c:v", "mpeg4", "-c:a", "pcm_s16le", file.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    /** A storage folder with the given recordings, each "folder/name"; the first is made by ffmpeg, the others copy it. */
    static File storage(String... paths) throws Exception {
        File dir = Files.createTempDirectory("cam").toFile();
        File first = null;
        for (String path : paths) {
            File f = new File(dir, path);
            if (path.endsWith("/")) f.mkdirs();
            else if (first == null) record(first = f);
            else {
                f.getParentFile().mkdirs();
                Files.copy(first.toPath(), f.toPath());
            }
        }
        return dir;
    }

    /** Connects as the user does: the phone on the cam's Wi-Fi, Main to home, CONNECT tapped, until the config is loaded. */
    void connect(File dir) throws IOException {
        App.wifi(App.CAM_SSID);
        cam = App.cam(dir);
        main = App.start();
        tap(Sec1Home.TAG_BTN_CONNECT);
        assertTrue(App.waitFor(() -> DeviceController.isConfigLoaded() && cam.recording, 15000));
    }

    /** Taps the touch area of the view tagged tag in the section on top (touch areas carry tag + 1). */
    static void tap(int tag) {
        Section top = Section.getCurrentSection();
        View v = top._v.findViewWithTag(tag + 1);
        assertNotNull("touch area " + (tag + 1), v);
        top.buttonTapped(v);
    }

    static Uri playing(MediaPlayer player) throws Exception {
        Field f = MediaPlayer.class.getDeclaredField("media");
        f.setAccessible(true);
        return ((Media) f.get(player)).getUri();
    }

    static String text(View parent, int tag) {
        return ((TextView) parent.findViewWithTag(tag)).getText().toString();
    }

    /** Job 1: live view asks the cam for ch0 and plays its URL, shows the recording time, switches channel, guide line, back. */
    @Test
    public void liveViewPlaysSwitchesAndCloses() throws Exception {
        connect(storage("normal/"));
        tap(Sec1Home.TAG_BTN_MENU + 10);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityVlc.class.getName(), intent.getComponent().getClassName());
        ActivityVlc vlc = Robolectric.buildActivity(ActivityVlc.class, intent).setup().get();
        assertTrue(App.waitFor(() -> vlc.mediaPlayer != null && vlc.mediaPlayer.isPlaying(), 5000));
        assertEquals("ch0", cam.rtspChannel);
        assertEquals("rtsp://127.0.0.1:8554/ch0", playing(vlc.mediaPlayer).toString());
        assertTrue(App.waitFor(() -> text(vlc.bottomBar, 40).startsWith("Recording 20"), 3000));

        cam.requests.clear();
        vlc.channelPanel.performClick();
        assertTrue(App.waitFor(() -> "ch1".equals(cam.rtspChannel) && vlc.mediaPlayer.isPlaying(), 5000));
        assertEquals("rtsp?off", cam.requests.get(0));
        assertEquals("rtsp://127.0.0.1:8554/ch1", playing(vlc.mediaPlayer).toString());

        assertEquals(0f, vlc.extraPanel.getAlpha(), 0);
        vlc.controlGroup.performClick();
        assertTrue(App.waitFor(() -> vlc.extraPanel.getAlpha() == 1f, 2000));
        vlc.controlGroup.performClick();
        assertTrue(App.waitFor(() -> vlc.extraPanel.getAlpha() == 0f, 2000));

        vlc.backButton.performClick();
        assertTrue(App.waitFor(vlc::isFinishing, 5000));
        assertEquals(null, cam.rtspChannel);
        assertTrue(cam.received("rtsp?off"));
    }
}
