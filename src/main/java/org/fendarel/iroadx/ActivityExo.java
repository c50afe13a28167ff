package org.fendarel.iroadx;

import L0.f_2;
import L0.i_2;
import L0.k_2;

import R.J0_2;
import R.V0_2;
import R.p0_2;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.source.K_2;
import com.google.android.exoplayer2.source.Y_2;
import com.google.android.exoplayer2.source.a_2;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.d_2;
import com.google.android.exoplayer2.ui.e_2;
import com.google.android.exoplayer2.upstream.r_2;
import com.google.android.exoplayer2.upstream.t_2;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.List;

/**
 * Full-screen player for the "urls" extra. The "track" extra gives the starting camera and "media"
 * the starting item. The activity finishes in onStop, so leaving it always ends playback rather
 * than pausing it.
 */
public class ActivityExo extends Activity
{
  static abstract class PlayerSettings
  {
    static boolean initialized;
    static float seekIncrementMs;

    /**
     * Reads the config only once per process. Later calls keep the first value even if the setting
     * changes.
     */
    static void init()
    {
      if (initialized)
        return;
      initialized = true;
      seekIncrementMs = AppUtils.getConfigFloat("VideoSeekIncrementMs", 5000f);
    }
  }

  V0_2 player;
  f_2 trackSelector;
  e_2 playerView;
  d_2 controllerView;
  ViewFactory.PanelHelper playbackHelper;
  ViewFactory.GestureOverlay overlayHelper;
  List urls;
  ViewGroup overlayContainer;
  ViewGroup toggleButton;
  ViewGroup rootLayout;
  int cameraIndex;
  int mediaIndex;

  private void refreshInfo()
  {
    updateInfoText(false);
  }

  private void hideControllerView()
  {
    controllerView.G();
  }

  private void showControllerView()
  {
    controllerView.Q();
  }

  /**
   * Hiding runs at the end of the 200 ms fade so the fade stays visible. The toggle is made
   * unclickable while faded so a hidden button cannot cycle the camera.
   */
  private void toggleControls()
  {
    if (controllerView.J())
    {
      controllerView.animate().withLayer().alpha(0f).setDuration(200).withEndAction(() -> hideControllerView());
      overlayContainer.animate().withLayer().alpha(0f).setDuration(200);
      toggleButton.setClickable(false);
    }
    else
    {
      controllerView.animate().withLayer().alpha(1f).setDuration(200).withStartAction(() -> showControllerView());
      overlayContainer.animate().withLayer().alpha(1f).setDuration(200);
      toggleButton.setClickable(true);
    }
  }

  private void onToggleClicked(View v)
  {
    cycleCamera();
  }

  private void refreshInfoAfterLayout()
  {
    updateInfoText(true);
  }

  /**
   * Returns the number of track groups on the first renderer whose type is 2. It falls back to 1
   * when there is no mapped info yet or no such renderer, so cycling always wraps to 0.
   */
  int getCameraCount()
  {
    final i_2.a_2 mappedTrackInfo = trackSelector.g();
    if (mappedTrackInfo != null)
    {
      for (int i = 0; i < mappedTrackInfo.c(); ++i)
      {
        int trackType = mappedTrackInfo.e(i);
        // 2: video renderer
        if (trackType == 2)
        {
          Y_2 trackGroups = mappedTrackInfo.f(i);
          return trackGroups.c;
        }
      }
    }
    return 1;
  }

  void cycleCamera()
  {
    // With 3 groups the index goes 0, 1, 2, 0.
    ++cameraIndex;
    if (cameraIndex >= getCameraCount())
      cameraIndex = 0;
    selectCamera(cameraIndex);
  }

  /**
   * camera is expected to be below getCameraCount(). This does nothing, and leaves cameraIndex
   * unchanged, while no mapped info exists.
   */
  void selectCamera(int camera)
  {
    final i_2.a_2 mappedTrackInfo = trackSelector.g();
    if (mappedTrackInfo == null)
      return;
    for (int i = 0; i < mappedTrackInfo.c(); ++i)
    {
      int trackType = mappedTrackInfo.e(i);
      // 2: video renderer
      if (trackType == 2)
      {
        f_2.e_2 params = trackSelector.u().i();
        params.P(i).T(i, false);
        {
          Y_2 trackGroups = mappedTrackInfo.f(i);
          f_2.f_3 override = new f_2.f_3(camera, 0);
          params.U(i, trackGroups, override);
          trackSelector.M(params);
          // Stored only after the parameters are applied.
          cameraIndex = camera;
          return;
        }
      }
    }
  }

