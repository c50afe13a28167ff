/*
 * Plays a list of video URLs full screen with ExoPlayer and lets the user switch between the
 * camera tracks of a multi-camera recording. onCreate reads the URL list and the starting camera
 * and media indexes from the intent. It then stacks the player view, zoom and pan handling, a
 * loading overlay, the playback controls and a translucent title bar on a black FrameLayout.
 * onStart turns each URL into a media source and starts playback, and onStop stops the player and
 * finishes the activity. Each video track group counts as one camera: onTracksChanged re-applies
 * the stored cameraIndex as a track override, and updateInfoText rebuilds the title text and the
 * toggle button's position and visibility.
 */
package org.fendarel.iroadx;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.List;

public class ActivityExo extends Activity
{
  /**
   * Holds the seek step shared by all instances; the first init call reads it from the app config,
   * and later calls return at once.
   */
  static abstract class PlayerSettings
  {
    static boolean initialized;
    static float seekIncrementMs;

    static void init()
    {
      if (initialized)
        return;
      initialized = true;
      // Falls back to 5000 ms when the config has no VideoSeekIncrementMs entry; onCreate casts it
      // to long and uses it for both seek directions.
      seekIncrementMs = AppConfig.getConfigFloat("VideoSeekIncrementMs", 5000f);
    }
  }

  SimpleExoPlayer player;
  DefaultTrackSelector trackSelector;
  PlayerView playerView;
  PlayerControlView controllerView;
  ViewUtils.LoadingOverlay loadingOverlay;
  ViewUtils.ZoomPanController zoomController;
  /**
   * Raw list read from the "urls" string-array extra; onStart casts each element to String.
   */
  List urls;
  ViewGroup overlayContainer;
  ViewGroup toggleButton;
  ViewGroup rootLayout;
  /**
   * Index of the video track group on screen; it starts from the "track" extra, cycleCamera wraps
   * it and selectCamera applies it.
   */
  int cameraIndex;
  /**
   * Playlist position that playback starts at, taken from the "media" extra.
   */
  int mediaIndex;

  private void refreshInfo()
  {
    updateInfoText(false);
  }

  private void hideControllerView()
  {
    controllerView.hide();
  }

  private void showControllerView()
  {
    controllerView.show();
  }

  /**
   * Fades the controls and the title bar together over 200 ms; onCreate hands it to the zoom
   * controller as its tap callback.
   */
  private void toggleControls()
  {
    if (controllerView.isVisible())
    {
      // The controller is hidden only when the fade ends, so it stays visible while it fades out.
      controllerView.animate().withLayer().alpha(0f).setDuration(200).withEndAction(() -> hideControllerView());
      overlayContainer.animate().withLayer().alpha(0f).setDuration(200);
      // The toggle button sits in the faded title bar, so it stops taking clicks while that bar is
      // invisible.
      toggleButton.setClickable(false);
    }
    else
    {
      // The controller is shown when the fade starts, so the fade-in can be seen.
      controllerView.animate().withLayer().alpha(1f).setDuration(200).withStartAction(() -> showControllerView());
      overlayContainer.animate().withLayer().alpha(1f).setDuration(200);
      toggleButton.setClickable(true);
    }
  }

  private void onToggleClicked(View v)
  {
    cycleCamera();
  }

  /**
   * Unlike refreshInfo this also resets the zoom; onCreate posts it once to run after the first
   * layout.
   */
  private void refreshInfoAfterLayout()
  {
    updateInfoText(true);
  }

  /**
   * Returns the number of track groups on the first video renderer, and each group is treated as
   * one camera; returns 1 before tracks are mapped or when there is no video renderer.
   */
  int getCameraCount()
  {
    final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (mappedTrackInfo != null)
    {
      for (int i = 0; i < mappedTrackInfo.getRendererCount(); ++i)
      {
        int trackType = mappedTrackInfo.getRendererType(i);
        // 2: video renderer
        if (trackType == 2)
        {
          TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
          return trackGroups.length;
        }
      }
    }
    return 1;
  }

  /**
   * Advances to the next camera and wraps, so with 3 cameras the index goes 0, 1, 2, 0.
   */
  void cycleCamera()
  {
    ++cameraIndex;
    if (cameraIndex >= getCameraCount())
      cameraIndex = 0;
    selectCamera(cameraIndex);
  }

