/*
 * Plays an ad video inside a banner next to a white frame, and cross-fades up to three end-card
 * images over it as playback passes each card's start time. Attaching marks the view active, and
 * once a SurfaceView or TextureView surface exists, a delayed prepare task asks the player
 * controller to play the ad's video file into it. After preparation, a 33 ms poll waits until
 * playback is running and a first frame counts as shown, then startPlayback begins a 500 ms update
 * loop. That loop feeds the current position to every registered playback callback, one of which
 * switches end cards. Detaching, errors and completion stop these loops, and the callbacks are
 * resumed or released as the ad is shown or hidden.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.ads.sdk.config.AdConfig;
import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.VideoAsset;
import com.ad.stream.model.option.AdOption;
import com.a.d.engine.PlayerController;
import com.a.d.imagecache.VideoProgressTracker;
import com.ads.sdk.ui.view.AdImageView;
import com.ads.sdk.ui.view.VideoTextureView;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.ads.util.ViewUtils;
import com.lannetro.cache.AdPlaybackTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class BannerVideoView extends BaseAdView
{

   /**
    * Only one of textureView or surfaceView is created, chosen by AdConfig.useSurfaceView. surface
    * is the one prepareRunnable plays into, and surfaceReady records that a surface has been
    * delivered at least once.
    */
   protected VideoTextureView textureView = null;
   protected Surface surface = null;
   protected boolean surfaceReady = false;

   /**
    * Set by startPlayback and cleared by stopPlayback; onPlaybackError only stops playback when
    * this is true.
    */
   protected boolean playing = false;

   /**
    * True between a successful attachView and detachView; surface callbacks and the polling tasks
    * only start or continue playback while it is set.
    */
   protected boolean active = false;

   /**
    * endCardTimes and endCardViews are built from the same ENDCARD1..3 checks in the same order,
    * so index i of one matches index i of the other. An endCardIndex of -1 means no card is
    * visible yet.
    */
   private ArrayList<Integer> endCardTimes = null;
   private ArrayList<AdImageView> endCardViews = null;
   private int endCardIndex = -1;

   /**
    * Kept so detachView can cancel a cross-fade that is still running.
    */
   private ViewPropertyAnimator fadeInAnimation = null;
   private ViewPropertyAnimator fadeOutAnimation = null;

   protected VideoProgressTracker progressTracker = null;

   /**
    * initEndCards runs here, before any views exist, so the timings are ready when attachToLayout
    * builds the card views.
    */
   public BannerVideoView(Context ctx, AdType type, AdSlot config, AdFactory.AdEventListener listener)
   {
      super(ctx, type, config, listener);
      initEndCards();
   }

   /**
    * Playback position as last read from the player; it is accepted only within 0..duration.
    * duration stays -1 until progressRunnable first reads it from a playing player.
    */
   private int position = 0;
   /**
    * Set when a first frame counts as shown; progressRunnable waits for it before calling
    * startPlayback.
    */
   private boolean updatePending = false;
   private int duration = -1;
   private SurfaceView surfaceView = null;

   private SurfaceHolder surfaceHolder = null;
   private SurfaceHolder.Callback surfaceCallback = null;
   /**
    * Posted by scheduleStart; does nothing until a surface exists, so an early run is harmless.
    */
   protected Runnable prepareRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (playerController != null && surface != null)
         {
            // Stops a previous playback of the same ad key before starting anew, always from
            // position 0.
            if (playerController.isPlaying(adKey))
               playerController.stopIfCurrent(adKey);
            position = 0;
            VideoAsset asset = (VideoAsset) adData.getAsset(AssetType.VIDEO);
            // On each progress event the position restarts at 0, the progress tracker ends one
            // session and starts the next, and the renderer gets the reported start value.
            PlayerController.ProgressCallback callback = new PlayerController.ProgressCallback()
            {
               @Override
               public void onProgress(int start)
               {
                  position = 0;
                  if (progressTracker != null)
                  {
                     progressTracker.notifyEnd();
                     progressTracker.notifyStart();
                  }
                  if (renderer != null)
                     renderer.finishPlayback(start);
               }
            };
            // The SurfaceView branch plays into the holder and the TextureView branch into the
            // wrapping Surface, and they pass opposite values for the boolean flag. Both use
            // volume 0.0f and the file under the FileStorage root path.
            if (AdConfig.useSurfaceView)
               playerController.playHolder(renderer, adKey, surfaceHolder, 0.0f, FileStorage.getInstance(context).getRootPath() + asset.getFileName(), false, position, preparedListener, completionListener, errorListener, callback);
            else
               playerController.playSurface(renderer, adKey, surface, 0.0f, FileStorage.getInstance(context).getRootPath() + asset.getFileName(), true, position, preparedListener, completionListener, errorListener, callback);
         }
      }
   };

   /**
    * The three MediaPlayer listeners only forward to this view's methods, so subclasses can change
    * behaviour by overriding those methods.
    */
   private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
   {
      @Override
      public void onPrepared(MediaPlayer mp)
      {
         onVideoPrepared();
      }
   };

   private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
   {
      @Override
      public void onCompletion(MediaPlayer mp)
      {
         stopPlayerOnCompletion(mp);
      }
   };

   private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
   {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra)
      {
         return BannerVideoView.this.onPlaybackError(mp, what, extra);
      }
   };

   private void stopPlayerOnCompletion(MediaPlayer mp)
   {
      this.stopPlayback();
   }

   /**
    * Reads the duration stored with the video asset, not the player's value, because it is needed
    * before any playback, when end-card times are spread out.
    */
   private int getVideoDuration()
   {
      VideoAsset asset = (VideoAsset) adData.getAsset(AssetType.VIDEO);
      return asset.getDuration();
   }

   private void initEndCards()
   {
      // Construct end card timings.
      endCardTimes = new ArrayList<Integer>();

      dismissItems = new ArrayList<PlaybackCallback>();

      if (adData.hasAsset(AssetType.ENDCARD1))
      {
         double val = adData.getOption(AdOption.PRESENTATION_TIME1);
         // Option values are floored to whole ints, so a presentation time of 4.7 becomes 4.
         endCardTimes.add((int) Math.floor(val));
      }
      if (adData.hasAsset(AssetType.ENDCARD2))
      {
         double val = adData.getOption(AdOption.PRESENTATION_TIME2);
         endCardTimes.add((int) Math.floor(val));
      }
      if (adData.hasAsset(AssetType.ENDCARD3))
      {
         double val = adData.getOption(AdOption.PRESENTATION_TIME3);
         endCardTimes.add((int) Math.floor(val));
      }

      // A first end card at time 0 is shown from the start.
      if (endCardTimes.get(0) == 0)
      {
         endCardIndex = 0;
         int duration = getVideoDuration();
         // Set start-time for those endcards not already set.
         for (int i = 0; i < endCardTimes.size(); i++)
         {
            if (i == 0)
               continue;
            if (endCardTimes.get(i) == 0)
            {
               // Spread the unset end cards evenly over the video duration.
               endCardTimes.set(i, (int) Math.floor((float) i / endCardTimes.size() * duration));
            }
         }
      }
      else
      {
         // With no card at time 0, nothing is shown until playback reaches the first card's time.
         endCardIndex = -1;
      }
   }

   /**
    * Builds one image view per present ENDCARD asset, in the same order as endCardTimes. Each is
    * full-width and banner-high, centred, and transparent until its image loads.
    */
   private ArrayList<AdImageView> createEndCardViews()
   {
      AssetType[] endCardSet = { AssetType.ENDCARD1, AssetType.ENDCARD2, AssetType.ENDCARD3 };
      ArrayList<AdImageView> endCards = new ArrayList<AdImageView>();

      for (AssetType assetType : endCardSet)
      {
         if (adData.hasAsset(assetType))
         {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getBannerHeight());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            AdImageView endCardView = createImageView(getBannerWidth(), getBannerHeight(), params);

            endCardView.setBackgroundColor(Color.TRANSPARENT);
            loadImage(assetType, endCardView);
            endCards.add(endCardView);
         }
      }
      return endCards;
   }

   /**
    * Shows only the card at endCardIndex and hides the rest, so with index -1 every card starts
    * hidden.
    */
   private void updateEndCardVisibility()
   {
      if (endCardViews != null)
      {
         for (int i = 0; i < endCardViews.size(); i++)
         {
            if (i == this.endCardIndex)
            {
               endCardViews.get(i).setVisibility(View.VISIBLE);
            }
            else
            {
               endCardViews.get(i).setVisibility(View.GONE);
            }
         }
      }
   }

   private void onVideoPrepared()
   {
      // Frames rendered before prepare must not count as the first frame. A SurfaceView reports
      // no frames, so there playback counts as shown once prepared.
      updatePending = AdConfig.useSurfaceView;
      // Starts the 33 ms poll only while attached, so a player that finishes preparing after
      // detachView does not start the update loop.
      if (mainHandler != null && active)
         mainHandler.postDelayed(progressRunnable, 33);
   }

   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         // The poll ends quietly once the view is detached or the handler or controller is gone.
         if (playerController == null || mainHandler == null || !active)
            return;
         if (playerController.isPlaying(adKey))
         {
            // Duration is read from the player only once and passed to the renderer, which also
            // bounds the positions updatePosition accepts.
            if (duration == -1)
            {
               duration = playerController.getDuration();
               if (renderer != null)
                  renderer.setDuration(duration);
            }

            if (updatePending)
            {
               // Returns without reposting, so the 33 ms poll hands over to the 500 ms update loop
               // exactly once per preparation.
               startPlayback();
               return;
            }
         }
         mainHandler.postDelayed(progressRunnable, 33);
      }
   };

   protected Runnable updateRunnable = new Runnable()
   {
      @Override
      public void run()
      {

         // Another ad now owns the player, so this view detaches itself and stops rescheduling
         // this task.
         if (!playerController.isCurrentSource(adKey))
         {
            // The player no longer holds this ad.
            detachView();
            return;
         }

         updatePosition();

         if (renderer != null && playerController.isPlaying(adKey))
         {
            // The renderer is marked started only while the player is not muted, so playback that
            // stays muted never sets it.
            if (!renderer.isStarted())
            {
               if (!playerController.isMuted())
                  renderer.setStarted(true);
            }
         }

         // Every callback, including the renderer, the progress tracker and the end-card switcher,
         // gets the same position on each 500 ms tick.
         for (PlaybackCallback item : dismissItems)
            item.onProgress(position);

         if (mainHandler != null)
            mainHandler.postDelayed(updateRunnable, 500);
      }
   };

   private void updatePosition()
   {
      if (playerController.isPlaying(adKey))
      {
         int curPosition = playerController.getCurrentPosition();
         // Rejects negative readings and readings past the known duration, keeping the previous
         // position instead.
         if (curPosition >= 0 && curPosition <= this.duration)
         {
            position = curPosition;
         }
      }
   }

   /**
    * Callbacks are resumed only when the base class accepts the state change.
    */
   @Override
   public boolean markShown()
   {
      if (!super.markShown())
         return false;
      if (dismissItems != null && dismissItems.size() > 0)
         for (PlaybackCallback item : dismissItems)
            item.resume();
      return true;
   }

   @Override
   public boolean markHidden()
   {
      // Callbacks are released only when the base class accepts the hide.
      if (!super.markHidden())
         return false;
      if (dismissItems != null && dismissItems.size() > 0)
         for (PlaybackCallback item : dismissItems)
            item.release();
      return true;
   }

   @Override
   public int getLayoutWidth()
   {
      return this.getBannerWidth();
   }

   @Override
   public int getLayoutHeight()
   {
      return this.getBannerHeight();
   }

   protected void startPlayback()
   {
      // Posting updateRunnable immediately gives the callbacks a first position right away, before
      // the 500 ms rhythm begins.
      playing = true;

      if (this.mainHandler != null)
         mainHandler.post(updateRunnable);

      if (this.progressTracker != null)
         this.progressTracker.notifyStart();

      if (renderer != null)
      {
         // The renderer starts its volume timer and is muted before it is told playback started.
         renderer.startVolumeTimer();
         renderer.mutePlayback();
         renderer.onPlaybackStarted();
      }
   }

   /**
    * Creates a new BannerVideoView for each createAd call.
    */
   public static class Factory implements AdFactory
   {
      @Override
      public BaseAdView createAd(Context ctx, AdType type, AdSlot config, AdFactory.AdEventListener listener)
      {
         return new BannerVideoView(ctx, type, config, listener);
      }
   }

   /**
    * Pauses callbacks and cancels both polling tasks but not a pending prepareRunnable, which
    * detachView removes separately.
    */
   protected void stopPlayback()
   {
      playing = false;
      if (dismissItems != null)
         for (PlaybackCallback item : dismissItems)
            item.pause();

      if (this.mainHandler != null)
      {
         mainHandler.removeCallbacks(progressRunnable);
         mainHandler.removeCallbacks(updateRunnable);
      }

   }

   @Override
   public void attachToLayout(RelativeLayout layout)
   {
      super.attachToLayout(layout);
      // The frame is 2 units larger than the video and shifted 1 unit left, so it reaches 1 unit
      // past each edge of the video view and shows as a white border around it.
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizeProvider.getDimension(ConfigKey.BANNER_VIDEO_WIDTH) + 2, sizeProvider.getDimension(ConfigKey.BANNER_VIDEO_HEIGHT) + 2);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      layoutParams.leftMargin = sizeProvider.getDimension(ConfigKey.BANNER_VIDEO_MARGIN) - 1;
      View frameView = new View(context);
      frameView.setBackgroundColor(Color.WHITE);
      frameView.setLayoutParams(layoutParams);
      View view = createVideoView();
      // End cards are added to the layout before the frame and video views.
      this.endCardViews = createEndCardViews();
      updateEndCardVisibility();

      for (AdImageView endCard : endCardViews)
      {
         layout.addView(endCard);
         endCard.setOnClickListener(clickListener);
      }

      ViewUtils.addViews(layout, new View[] { frameView, view });
      // A new progress tracker is made for each attach from the current ad data and listener.
      progressTracker = VideoProgressTracker.create(adData, listener);
      renderer.setCallback(new AdPlaybackTracker.PlaybackCallback()
      {
         @Override
         public void onPlaybackEvent()
         {
            // Release the old key and build one for the current ad.
            if (playerController != null && playerController.isCurrentSource(adKey))
               playerController.stopIfCurrent(adKey);

            // After the old key is stopped, a fresh key is built from the current type and data,
            // so later player calls target the current ad.
            adKey = buildKey(adType, adData);
         }
      });

      // Order of registration is the order in which the update loop and the show, hide and pause
      // paths reach these callbacks.
      dismissItems.add(renderer);
      dismissItems.add(progressTracker);
      // Only onProgress does work here; pause, release and resume are left empty so the end cards
      // stay as they are.
      dismissItems.add(new PlaybackCallback()
      {

         public void pause()
         {
         }

         public void release()
         {
         }

         public void resume()
         {
         }

         public void onProgress(int progress)
         {
            if (playerController != null && playerController.isPlaying(adKey))
            {
               int index = BannerVideoView.this.endCardIndex;
               // Picks the highest index whose start time is not after progress. With times 0, 10,
               // 20 and progress 12 this is index 1, and with no time reached it keeps the current
               // index.
               for (int i = 0, len = endCardTimes.size(); i < len; i++)
               {
                  if (endCardTimes.get(i) <= progress)
                  {
                     index = i;
                  }
               }

               if (index != endCardIndex)
               {
                  final View nextView = endCardViews.get(index);
                  final View currentView;

                  // The incoming card starts fully transparent but visible, so the one-second fade
                  // raises it from nothing.
                  ViewHelper.setAlpha(nextView, 0.0f);
                  nextView.setVisibility(View.VISIBLE);

                  // Before the first card there is no outgoing card to fade out.
                  currentView = endCardIndex == -1 ? null : endCardViews.get(endCardIndex);

                  fadeInAnimation = ViewPropertyAnimator.animate(nextView).alpha(1.0f).setDuration(1000)
                        .setListener(new Animator.AnimatorListener()
                        {
                           public void onAnimationCancel(Animator animation)
                           {
                           }

                           public void onAnimationEnd(Animator animation)
                           {
                              // The outgoing card is hidden only when the fade-in ends, so the two
                              // overlap while they fade.
                              if (currentView != null)
                                 currentView.setVisibility(View.GONE);
                           }

                           public void onAnimationRepeat(Animator animation)
                           {
                           }

                           public void onAnimationStart(Animator animation)
                           {
                           }

                        });

                  if (currentView != null)
                     fadeOutAnimation = ViewPropertyAnimator.animate(currentView).alpha(0.0f).setDuration(1000);
                  // Updated right away rather than when the fade ends, so the next tick does not
                  // start the same transition again.
                  endCardIndex = index;
               }

            }
         }

      });
   }

   protected boolean onPlaybackError(MediaPlayer mp, int what, int extra)
   {
      // Stop the ad if it is currently playing.
      if (playing)
         stopPlayback();
      // Returning true tells MediaPlayer the error was handled, so the completion listener is not
      // called for it.
      return true;
   }

   @Override
   public String getStyleName()
   {
      return "banner";
   }

   @Override
   protected int getBannerWidth()
   {
      return sizeProvider.getDimension(ConfigKey.BANNER_WIDTH);
   }

   @Override
   protected int getBannerHeight()
   {
      return sizeProvider.getDimension(ConfigKey.BANNER_HEIGHT);
   }

   /**
    * Removing any pending run first means repeated calls, for example from surface creation and
    * attachView, collapse into one prepare 300 ms after the latest call.
    */
   protected void scheduleStart()
   {
      if (mainHandler != null)
      {
         mainHandler.removeCallbacks(prepareRunnable);
         mainHandler.postDelayed(prepareRunnable, 300);
      }
   }

   protected void resetPlayback()
   {
      if (playerController != null)
      {
         // The renderer is told of the pause and the position is reset only if playback was really
         // running; the player is stopped for this key either way.
         if (playerController.isPlaying(adKey))
         {
            if (renderer != null)
               renderer.onPlaybackPaused();
            position = 0;
         }
         playerController.stopIfCurrent(adKey);
         stopPlayback();
      }
   }

   @Override
   public void destroy()
   {
      // Releases the texture view and the Surface and unregisters the holder callback before the
      // base class tears down, so later surface callbacks no longer reach this view.
      if (textureView != null)
         textureView.release();
      if (surfaceHolder != null)
      {
         surfaceHolder.removeCallback(surfaceCallback);
         surfaceHolder = null;
      }
      if (surface != null)
      {
         surface.release();
      }
      super.destroy();
   }

   // Builds a SurfaceView or a TextureView, depending on the configuration.
   protected View createVideoView()
   {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizeProvider.getDimension(ConfigKey.BANNER_VIDEO_WIDTH), sizeProvider.getDimension(ConfigKey.BANNER_VIDEO_HEIGHT));
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);
      params.leftMargin = sizeProvider.getDimension(ConfigKey.BANNER_VIDEO_MARGIN);
      View returnValue;

      if (AdConfig.useSurfaceView)
      {
         surfaceView = new SurfaceView(context);
         surfaceView.setLayoutParams(params);

         surfaceCallback = new SurfaceHolder.Callback()
         {
            public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
            {
            }

            public void surfaceCreated(SurfaceHolder arg0)
            {
               // The SurfaceView's own surface is used directly; surfaceReady lets a later
               // attachView start playback.
               surface = arg0.getSurface();
               surfaceReady = true;
               AdLogger.warn(BannerVideoView.this + " surfaceCreated");
               // While detached, nothing starts here; attachView starts playback later.
               if (active)
               {
                  scheduleStart();
               }
            }

            public void surfaceDestroyed(SurfaceHolder arg0)
            {
               // Nulling surface keeps prepareRunnable from playing into a surface that no longer
               // exists.
               surface.release();
               surface = null;
               AdLogger.warn(BannerVideoView.this + " surfaceDestroyed ");
            }
         };

         surfaceHolder = surfaceView.getHolder();
         surfaceHolder.addCallback(surfaceCallback);
         surfaceView.setOnClickListener(clickListener);
         returnValue = surfaceView;
      }
      else
      {
         textureView = new VideoTextureView(context, sizeProvider.getDimension(ConfigKey.BANNER_VIDEO_WIDTH), sizeProvider.getDimension(ConfigKey.BANNER_VIDEO_HEIGHT));
         textureView.setOnClickListener(clickListener);
         textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
         {
            public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1, int arg2)
            {
               // A new texture must render a fresh frame after prepare before playback counts as
               // shown.
               updatePending = false;
               // This Surface wraps the texture and is released with it, or in destroy().
               surface = new Surface(arg0);
               surfaceReady = true;
               if (active)
               {
                  scheduleStart();
               }
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0)
            {
               updatePending = false;
               // The surface is released and nulled, so prepareRunnable will not play into it, and
               // returning true lets the TextureView release the SurfaceTexture.
               surface.release();
               surface = null;
               return true;
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2)
            {
            }

            public void onSurfaceTextureUpdated(SurfaceTexture arg0)
            {
               // Each rendered frame marks playback as shown; onVideoPrepared clears this for
               // TextureView so only frames after prepare count.
               updatePending = true;
            }
         });
         textureView.setLayoutParams(params);
         returnValue = textureView;
      }

      return returnValue;
   }

   @Override
   public boolean attachView()
   {
      if (!super.attachView())
         return false;
      active = true;
      // When the surface already exists no surface callback will come, so playback is scheduled
      // here; otherwise the surface callback does it.
      if (surfaceReady && !playerController.isPlaying(adKey))
         scheduleStart();

      return true;
   }

   @Override
   public boolean detachView()
   {

      // Cleanup runs only when the base class accepts the detach.
      if (!super.detachView())
         return false;

      if (mainHandler != null)
      {
         mainHandler.removeCallbacks(prepareRunnable);
         mainHandler.removeCallbacks(progressRunnable);
      }

      if (fadeInAnimation != null)
      {
         fadeInAnimation.cancel();
         fadeInAnimation = null;
      }

      if (fadeOutAnimation != null)
      {
         fadeOutAnimation.cancel();
         fadeOutAnimation = null;
      }

      // Playback is reset only while this view was active and its key is still playing, so another
      // ad's playback is not stopped.
      if (active && playerController.isPlaying(adKey))
      {
         resetPlayback();
      }
      active = false;
      return true;
   }
}