  /**
   * Builds "labels [camera]". With no player or no current item the text is empty, which blanks
   * the title.
   */
  void updateInfoText(boolean includeRoot)
  {
    overlayHelper.update(includeRoot);
    final int w = rootLayout.getWidth();
    StringBuilder sb = new StringBuilder();
    if (player != null)
    {
      p0_2 mediaItem = player.U();
      if (mediaItem != null)
      {
        overlayContainer.getLayoutParams().width = w;
        toggleButton.setX(w - toggleButton.getWidth());
        toggleButton.setY(0f);
        toggleButton.setAlpha(getCameraCount() > 1 ? 1f : 0f);
        String filename = null;
        // Uses c when it has more than 4 characters, else d.a as text. If neither is available, no
        // label is built.
        if (mediaItem.c.length() > 4)
          filename = mediaItem.c;
        else if (mediaItem.d != null)
          filename = mediaItem.d.a.toString();
        if (filename != null)
        {
          // Expects at least three parts; empty second and third parts are skipped.
          String[] filenameParts = AppResources.getArchiveLabels(filename);
          sb.append(filenameParts[0]);
          if (filenameParts[1].length() > 0)
          {
            sb.append(" ");
            sb.append(filenameParts[1]);
          }
          if (filenameParts[2].length() > 0)
          {
            sb.append(" ");
            sb.append(filenameParts[2]);
          }
          int cameras = getCameraCount();
          if (cameras > 1)
          {
            sb.append(" [");
            // Above four cameras the label is numbered from 1 (index 4 shows 5). Otherwise indexes
            // 0 to 3 get fixed names.
            if (cameras > 4)
            {
              sb.append(AppUtils.localize("채널"));
              sb.append(cameraIndex + 1);
            }
            else
            {
              if (cameraIndex == 0)
                sb.append(AppUtils.localize("전방"));
              if (cameraIndex == 1)
                sb.append(AppUtils.localize("후방"));
              if (cameraIndex == 2)
                sb.append(AppUtils.localize("CAM2"));
              if (cameraIndex == 3)
                sb.append(AppUtils.localize("CAM3"));
            }
            sb.append("]");
          }
        }
      }
    }
    // Tag 10 is the title text created in onCreate.
    ViewFactory.setTagTextAligned(overlayContainer, 10, sb.toString(), 0);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // The 100 ms delay gives the layout time to take the new size before widths are read.
    ViewFactory.runOnUiThreadDelayed(() -> refreshInfo(), 100);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    PlayerSettings.init();
    urls = getIntent().getStringArrayListExtra("urls");
    cameraIndex = getIntent().getIntExtra("track", 0);
    mediaIndex = getIntent().getIntExtra("media", 0);
    rootLayout = new FrameLayout(this);
    rootLayout.setKeepScreenOn(true);
    rootLayout.setBackgroundColor(Color.BLACK);
    setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    trackSelector = new f_2(this);
    // Both seek increments come from the float setting, truncated to whole milliseconds, e.g.
    // 5000.7 becomes 5000.
    player = new V0_2.b_2(this).C(trackSelector).B(Float.valueOf(PlayerSettings.seekIncrementMs).longValue()).A(Float.valueOf(PlayerSettings.seekIncrementMs).longValue()).z();
    playerView = new e_2(this);
    playerView.setUseController(false);
    playerView.setPlayer(player);
    rootLayout.addView(playerView);
    overlayHelper = new ViewFactory.GestureOverlay(this, rootLayout, playerView, () -> toggleControls());
    playbackHelper = new ViewFactory.PanelHelper(this, rootLayout);
    controllerView = new d_2(this);
    controllerView.setPlayer(player);
    controllerView.setShowTimeoutMs(0);// no auto hide
    rootLayout.addView(controllerView);
    // title bar using just color and text views
    final float menubarHeight = AppUtils.minSize * 2 + AppUtils.textSize * 2;
    final float btnsize = menubarHeight;
    overlayContainer = ViewFactory.addColorPanel(rootLayout, 0, 0, AppUtils.screenWidth, menubarHeight, 0x80000000);
    ViewFactory.addSingleLineText(overlayContainer, "", AppUtils.minSize, (menubarHeight - AppUtils.textSize) / 2.f, AppUtils.textSize, Color.WHITE, Gravity.NO_GRAVITY).setTag(10);
    toggleButton = ViewFactory.addColorPanel(overlayContainer, 0, 0, btnsize, btnsize, Color.TRANSPARENT);
    toggleButton.setOnClickListener((v1) -> onToggleClicked(v1));
    if (ViewFactory.addScaledImageBitmap(toggleButton, AppUtils.loadBitmap(AppResources.channelImage), btnsize / 2.f, btnsize / 2.f, AppUtils.textSize * 2) == null)
      ViewFactory.addScaledImageResource(toggleButton, R.drawable.ic_channel, btnsize / 2.f, btnsize / 2.f, AppUtils.textSize * 2);
    // Posted so it runs after the first layout pass, when rootLayout.getWidth() is no longer 0.
    rootLayout.post(() -> refreshInfoAfterLayout());
    player.A(new J0_2.e_2()
    {
      @Override
      public void onPositionDiscontinuity(J0_2.f_2 oldPosition, J0_2.f_2 newPosition, int reason)
      {
      }

      @Override
      public void onPlaybackStateChanged(int state)
      {
        // 2: buffering
        playbackHelper.setSpinnerEnabled(state == 2);
      }

      @Override
      public void onMediaItemTransition(p0_2 mediaItem, int reason)
      {
        updateInfoText(false);
      }

      @Override
      public void onTracksChanged(Y_2 trackGroups, k_2 trackSelections)
      {
        // Re-applies the current camera on every track change, so the chosen index carries over to
        // the next item.
        selectCamera(cameraIndex);
        updateInfoText(false);
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    player.i1();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    String userAgent = Util.getUserAgent(this, AppUtils.localize(AppResources.appName));
    // create media source for each url
    K_2.b_2 httpFactory = new K_2.b_2(
        new t_2(userAgent, 3000, 3000, true));
    K_2.b_2 fileFactory = new K_2.b_2(
        new r_2(this, userAgent));
    for (int i = 0; i < urls.size(); ++i)
    {
      a_2 mediaSource;
      String url_s = (String) urls.get(i);
      // Bare paths are resolved in order: existing file, then the Videos folder, then a storage
      // url. A result matching none of the three prefixes adds no source, so later items shift
      // down and mediaIndex counts only added sources.
      if (!url_s.startsWith("http") && !url_s.startsWith("file://") && !url_s.startsWith("rtsp://"))
      {
        // add file prefix for local files
        if (new File(url_s).exists())
        {
          url_s = "file://" + url_s;
        }
        else
        {
          // bare filenames: look in the Videos folder first, else build the storage url
          File fd = AppUtils.getDocumentFile("Videos", url_s);
          if (fd.exists())
            url_s = "file://" + fd.getAbsolutePath();
          else
            url_s = AppResources.buildStorageUrl(url_s);
        }
      }
      if (url_s.startsWith("http"))
      {
        mediaSource = httpFactory.createMediaSource(p0_2.e(url_s));
        player.R0(mediaSource);
      }
      else if (url_s.startsWith("file://"))
      {
        mediaSource = fileFactory.createMediaSource(p0_2.e(url_s));
        player.R0(mediaSource);
      }
      else if (url_s.startsWith("rtsp://"))
      {
        mediaSource = new RtspMediaSource.Factory().createMediaSource(p0_2.e(url_s));
        player.R0(mediaSource);
      }
    }
    player.t1(true);
    player.h(mediaIndex, 0);
    player.a();
    player.c0();
    // The spinner is shown before any state callback; onPlaybackStateChanged clears it once the
    // state is not 2.
    playbackHelper.setSpinnerEnabled(true);
    playbackHelper.setVisibleAnimated(true);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    player.i0();
    playbackHelper.setVisibleAnimated(false);
    // Finishing here means a return to the app starts a fresh activity; the player is handled in
    // onDestroy.
    finish();
  }
}