  /**
   * Does nothing until the track selector has mapped tracks; onTracksChanged calls it again once
   * they are mapped, which is how the starting "track" extra takes effect.
   */
  void selectCamera(int camera)
  {
    final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
    if (mappedTrackInfo == null)
      return;
    for (int i = 0; i < mappedTrackInfo.getRendererCount(); ++i)
    {
      int trackType = mappedTrackInfo.getRendererType(i);
      // 2: video renderer
      if (trackType == 2)
      {
        DefaultTrackSelector.ParametersBuilder params = trackSelector.getParameters().buildUpon();
        // Clears earlier overrides for this renderer and enables it, so only the new override
        // applies.
        params.clearSelectionOverrides(i).setRendererDisabled(i, false);
        {
          TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
          // Picks track 0 within group number camera, so the caller has to pass an index below
          // getCameraCount.
          DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(camera, 0);
          params.setSelectionOverride(i, trackGroups, override);
          trackSelector.setParameters(params);
          cameraIndex = camera;
          return;
        }
      }
    }
  }

  /**
   * Applies the zoom, lays out the title bar for the current root width and rebuilds its text,
   * e.g. "A B C [label]" from the three parts returned by DeviceController.getVideoInfo, plus a
   * camera label when there are several cameras. With no player or no current item the text is set
   * empty.
   */
  void updateInfoText(boolean resetZoom)
  {
    zoomController.applyTransform(resetZoom);
    final int w = rootLayout.getWidth();
    StringBuilder sb = new StringBuilder();
    if (player != null)
    {
      MediaItem mediaItem = player.getCurrentMediaItem();
      if (mediaItem != null)
      {
        // The width follows the root so the bar spans the screen after rotation; the toggle button
        // is pinned to the bar's top right corner.
        overlayContainer.getLayoutParams().width = w;
        toggleButton.setX(w - toggleButton.getWidth());
        toggleButton.setY(0f);
        // With a single camera the button is made invisible but is not removed.
        toggleButton.setAlpha(getCameraCount() > 1 ? 1f : 0f);
        String filename = null;
        // Uses mediaId when it has more than 4 characters, else playbackProperties.uri. If neither is
        // available, no label is built.
        if (mediaItem.mediaId.length() > 4)
          filename = mediaItem.mediaId;
        else if (mediaItem.playbackProperties != null)
          filename = mediaItem.playbackProperties.uri.toString();
        if (filename != null)
        {
          String[] filenameParts = DeviceController.getVideoInfo(filename);
          sb.append(filenameParts[0]);
          // Empty second and third parts are skipped, so no double spaces appear.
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
            // Above four cameras a numbered label with a 1-based index is shown, so cameraIndex 5
            // appears as 6.
            if (cameras > 4)
            {
              sb.append(AppConfig.localize("채널"));
              sb.append(cameraIndex + 1);
            }
            else
            {
              // With two to four cameras, indexes 0 to 3 each map to a fixed localized label.
              if (cameraIndex == 0)
                sb.append(AppConfig.localize("전방"));
              if (cameraIndex == 1)
                sb.append(AppConfig.localize("후방"));
              if (cameraIndex == 2)
                sb.append(AppConfig.localize("CAM2"));
              if (cameraIndex == 3)
                sb.append(AppConfig.localize("CAM3"));
            }
            sb.append("]");
          }
        }
      }
    }
    // Writes into the TextView tagged 10 that onCreate placed in the title bar.
    ViewUtils.setTagTextAligned(overlayContainer, 10, sb.toString(), 0);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Waits 100 ms so the new size is in place before rootLayout.getWidth is read; the zoom is
    // kept.
    ViewUtils.runOnUiThreadDelayed(() -> refreshInfo(), 100);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    PlayerSettings.init();
    // onStart iterates this list with no null check, so the extra is required.
    urls = getIntent().getStringArrayListExtra("urls");
    cameraIndex = getIntent().getIntExtra("track", 0);
    mediaIndex = getIntent().getIntExtra("media", 0);
    rootLayout = new FrameLayout(this);
    rootLayout.setKeepScreenOn(true);
    rootLayout.setBackgroundColor(Color.BLACK);
    setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    trackSelector = new DefaultTrackSelector(this);
    // The same seek step is used for seeking back and for seeking forward.
    player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setSeekBackIncrementMs((long) PlayerSettings.seekIncrementMs).setSeekForwardIncrementMs((long) PlayerSettings.seekIncrementMs).build();
    playerView = new PlayerView(this);
    playerView.setUseController(false);
    playerView.setPlayer(player);
    rootLayout.addView(playerView);
    zoomController = new ViewUtils.ZoomPanController(this, rootLayout, playerView, () -> toggleControls());
    loadingOverlay = new ViewUtils.LoadingOverlay(this, rootLayout);
    controllerView = new PlayerControlView(this);
    controllerView.setPlayer(player);
    controllerView.setShowTimeoutMs(0);// no auto hide
    rootLayout.addView(controllerView);
    // title bar using just color and text views
    final float menubarHeight = AppConfig.minSize * 2 + AppConfig.textSize * 2;
    // Buttons are square with the bar's height; with minSize 10 and textSize 20 the bar is 60 high
    // and the text starts at y 20, which centers it.
    final float btnsize = menubarHeight;
    overlayContainer = ViewUtils.addColorPanel(rootLayout, 0, 0, AppConfig.screenWidth, menubarHeight, 0x80000000);
    // Tag 10 lets updateInfoText find this TextView later.
    ViewUtils.addSingleLineText(overlayContainer, "", AppConfig.minSize, (menubarHeight - AppConfig.textSize) / 2.f, AppConfig.textSize, Color.WHITE, Gravity.NO_GRAVITY).setTag(10);
    toggleButton = ViewUtils.addColorPanel(overlayContainer, 0, 0, btnsize, btnsize, Color.TRANSPARENT);
    toggleButton.setOnClickListener((v1) -> onToggleClicked(v1));
    // Uses the device-specific channel image when it loads, and the bundled ic_channel drawable
    // otherwise.
    if (ViewUtils.addScaledImageBitmap(toggleButton, AppConfig.loadBitmap(DeviceController.channelImage), btnsize / 2.f, btnsize / 2.f, AppConfig.textSize * 2) == null)
      ViewUtils.addScaledImageResource(toggleButton, R.drawable.ic_channel, btnsize / 2.f, btnsize / 2.f, AppConfig.textSize * 2);
    // Posted so it runs after the first layout, when rootLayout has a real width.
    rootLayout.post(() -> refreshInfoAfterLayout());
    player.addListener(new Player.Listener()
    {
      @Override
      public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason)
      {
      }

      @Override
      public void onPlaybackStateChanged(int state)
      {
        // The spinner is shown only while the player is buffering.
        loadingOverlay.setSpinnerEnabled(state == Player.STATE_BUFFERING);
      }

      @Override
      public void onMediaItemTransition(MediaItem mediaItem, int reason)
      {
        updateInfoText(false);
      }

      @Override
      public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
      {
        // Track groups can change from one media item to the next, so the chosen camera is applied
        // again and the label is refreshed.
        selectCamera(cameraIndex);
        updateInfoText(false);
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Releases the player created in onCreate; it cannot be used after this.
    player.release();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Both data source factories share this user agent, built from the localized app name; the
    // HTTP factory uses 3000 ms connect and read timeouts and allows cross-protocol redirects.
    String userAgent = Util.getUserAgent(this, AppConfig.localize(DeviceController.appName));
    // create media source for each url
    ProgressiveMediaSource.Factory httpFactory = new ProgressiveMediaSource.Factory(
        new DefaultHttpDataSourceFactory(userAgent, 3000, 3000, true));
    ProgressiveMediaSource.Factory fileFactory = new ProgressiveMediaSource.Factory(
        new DefaultDataSourceFactory(this, userAgent));
    for (int i = 0; i < urls.size(); ++i)
    {
      MediaSource mediaSource;
      String url_s = (String) urls.get(i);
      // A string with no known scheme is resolved in this order: an existing path becomes a file
      // URL, then a file of that name in the Videos document folder, then a storage URL from
      // DeviceController.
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
          File fd = AppConfig.getDocumentFile("Videos", url_s);
          if (fd.exists())
            url_s = "file://" + fd.getAbsolutePath();
          else
            url_s = DeviceController.buildStorageUrl(url_s);
        }
      }
      // The "http" prefix also matches https; a URL that matches none of the three prefixes adds
      // no source.
      if (url_s.startsWith("http"))
      {
        mediaSource = httpFactory.createMediaSource(MediaItem.fromUri(url_s));
        player.addMediaSource(mediaSource);
      }
      else if (url_s.startsWith("file://"))
      {
        mediaSource = fileFactory.createMediaSource(MediaItem.fromUri(url_s));
        player.addMediaSource(mediaSource);
      }
      else if (url_s.startsWith("rtsp://"))
      {
        mediaSource = new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(url_s));
        player.addMediaSource(mediaSource);
      }
    }
    player.setPlayWhenReady(true);
    // Seeking before prepare sets the item and the position that playback starts from.
    player.seekTo(mediaIndex, 0);
    player.prepare();
    player.play();
    // The spinner is shown before any state callback; onPlaybackStateChanged clears it once the
    // state is not Player.STATE_BUFFERING.
    loadingOverlay.setSpinnerEnabled(true);
    loadingOverlay.setVisibleAnimated(true);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    player.stop();
    loadingOverlay.setVisibleAnimated(false);
    // Finishing here means leaving the screen ends playback instead of resuming it; onDestroy then
    // releases the player.
    finish();
  }
}
