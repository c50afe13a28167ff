/*
 * Drives the app end to end under Robolectric against a DashCam serving a temporary folder of
 * ffmpeg-made recordings, covering live view, the recording list, playback, clip saving, the date
 * filter and bulk download. Each test builds a folder with storage, then calls connect, which
 * fills the shared cam and main fields, then walks the screens with tap, sheet and rows. It checks
 * both what is drawn and what the cam logged in its requests, transfers and state fields.
 * Activities that Main starts are taken from its shadow and built by hand, and streaming and
 * transfers finish on other threads, so checks wait through App.waitFor. ffmpeg and ffprobe must
 * be runnable from the path.
 */
package org.fendarel.iroadx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import standin.DashCam;

/** Live view, the cam's recording list, playing a recording and saving a clip, each from Main with the cam connected. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Set by connect and stopped by stopCam after every test; tests read its logs (requests,
     * transfers) and steer it through dropAfter, holding and ranges.
     */
    DashCam cam;
    Main main;
    /**
     * Copied onto the cam in connect, so a test must set it before calling connect for it to take
     * effect.
     */
    boolean thirdCamera;

    @After
    public void stopCam() {
        // Runs after every test, passing or failing, so the next test does not inherit a running
        // cam.
        App.stop(cam);
    }

    /** A real recording: two 64x36 video streams and audio, 2 s, as the cam writes them. */
    static void record(File file) throws IOException, InterruptedException {
        // ffmpeg does not create missing folders, so the recording's folder is made first.
        file.getParentFile().mkdirs();
        boolean three = file.getName().startsWith("REC3"); // a third video stream, as a 3-camera cam's name tells
        // Inputs are numbered 0 to 3 in the order given. For a REC3 name the rgbtestsrc input
        // fills the third output slot; otherwise input 2, the sine, goes there as well as last, so
        // the file then holds two video and two audio streams.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x36:rate=30:duration=2",
                "-f", "lavfi", "-i", "testsrc2=size=64x36:rate=30:duration=2", "-f", "lavfi", "-i", "sine=duration=2:sample_rate=8000",
                "-f", "lavfi", "-i", "rgbtestsrc=size=64x36:rate=30:duration=2", "-map", "0", "-map", "1", "-map", three ? "3" : "2", "-map", "2",
                "-c:v", "mpeg4", "-c:a", "pcm_s16le", file.getPath()).inheritIO().start();
        // inheritIO sends ffmpeg's errors to the test output, and a non-zero exit fails the test
        // here rather than later on a missing or broken file.
        assertEquals(0, p.waitFor());
    }

    /** A storage folder with the given recordings, each "folder/name"; the first is made by ffmpeg, the others copy it. */
    static File storage(String... paths) throws Exception {
        // A fresh temporary folder per call, so tests never see one another's recordings.
        File dir = Files.createTempDirectory("cam").toFile();
        // Only the first recording runs ffmpeg; later ones are byte copies of it, which is what
        // lets download tests compare a saved file with any source file.
        File first = null;
        for (String path : paths) {
            File f = new File(dir, path);
            // A path ending in "/" makes an empty folder, as "event/" does in recordings(), giving
            // the list a tab with nothing in it.
            if (path.endsWith("/")) f.mkdirs();
            else if (first == null) record(first = f);
            else {
                // Files.copy does not create the target's folder, unlike record, which makes its
                // own.
                f.getParentFile().mkdirs();
                Files.copy(first.toPath(), f.toPath());
            }
        }
        return dir;
    }

    /** Connects as the user does: the phone on the cam's Wi-Fi, Main to home, CONNECT tapped, until the config is loaded. */
    void connect(File dir) throws IOException {
        // The phone's Wi-Fi is set to the cam's SSID before the cam and Main exist, so Main starts
        // already on the cam's network.
        App.wifi(App.CAM_SSID);
        cam = App.cam(dir);
        // Copied before Main starts and connects, so the config loaded at connect carries the
        // three-camera setting.
        cam.thirdCamera = thirdCamera;
        main = App.start();
        App.connect(cam);
    }

    /** Taps the touch area of the view tagged tag in the section on top (touch areas carry tag + 1). */
    static void tap(int tag) {
        // Goes to whatever section is on top at call time, so the caller must first be on the
        // screen that holds the tag.
        App.press(Section.getCurrentSection(), tag + 1);
    }

    /**
     * libVLC's MediaPlayer does not expose the media it was given, so its private "media" field is
     * read by reflection to get the URI actually played.
     */
    static Uri playing(MediaPlayer player) throws Exception {
        Field f = MediaPlayer.class.getDeclaredField("media");
        f.setAccessible(true);
        return ((Media) f.get(player)).getUri();
    }

    static String text(View parent, int tag) {
        // Looks up the child by tag and casts it; a missing tag or a view that is not a TextView
        // fails the test with an exception.
        return ((TextView) parent.findViewWithTag(tag)).getText().toString();
    }

    /** Job 1: live view asks the cam for ch0 and plays its URL, shows the recording time, switches channel, guide line, back. */
    @Test
    public void liveViewPlaysSwitchesAndCloses() throws Exception {
        // "normal/" only makes an empty folder, so no ffmpeg run is needed just to connect for
        // live view.
        connect(storage("normal/"));
        tap(Sec1Home.TAG_BTN_MENU + 10);
        // Main only asks for the activity; the test takes that intent from Main's shadow and
        // builds the activity itself with setup(), which runs it through create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityVlc.class.getName(), intent.getComponent().getClassName());
        ActivityVlc vlc = Robolectric.buildActivity(ActivityVlc.class, intent).setup().get();
        assertTrue(App.waitFor(() -> vlc.mediaPlayer != null && vlc.mediaPlayer.isPlaying(), 5000));
        assertEquals("ch0", cam.rtspChannel);
        assertEquals("rtsp://127.0.0.1:8554/ch0", playing(vlc.mediaPlayer).toString());
        // Only the fixed prefix is checked, since the recording time shown changes with the clock.
        assertTrue(App.waitFor(() -> text(vlc.bottomBar, 40).startsWith("Recording 20"), 3000));

        // Cleared so that index 0 below is the first request of the channel switch, proving the
        // stream is stopped before ch1 is asked for.
        cam.requests.clear();
        vlc.channelPanel.performClick();
        assertTrue(App.waitFor(() -> "ch1".equals(cam.rtspChannel) && vlc.mediaPlayer.isPlaying(), 5000));
        assertEquals("rtsp?off", cam.requests.get(0));
        assertEquals("rtsp://127.0.0.1:8554/ch1", playing(vlc.mediaPlayer).toString());

        // The guide line starts hidden; each press toggles its alpha between 0 and 1, waited for
        // because the change may be animated.
        assertEquals(0f, vlc.guideLine.getAlpha(), 0);
        vlc.guideButton.performClick();
        assertTrue(App.waitFor(() -> vlc.guideLine.getAlpha() == 1f, 2000));
        vlc.guideButton.performClick();
        assertTrue(App.waitFor(() -> vlc.guideLine.getAlpha() == 0f, 2000));

        vlc.backButton.performClick();
        assertTrue(App.waitFor(vlc::isFinishing, 5000));
        // A null channel is how the cam shows that no live stream is running any more.
        assertEquals(null, cam.rtspChannel);
        assertTrue(cam.received("rtsp?off"));
    }

    /** Job 1: after ten minutes the live view closes itself, asking the cam once to stop the stream. */
    @Test
    public void liveViewClosesAfterTenMinutes() throws Exception {
        connect(storage("normal/"));
        tap(Sec1Home.TAG_BTN_MENU + 10);
        ActivityVlc vlc = Robolectric.buildActivity(ActivityVlc.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(App.waitFor(() -> vlc.mediaPlayer != null && vlc.mediaPlayer.isPlaying(), 5000));
        // Cleared so that the equality below counts only what the timeout sends.
        cam.requests.clear();
        vlc.elapsedSeconds = 600; // ten minutes of playback, counted by the ticker
        assertTrue(App.waitFor(vlc::isFinishing, 5000));
        // After finishing, 2.5 s more are let pass so that a repeated stop request would show up
        // in the list and break the single-element match.
        App.idle(2500);
        assertEquals(Arrays.asList("rtsp?off"), cam.requests);
        assertEquals(null, cam.rtspChannel);
    }

    /** The names of 105 recordings in normal/, 2 in motion/ (the newer a time-lapse one), oldest first, and an empty event/. */
    static String[] recordings() {
        // 108 slots: 105 normal recordings, 2 motion ones and the empty event folder.
        String[] paths = new String[108];
        // Index i becomes minute i / 60 and second i % 60 after 12:00, so i = 104 gives 120144
        // (the newest) and i = 0 gives 120000 (the oldest).
        for (int i = 0; i < 105; i++) paths[i] = String.format("normal/REC2_20240101_12%02d%02d.avi", i / 60, i % 60);
        paths[105] = "motion/MOT2_20240102_080000.avi";
        paths[106] = "motion/LAP2_20240102_090000.avi";
        paths[107] = "event/";
        return paths;
    }

    /** Opens the "Recording List" tile until the first page of the first tab is shown. */
    Sec2ArchiveMem openList() {
        tap(Sec1Home.TAG_BTN_MENU + 20);
        // assertEquals against "" turns the wait's failure into a message naming the section on
        // top and every request the cam saw, which a bare assertTrue would not show.
        assertEquals("", App.waitFor(() -> Section.getCurrentSection() instanceof Sec2ArchiveMem
                && ((Sec2ArchiveMem) Section.getCurrentSection())._viewList != null, 15000) ? "" : Section.getCurrentSection() + " " + cam.requests);
        return (Sec2ArchiveMem) Section.getCurrentSection();
    }

    /** Job 2: the list stops recording, shows each tab's recordings newest first, pages with "More", and restarts recording on leaving. */
    @Test
    public void recordingListPagesTabsAndLeaves() throws Exception {
        connect(storage(recordings()));
        Sec2ArchiveMem list = openList();
        assertFalse(cam.recording);
        // rec?off, the file count and the first page must arrive back to back, so their positions
        // are checked relative to rec?off rather than from the start.
        int off = cam.requests.indexOf("rec?off");
        assertTrue(off >= 0);
        assertEquals("filelist_count?", cam.requests.get(off + 1));
        assertEquals("filelist?normal_1", cam.requests.get(off + 2));
        // A page holds 100 rows, so 105 recordings give a full first page and five more on page 2.
        assertEquals(100, list._viewList.getAdapter().getCount());
        // Newest first: row 0 is i = 104 (120144), and row 99 is i = 104 - 99 = 5 (120005).
        assertEquals("normal/REC2_20240101_120144.avi", list._viewList.getAdapter().getItem(0));
        assertEquals("normal/REC2_20240101_120005.avi", list._viewList.getAdapter().getItem(99));
        assertEquals(1f, list._moreButton.getAlpha(), 0);
        // 105 recordings at 100 per page make 2 pages, shown with the current page first.
        assertEquals("More 1 / 2", list._txtListMore.getText().toString());

        tap(Sec2Archive.TAG_BUTTON_LIST_MORE);
        // The "More" tap fetches page 2 and appends it, bringing the adapter to 105 with the
        // oldest (i = 0) as row 104.
        assertTrue(App.waitFor(() -> list._viewList.getAdapter().getCount() == 105, 5000));
        assertTrue(cam.received("filelist?normal_2"));
        assertEquals("normal/REC2_20240101_120000.avi", list._viewList.getAdapter().getItem(104));
        // With every page loaded, "More" is hidden by alpha 0 rather than removed.
        assertEquals(0f, list._moreButton.getAlpha(), 0);

        tap(Sec2Archive.TAG_TAB_BASE + 10);
        assertTrue(App.waitFor(() -> list._viewList != null && list._viewList.getAdapter().getCount() == 2, 5000));
        // The LAP recording is an hour newer than the MOT one, so it leads even though its prefix
        // sorts after MOT.
        assertEquals("newest first, whatever the prefix", "motion/LAP2_20240102_090000.avi", list._viewList.getAdapter().getItem(0));

        tap(Sec2Archive.TAG_TAB_BASE + 20);
        // An empty tab drops the list view altogether and shows the TAG_NOTHING text instead,
        // hence the null check on _viewList.
        assertTrue(App.waitFor(() -> list._viewList == null && list._v.findViewWithTag(Sec2Archive.TAG_NOTHING) != null, 5000));
        assertTrue(cam.received("filelist?event_1"));
        assertEquals("No videos.", text(list._v, Sec2Archive.TAG_NOTHING));
        // The hidden "More" still has its touch area, so this tap proves that tapping where it
        // sits changes nothing.
        App.tap(list._v.findViewWithTag(Sec2Archive.TAG_BUTTON_LIST_MORE + 1)); // a finger where the hidden "More" is
        assertEquals("No videos.", text(list._v, Sec2Archive.TAG_NOTHING));

        tap(Sec2Archive.TAG_BTN_BACK);
        // The failure message carries the section, the recording flag and the last three requests
        // the cam got.
        assertTrue(Section.getCurrentSection() + " " + cam.recording + cam.requests.subList(cam.requests.size() - 3, cam.requests.size()), App.waitFor(() -> cam.recording && Section.getCurrentSection() instanceof Sec1Home, 5000));
    }

    /** From the list: taps row index, then "Play Video" in its sheet, and starts the player the app asked for. */
    ActivityVlcIROAD play(Sec2ArchiveMem list, int index) {
        // The row view is built from the adapter, as the ListView would, so the click reaches the
        // same listener a finger would.
        list._viewList.performItemClick(list._viewList.getAdapter().getView(index, null, list._viewList), index, index);
        assertNotNull(Section._actionSheet);
        // Sheet items carry tag 100 + their index, so tag 100 is the first item, "Play Video".
        Section._actionSheet.buttonTapped(Section._actionSheet._v.findViewWithTag(100));
        // The start may be posted to the main thread, so the shadow is peeked until an intent
        // shows up before it is taken.
        assertTrue(App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityVlcIROAD.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityVlcIROAD.class, intent).setup().get();
    }

    /**
     * Three recordings a minute apart; listed newest first, index 1 is the middle one, so next and
     * previous both have a file to go to.
     */
    static final String[] THREE = {"normal/REC2_20240101_120000.avi", "normal/REC2_20240101_120100.avi", "normal/REC2_20240101_120200.avi"};

    /** Job 3: a row plays through length? and vodch0?, the buttons send their vod commands and move the counter, back sends vodstop. */
    @Test
    public void recordingPlaysWithItsControls() throws Exception {
        connect(storage(THREE));
        // Row 1 of the newest-first list is THREE[1], the recording at 120100.
        ActivityVlcIROAD vlc = play(openList(), 1);
        assertTrue(App.waitFor(() -> vlc.player != null && vlc.player.isPlaying(), 5000));
        assertTrue(cam.received("length?normal=REC2_20240101_120100.avi"));
        assertEquals("normal=REC2_20240101_120100.avi", cam.vodFile);
        assertTrue(cam.received("vodch0?normal=REC2_20240101_120100.avi"));
        // The cam serves vod channel 0 on rtsp ch2; vod channel 1 comes out on ch3 further down.
        assertEquals("rtsp://127.0.0.1:8554/ch2", playing(vlc.player).toString());
        // The duration comes from the 2 s recording, shown as m:ss and used as the progress bar's
        // maximum in seconds.
        assertEquals("0:02", vlc.durationText);
        assertEquals(2, vlc.progressBar.getMax());
        // The same view in row 1 reads "Playing" and in row 0 is empty, so only the row being
        // played is marked.
        assertEquals("Playing", ((TextView) vlc.adapter.getView(1, null, vlc.listView).findViewById(2131362178)).getText().toString());
        assertEquals("", ((TextView) vlc.adapter.getView(0, null, vlc.listView).findViewById(2131362178)).getText().toString());

        vlc.playPauseButton.performClick();
        assertTrue(App.waitFor(() -> cam.received("vodpause") && !cam.vodPlaying, 3000));
        assertTrue(vlc.timerFrozen);
        vlc.playPauseButton.performClick();
        assertTrue(App.waitFor(() -> cam.vodPlaying, 3000));
        // Forward moves the counter to 2, which equals the 2 s duration, so this reaches the end
        // and the cam is then paused.
        vlc.forwardButton.performClick();
        assertEquals(2, vlc.positionSeconds);
        assertTrue(App.waitFor(() -> cam.received("vodforward"), 3000));
        assertTrue("the end pauses the cam", App.waitFor(() -> !cam.vodPlaying, 3000));
        // Rewind from the end goes back to 0 at once; the cam's vodrewind follows on its own
        // thread.
        vlc.rewindButton.performClick();
        assertEquals(0, vlc.positionSeconds);
        assertTrue(App.waitFor(() -> cam.received("vodrewind"), 3000));

        // Next goes down the newest-first list, from 120100 to the older 120000, stopping the
        // current vod first.
        vlc.nextButton.performClick();
        assertTrue(App.waitFor(() -> "normal=REC2_20240101_120000.avi".equals(cam.vodFile) && vlc.player.isPlaying(), 5000));
        assertTrue(cam.received("vodstop"));
        // Pauses the new file; the requests are then cleared so the next press is checked alone.
        vlc.playPauseButton.performClick();
        cam.requests.clear();
        vlc.playPauseButton.performClick();
        // One second lets the resume's requests reach the cam before they are checked.
        App.idle(1000);
        assertTrue("the next file, not ended, resumes", cam.received("vodplay") && !cam.received("vodstop"));
        // Previous goes back up the list to 120100.
        vlc.previousButton.performClick();
        assertTrue(App.waitFor(() -> "normal=REC2_20240101_120100.avi".equals(cam.vodFile) && vlc.player.isPlaying(), 5000));
        vlc.channelButton.performClick();
        assertTrue(App.waitFor(() -> cam.received("vodch1?normal=REC2_20240101_120100.avi") && vlc.player.isPlaying(), 5000));
        assertEquals("rtsp://127.0.0.1:8554/ch3", playing(vlc.player).toString());

        // Fullscreen forces landscape; the first back below only leaves fullscreen, and a second
        // back is needed to close the player.
        vlc.fullscreenButton.performClick();
        assertTrue(vlc.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, vlc.getRequestedOrientation());
        vlc.backButton.performClick();
        assertFalse(vlc.fullscreen);
        assertFalse(vlc.isFinishing());
        cam.requests.clear();
        vlc.backButton.performClick();
        assertTrue(App.waitFor(vlc::isFinishing, 5000));
        // The player field is set to null once it is released, and before onStop runs.
        assertNull("released once, and let go before onStop", vlc.player);
        assertTrue(cam.received("vodstop"));
        assertEquals(null, cam.vodFile);
    }

    /** The kinds of the streams ffprobe finds in a file, sorted, e.g. "audio,video". */
    static String streams(File file) throws Exception {
        // csv=p=0 prints one bare codec_type per stream, one per line.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file.getPath()).start();
        // Output is read before waitFor so that a full output pipe cannot stall ffprobe; newlines
        // become commas, giving e.g. "audio,video".
        String out = new String(p.getInputStream().readAllBytes()).trim().replace("\n", ",");
        assertEquals(0, p.waitFor());
        return String.join(",", out);
    }

    /**
     * Job 4: save front+rear with audio downloads the recording (resuming with Range after a drop), moves it to Documents/Videos and
     * splits it into _F/_R clips in DCIM/IROAD; saving it again cuts the clips again. The save panel's Cancel takes a finger.
     */
    @Test
    public void saveClipDownloadsAndSplits() throws Exception {
        File dir = storage(THREE);
        connect(dir);
        ActivityVlcIROAD vlc = play(openList(), 1);
        assertTrue(App.waitFor(() -> vlc.player != null && vlc.player.isPlaying(), 5000));
        vlc.saveButton.performClick();
        // Opening the save panel pauses the cam's playback.
        assertTrue(App.waitFor(() -> cam.received("vodpause"), 3000));
        assertEquals(View.VISIBLE, vlc.cameraPanel.getVisibility());
        // App.tap goes through the touch area as a finger does, where performClick would skip it.
        App.tap(vlc.cancelButton);
        assertEquals(View.INVISIBLE, vlc.cameraPanel.getVisibility());
        vlc.saveButton.performClick();
        vlc.frontRearOption.performClick();
        assertEquals(View.VISIBLE, vlc.audioChoicePanel.getVisibility());
        cam.dropAfter = 10000; // the cam's Wi-Fi drops the first transfer after 10,000 bytes
        vlc.yesAudioLayout.performClick();

        File dcim = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/IROAD");
        File front = new File(dcim, "REC2_20240101_120100_F.avi"), rear = new File(dcim, "REC2_20240101_120100_R.avi");
        // Both clips must exist and be non-empty; up to 15 s covers the download, its resume and
        // the ffmpeg split.
        assertTrue(App.waitFor(() -> front.length() > 0 && rear.length() > 0, 15000));
        assertTrue(cam.received("file_access_flag?start"));
        assertTrue(cam.received("sd/normal/REC2_20240101_120100.avi"));
        File saved = AppConfig.getDocumentFile("Videos", "normal/REC2_20240101_120100.avi");
        // Each entry is the requested Range and the status: the first request, from byte 0, got
        // 200 and was cut at 10,000 bytes, then the resume from 10000 got 206 Partial Content.
        assertEquals(Arrays.asList("bytes=0- 200", "bytes=10000- 206"), cam.transfers);
        // The Documents copy must match the source byte for byte, proving the resumed part was
        // appended at the right offset.
        assertArrayEquals(Files.readAllBytes(new File(dir, THREE[1]).toPath()), Files.readAllBytes(saved.toPath()));
        // Each clip keeps one camera's video plus the audio.
        assertEquals("audio,video", streams(front));
        assertEquals("audio,video", streams(rear));
        assertEquals("Download complete.", vlc.downloadStatusText.getText().toString());

        // Closes the finished download panel; the clips are then deleted so the second save must
        // cut them again, with the Documents copy already in place.
        vlc.cancelDownloadLayout.performClick();
        assertTrue(front.delete() && rear.delete());
        vlc.saveButton.performClick();
        vlc.frontRearOption.performClick();
        vlc.yesAudioLayout.performClick();
        assertTrue("saved again", App.waitFor(() -> front.length() > 0 && rear.length() > 0, 15000));
    }

    /** Job 4: Cancel while the recording downloads stops the transfer: nothing lands in Documents nor DCIM/IROAD. */
    @Test
    public void saveClipCancelStopsTheDownload() throws Exception {
        connect(storage(THREE));
        ActivityVlcIROAD vlc = play(openList(), 1);
        assertTrue(App.waitFor(() -> vlc.player != null && vlc.player.isPlaying(), 5000));
        vlc.saveButton.performClick();
        vlc.frontRearOption.performClick();
        cam.holding = true; // the cam's Wi-Fi stalls the transfer
        vlc.yesAudioLayout.performClick();
        // The cancel is only pressed once the cam has the file request, so the transfer is really
        // under way when it is stopped.
        assertTrue(App.waitFor(() -> cam.received("sd/normal/REC2_20240101_120100.avi"), 5000));
        App.tap(vlc.cancelDownloadLayout);
        assertEquals(View.INVISIBLE, vlc.downloadPanel.getVisibility());
        // Releasing the hold after the cancel lets a transfer that was still running finish, which
        // the six-second wait below would then catch.
        cam.holding = false;
        File clip = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/IROAD/REC2_20240101_120100_F.avi");
        // assertFalse on the wait means neither the clip nor the Documents copy appeared in all 6
        // s.
        assertFalse(App.waitFor(() -> clip.exists() || AppConfig.getDocumentFile("Videos", THREE[1]).exists(), 6000));
        assertFalse("the transfer ended", AppConfig.getDocumentFile("__mzmz__", THREE[1]).exists());
    }

    /** Job 5: the calendar's month/day/hour pick keeps the loaded rows of that hour, with the more button hidden and idle; the Exit drawn then brings all back. */
    @Test
    public void dateFilterKeepsTheHourAndExitRestores() throws Exception {
        connect(storage("normal/REC2_20240101_120000.avi", "normal/REC2_20240101_121500.avi", "normal/REC2_20240101_130000.avi",
                "normal/REC2_20240201_120000.avi", "normal/REC2_20240102_120000.avi"));
        Sec2ArchiveMem list = openList();
        // All five recordings are on one page before filtering.
        assertEquals(5, list._viewList.getAdapter().getCount());
        App.tap(list._calendarButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ViewGroup picker = dialog.findViewById(R.id.single_day_picker);
        ((NumberPicker) picker.getChildAt(0)).setValue(1);
        ((NumberPicker) picker.getChildAt(1)).setValue(1);
        ((NumberPicker) picker.getChildAt(2)).setValue(12);
        // OK keeps the two loaded rows whose names carry month 1, day 1 and hour 12 (120000 and
        // 121500); the 13 o'clock one and the two on other days drop out.
        dialog.findViewById(R.id.btn_o).performClick();
        // 300 ms lets the dialog's dismissal and the list refresh run on the main thread.
        App.idle(300);
        assertFalse(dialog.isShowing());
        assertEquals(2, list._viewList.getAdapter().getCount());
        assertEquals("normal/REC2_20240101_121500.avi", list._viewList.getAdapter().getItem(0));
        assertEquals("normal/REC2_20240101_120000.avi", list._viewList.getAdapter().getItem(1));
        View more = list._v.findViewWithTag(Sec2Archive.TAG_BUTTON_DOT);
        // During the filter the more button is hidden, and the tap below proves it opens no sheet
        // either.
        assertEquals(0f, more.getAlpha(), 0);
        App.tap(more);
        assertNull("the more button does nothing during the search", Section._actionSheet);

        assertEquals(1f, list._cancelButton.getAlpha(), 0);
        // 0xff000000 is opaque black.
        assertEquals("Exit in black", 0xff000000, ((TextView) list._cancelButton).getCurrentTextColor());
        App.tap(list._cancelButton);
        // Exit reloads the list, so the full five rows return in a new adapter.
        assertTrue(App.waitFor(() -> list._viewList != null && list._viewList.getAdapter().getCount() == 5, 5000));
        assertEquals(1f, more.getAlpha(), 0);
        assertTrue(Section.getCurrentSection() instanceof Sec2ArchiveMem);
    }

    /** Taps, as a finger would, the item of the open sheet drawn with the text. */
    static void sheet(String text) {
        // Waits until the sheet is both open and accepting taps, since a tap before _tappable is
        // set would not be checked here.
        assertTrue(App.waitFor(() -> Section._actionSheet != null && Section._actionSheet._tappable, 5000));
        // The item's index k gives its tag, 100 + k; a missing text fails with the list of items
        // in the message.
        int k = Arrays.asList(Section._actionSheet.items).indexOf(text);
        assertTrue(text + " in " + Arrays.toString(Section._actionSheet.items), k >= 0);
        App.tap(Section._actionSheet._v.findViewWithTag(100 + k));
        // Waiting for the sheet to close keeps the next step from hitting the old sheet.
        assertTrue(App.waitFor(() -> Section._actionSheet == null, 5000));
    }

    /** Taps the list's rows as a finger would; in selection they are checked. */
    static void rows(Sec2ArchiveMem list, int... rows) {
        // Each row view is built fresh from the adapter; the three-argument performItemClick
        // passes the index as both position and id.
        for (int i : rows) list._viewList.performItemClick(list._viewList.getAdapter().getView(i, null, list._viewList), i, i);
    }

    /**
     * Job 6: the list's "more" button offers the date picker and selects rows, then "Download" lands each chosen recording byte for byte in
     * Documents/Videos (resumed after a drop) and nowhere else; the list then plays the copy; "Delete Download" deletes the copies.
     */
    @Test
    public void selectedRecordingsDownloadAndDelete() throws Exception {
        File dir = storage(THREE);
        connect(dir);
        Sec2ArchiveMem list = openList();
        View more = list._v.findViewWithTag(Sec2Archive.TAG_BUTTON_DOT);
        App.tap(more);
        sheet("Date");
        Dialog picker = ShadowDialog.getLatestDialog();
        // "Date" must open the standard date picker; it is dismissed unchanged before selection
        // starts.
        assertTrue(picker instanceof DatePickerDialog && picker.isShowing());
        picker.dismiss();
        App.tap(more);
        sheet("Select");
        // Rows 0 and 2 are the newest (THREE[2]) and the oldest (THREE[0]).
        rows(list, 0, 2);
        App.tap(more);
        cam.dropAfter = 10000;
        sheet("Download");
        File newest = AppConfig.getDocumentFile("Videos", THREE[2]), oldest = AppConfig.getDocumentFile("Videos", THREE[0]);
        // Waiting for the oldest file and the drawn "Download complete." ensures both transfers
        // have ended before the checks.
        assertTrue(App.waitFor(() -> oldest.exists() && App.drawn(Section.getCurrentSection()._v).contains("Download complete."), 20000));
        // The newest goes first and is resumed after the drop with 206; the oldest then downloads
        // in one 200 response, so dropAfter breaks only one transfer.
        assertEquals(Arrays.asList("bytes=0- 200", "bytes=10000- 206", "bytes=0- 200"), cam.transfers);
        assertArrayEquals(Files.readAllBytes(new File(dir, THREE[2]).toPath()), Files.readAllBytes(newest.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(dir, THREE[0]).toPath()), Files.readAllBytes(oldest.toPath()));
        File clip = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/IROAD/REC2_20240101_120000_F.avi");
        assertFalse("no clip is cut from a plain download", App.waitFor(clip::exists, 3000));
        // Closes the transfer screen; the wait below checks that the list is back on top and takes
        // taps again.
        App.tapTop(Sec5UpAndDown.TAG_BUTTON);
        assertTrue(App.waitFor(() -> Section.getCurrentSection() == list && list._tappable, 5000));

        App.tap(list._cancelButton);
        assertFalse(list._selecting);
        assertEquals("file://" + newest.getAbsolutePath(), play(list, 0).getIntent().getStringExtra("file_url"));

        App.tap(more);
        sheet("Select");
        rows(list, 0, 2);
        App.tap(more);
        // Deleting removes both local copies; the cam's recordings are untouched.
        sheet("Delete Download");
        assertFalse(newest.exists() || oldest.exists());

        // Again, from a cam that answers the resuming Range with the whole file and the oldest, gone meanwhile, with an empty 404.
        cam.ranges = false;
        // The source is deleted so that the cam answers the oldest's request with an empty 404.
        assertTrue(new File(dir, THREE[0]).delete());
        cam.transfers.clear();
        cam.dropAfter = 10000;
        App.tap(more);
        sheet("Download");
        assertTrue(App.waitFor(() -> App.drawn(Section.getCurrentSection()._v).contains("An error occurred while downloading."), 20000));
        // With ranges off, the resume from 10000 gets 200 and the whole file; the oldest's 404
        // leaves no entry here.
        assertEquals(Arrays.asList("bytes=0- 200", "bytes=10000- 200"), cam.transfers);
        // The newest still matches byte for byte, so the whole-file answer replaced the partial
        // data rather than being appended to it.
        assertArrayEquals(Files.readAllBytes(new File(dir, THREE[2]).toPath()), Files.readAllBytes(newest.toPath()));
        assertFalse(oldest.exists());
    }

    /** The transfer threads alive. */
    static long transferThreads() {
        // Counts across every thread of the process, so a finished but still-alive earlier
        // transfer would also be counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TransferManager.TransferThread && t.isAlive()).count();
    }

    /** Job 4: saved again twice within a second while the cam holds the first transfer, one transfer runs on, and the recording lands whole. */
    @Test
    public void savingAgainRunsOneTransfer() throws Exception {
        File dir = storage(THREE);
        connect(dir);
        ActivityVlcIROAD vlc = play(openList(), 1);
        assertTrue(App.waitFor(() -> vlc.player != null && vlc.player.isPlaying(), 5000));
        cam.holding = true;
        // Three full saves 100 ms apart, all while the first transfer is held.
        for (int i = 0; i < 3; i++) {
            vlc.saveButton.performClick();
            vlc.frontRearOption.performClick();
            vlc.yesAudioLayout.performClick();
            App.idle(100);
        }
        // A transfer must be in progress and exactly one TransferThread alive; a second started by
        // the repeats would make the count 2.
        assertTrue("one transfer runs", App.waitFor(() -> TransferManager.getTransferState() != TransferManager.TransferThread.State.NONE && transferThreads() == 1, 8000));
        cam.holding = false;
        File saved = AppConfig.getDocumentFile("Videos", THREE[1]);
        // Once the hold is lifted, the single transfer must finish and land the recording intact.
        assertTrue(App.waitFor(saved::exists, 10000));
        assertArrayEquals(Files.readAllBytes(new File(dir, THREE[1]).toPath()), Files.readAllBytes(saved.toPath()));
    }

    /** Job 3 without a list: the recording player plays the cam's live stream; back lets the released player go. */
    @Test
    public void recordingPlayerPlaysLiveWithoutAList() throws Exception {
        connect(storage("normal/"));
        // No list or file in the intent, so the player falls back to the cam's live ch0 stream.
        Intent intent = new Intent(main, ActivityVlcIROAD.class).putExtra("landscape", 1);
        ActivityVlcIROAD vlc = Robolectric.buildActivity(ActivityVlcIROAD.class, intent).setup().get();
        assertTrue(App.waitFor(() -> vlc.player != null && vlc.player.isPlaying(), 5000));
        assertEquals("ch0", cam.rtspChannel);
        assertEquals("rtsp://127.0.0.1:8554/ch0", playing(vlc.player).toString());
        // With no list there is no next file, so the press leaves playback running.
        vlc.nextButton.performClick(); // no next file: nothing happens
        assertTrue(vlc.player.isPlaying());
        vlc.backButton.performClick();
        // Back closes this player at once, unlike the list case where the first back could leave
        // fullscreen.
        assertTrue(vlc.isFinishing());
        assertNull("released once, and let go before onStop", vlc.player);
        // The live stream is stopped on another thread, so the cam's channel is waited on.
        assertTrue(App.waitFor(() -> cam.rtspChannel == null, 5000));
    }

    /** Job 4 with three cameras: saving the 3CH clip with audio asked for keeps the audio. */
    @Test
    public void saveThirdCameraClipWithAudio() throws Exception {
        // Set before connect, which copies it onto the cam.
        thirdCamera = true;
        // The REC3 name makes record add the third video stream.
        connect(storage("normal/REC3_20240101_120000.avi"));
        ActivityVlcIROAD vlc = play(openList(), 0);
        assertTrue(App.waitFor(() -> vlc.player != null && vlc.player.isPlaying(), 5000));
        vlc.saveButton.performClick();
        // With three cameras the save button opens cameraDialog, which holds the 3CH option.
        assertEquals(View.VISIBLE, vlc.cameraDialog.getVisibility());
        vlc.threeChCamOption.performClick();
        vlc.yesAudioLayout.performClick();
        File clip = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/IROAD/REC3_20240101_120000_3CH.avi");
        assertTrue(App.waitFor(() -> clip.length() > 0, 15000));
        assertEquals("audio,video", streams(clip));
    }
}
