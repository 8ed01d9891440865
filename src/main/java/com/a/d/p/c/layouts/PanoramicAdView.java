/*
 * Ad card that shows a PanoramaView either inline in a card or full screen inside an ad activity;
 * orientation and that mode choose all sizes. onCardAttached builds the children, anchors them on
 * view 10001 and wires a PanoramaListener. attachView resumes and starts the panorama, and
 * detachView pauses it behind a gray mask. The first captured frame is saved as a JPEG cover under
 * a per-ad path, then shown in the mask, and it switches auto-rotate on. Sizes come from
 * fallbackHeight and computeLayoutSizes, which must run before any params are built.
 */
package com.a.d.p.c.layouts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ads.sdk.config.AdConfig;
import com.a.d.engine.AdManager;
import com.ads.delivery.AdDeliveryHelper;
import com.ads.sdk.resource.PortraitLayout;
import com.ads.sdk.resource.PortraitLayout.LayoutParamKey;
import com.ads.sdk.resource.LandscapeLayout;
import com.ads.sdk.resource.LandscapeLayout.LandscapeParamKey;
import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.util.AdLogger;
import com.ads.util.DeviceUtil;
import com.ads.util.FileStorage;
import com.ads.util.ViewUtils;
import com.welridor.rotation.PanoramaView;
import com.ads.sdk.ui.view.IndicatorView;
import com.torrobex.sdk.ActivityType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PanoramicAdView extends ImageCardView {

    // views
    private View contentView  = null;
    /**
     * Gray cover shown while the panorama is paused. It shows the cached frame once a cover file
     * exists.
     */
    private ImageView maskView  = null;
    private ImageButton closeButton  = null;

    private IndicatorView indicator = null;
    private PanoramaView panoramicView = null;
    private PanoramaView.PanoramaListener panoramicListener = null;

    // cover cache
    private String cacheFilePath = null;
    /**
     * File name from AdDeliveryHelper. It is appended to the storage root to form cacheFilePath
     * and to the ad id to form cacheKey.
     */
    private String cacheSuffix = null;
    private String cacheKey = null;

    /**
     * Milliseconds between attachView and starting the panorama when no indicator is pending. It
     * is 120 inline and 300 full screen.
     */
    private long controlDelay = 120L;
    /**
     * True once the cover file exists on disk. It gates loadCachedImage and is passed to
     * setAutoRotate.
     */
    private boolean imageCached = false;
    /**
     * True only when the context is an Activity whose class is exactly the interstitial or splash
     * ad activity. It selects full-screen sizing and behaviour throughout.
     */
    private boolean inAdActivity = false;
    private boolean portrait = false;
    /**
     * Set by onConfigurationChanged so that the next detachView call returns false without pausing
     * anything.
     */
    private boolean skipNextConfigChange = false;
    /**
     * Set true when the panorama starts and false on stop or pause. While true, attachView calls
     * resetControls again.
     */
    private boolean loadFailed = false;
    /**
     * Orientation saved at detach. resetControls compares it with portrait to choose a 400 ms or a
     * 0 ms delay.
     */
    private boolean lastPortrait = false;

    private PortraitLayout displayHelperPortrait = null;
    private LandscapeLayout displayHelperLandscape = null;

    /**
     * Receives touches only after onPanoramaPause enables it; resetControls disables it again.
     */
    private ClickGateButton actionButton = null;

    /**
     * Index 0 and 1 hold the action button width and height. Index 2 and 3 hold the area left
     * after subtracting them, which is the panorama size. Example: a 720x400 card with a 200x80
     * button gives 520x320.
     */
    private int[] layoutSizes = new int[4];

    public static class PanoramicAdFactory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot slot, AdFactory.AdEventListener listener) {
            return new PanoramicAdView(context, adType, slot, listener);
        }
    }

    public PanoramicAdView(Context context, AdType adType, AdSlot slot, AdFactory.AdEventListener listener) {
        super(context, adType, slot, listener);

        // The class is loaded before the instance check, so a declared but absent class only logs.
        // The check needs an exact class-name match, so a subclass of the activity does not count.
        if (DeviceUtil.isActivityDeclared(context, "com.torrobex.sdk.InterstitialAdActivity")) {
            try {
                PanoramicAdView.class.getClassLoader().loadClass("com.torrobex.sdk.InterstitialAdActivity");
                inAdActivity = context instanceof Activity && ((Activity) context).getClass().getName().equals("com.torrobex.sdk.InterstitialAdActivity");
            } catch (ClassNotFoundException e) {
                AdLogger.error(e);
            }
        }

        // Runs only if the interstitial check did not match, so at most one activity sets the
        // flag.
        if (!inAdActivity && DeviceUtil.isActivityDeclared(context, "com.torrobex.sdk.SplashAdActivity")) {
            try {
                PanoramicAdView.class.getClassLoader().loadClass("com.torrobex.sdk.SplashAdActivity");
                inAdActivity = context instanceof Activity && ((Activity) context).getClass().getName().equals("com.torrobex.sdk.SplashAdActivity");
            } catch (ClassNotFoundException e) {
                AdLogger.error(e);
            }
        }

        displayHelperLandscape = LandscapeLayout.getInstance(this.context);
        displayHelperPortrait = PortraitLayout.getInstance(this.context);

        // Read once here and then updated only in onConfigurationChanged.
        portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // check if we have previous cached cover
        initCachePaths();

        // Full screen waits 300 ms instead of 120 ms before attachView starts the panorama.
        if (inAdActivity)
            controlDelay = 300L;
    }

    // layout updates

    private void computeLayoutSizes() {
        // Full screen takes the whole screen for the current orientation from the portrait or
        // landscape helper. Inline uses cardWidth and bodyHeight, so fallbackHeight must have set
        // them first.
        if (inAdActivity) {

            if (portrait) {

                layoutSizes[0] = displayHelperPortrait.getDimension(LayoutParamKey.PANORAMIC_ACTION_BUTTOM_WIDTH);
                layoutSizes[1] = displayHelperPortrait.getDimension(LayoutParamKey.PANORAMIC_ACTION_BUTTOM_HEIGHT);

                layoutSizes[2] = displayHelperPortrait.getWidth() - layoutSizes[0];
                layoutSizes[3] = displayHelperPortrait.getHeight() - layoutSizes[1];

            } else {

                layoutSizes[0] = displayHelperLandscape.getDimension(LandscapeParamKey.PANORAMIC_ACTION_BUTTOM_WIDTH);
                layoutSizes[1] = displayHelperLandscape.getDimension(LandscapeParamKey.PANORAMIC_ACTION_BUTTOM_HEIGHT);

                layoutSizes[2] = displayHelperLandscape.getWidth() - layoutSizes[0];
                layoutSizes[3] = displayHelperLandscape.getHeight() - layoutSizes[1];

            }

        } else {

            // Inline button size comes from the card config rather than the screen helpers.
            layoutSizes[0] = sizeProvider.getDimension(ConfigKey.PANORAMIC_ACTION_BUTTOM_WIDTH);
            layoutSizes[1] = sizeProvider.getDimension(ConfigKey.PANORAMIC_ACTION_BUTTOM_HEIGHT);

            layoutSizes[2] = cardWidth - layoutSizes[0];
            layoutSizes[3] = bodyHeight - layoutSizes[1];
        }
    }

    private RelativeLayout.LayoutParams createActionButtonParams() {
        // Sized from layoutSizes, so computeLayoutSizes must have run first. It pins the button to
        // the bottom-right corner of view 10001.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutSizes[0], layoutSizes[1]);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, 10001);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
        return lp;
    }

    private RelativeLayout.LayoutParams createCloseButtonParams() {
        RelativeLayout.LayoutParams lp;
        // Always sized from a screen helper. It is used only for the close button, which exists
        // only in full screen.
        if (portrait)
            lp = new RelativeLayout.LayoutParams(displayHelperPortrait.getDimension(LayoutParamKey.PANORAMIC_CLOSE_SIZE), displayHelperPortrait.getDimension(LayoutParamKey.PANORAMIC_CLOSE_SIZE));
        else
            lp = new RelativeLayout.LayoutParams(displayHelperLandscape.getDimension(LandscapeParamKey.PANORAMIC_CLOSE_SIZE), displayHelperLandscape.getDimension(LandscapeParamKey.PANORAMIC_CLOSE_SIZE));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return lp;
    }

    private ClickGateButton createActionButton() {
        RelativeLayout.LayoutParams lp = createActionButtonParams();

        ClickGateButton cb = new ClickGateButton(context);
        cb.setScaleType(ImageView.ScaleType.FIT_XY);
        cb.setLayoutParams(lp);
        // The ACTION_BUTTON asset is loaded into the new button. Touches stay disabled until
        // onPanoramaPause enables them.
        this.loadImage(AssetType.ACTION_BUTTON, cb);

        return cb;
    }

    private void loadCachedImage(ImageView image) {
        // Does nothing until the cover file exists. The image key is cacheKey, so each ad has its
        // own entry.
        if (imageCached)
            ViewUtils.loadImage(context, mainHandler, cacheFilePath, image, cacheKey, false);
    }

    private void initCachePaths() {
        // The file name is built from the ad data and the mode flag. The path is the storage root
        // joined to it with no separator added here.
        cacheSuffix = AdDeliveryHelper.buildCoverFileName(adData, inAdActivity);
        cacheKey = adData.getId() + "_" + cacheSuffix;
        cacheFilePath = FileStorage.getInstance(context).getRootPath() + cacheSuffix;

        File f = new File(cacheFilePath);
        // Reflects only whether the file exists at construction time. onFrameCaptured updates it
        // later.
        imageCached = f.exists();
    }

    // hide or show controls

    private void resetControls() {
        // Clicks are turned off before the controls reappear. Only onPanoramaPause turns them back
        // on.
        if (actionButton != null) {
            actionButton.setTouchEnabled(false);
            actionButton.setOnClickListener(null);
        }

        // Inline controls appear at once. Full screen waits 400 ms if the orientation changed
        // since the last detach, otherwise 0 ms, and then lets the sensor drive orientation again.
        if (!inAdActivity) {
            hideMask();
            showControls();
        } else {
            if (context != null && context instanceof Activity) {
                long delay = portrait != lastPortrait ? 400L : 0L;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A detach or destroy before the post runs cancels the work.
                        if (!attached)
                            return;

                        hideMask();
                        showControls();

                        if (context != null)
                            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }, delay);
            }
        }
    }

    private void resumePanoramic() {
        // Checks attached, so posted or indicator callbacks that arrive after a detach do not
        // start the panorama.
        if (attached)
            panoramicView.start();
    }

    private void hideControls() {
        // GONE takes effect at once. The alpha animation to 0 leaves each button transparent, so
        // showControls can fade it back in.
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
            closeButton.setVisibility(View.GONE);
            closeButton.clearAnimation();
            ViewPropertyAnimator.animate(closeButton).alpha(0.0f);
        }
        if (actionButton != null && actionButton.getVisibility() == View.VISIBLE) {
            actionButton.setVisibility(View.GONE);
            actionButton.clearAnimation();
            ViewPropertyAnimator.animate(actionButton).alpha(0.0f);
        }

        // Dereferences panoramicView, so it is valid only after onCardAttached.
        panoramicView.hideCompass();
    }

    private void showMask() {
        // Changes visibility only when needed, so repeated calls are cheap.
        if (maskView.getVisibility() != View.VISIBLE)
            maskView.setVisibility(View.VISIBLE);
    }

    private void hideMask() {
        if (maskView.getVisibility() != View.GONE)
            maskView.setVisibility(View.GONE);
    }


    // Override super methods

    @Override
    protected void onLayoutChanged(int cardWidth) {
        // The anchor, the mask and the panorama all take the same freshly computed content params.
        // The panorama is then resized to the area left beside the button.
        super.onLayoutChanged(cardWidth);

        contentView.setLayoutParams(createContentLayoutParams());
        maskView.setLayoutParams(createContentLayoutParams());
        panoramicView.setLayoutParams(createContentLayoutParams());

        computeLayoutSizes();

        panoramicView.updateSize(layoutSizes[2], layoutSizes[3]);

        updateVisibility(cardWidth);

        relayoutViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Set first so the next detachView returns early and leaves the panorama running and the
        // controls visible.
        skipNextConfigChange = true;

        portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Recomputes cardWidth and bodyHeight for the new orientation before onLayoutChanged
        // builds params from them.
        this.fallbackHeight();
        onLayoutChanged(cardWidth);

        computeLayoutSizes();

        // Resumed before the new configuration and sizes are applied.
        panoramicView.resume();
        panoramicView.applyConfiguration(newConfig, layoutSizes[2], layoutSizes[3]);

        // Rebuilt so both buttons take the new orientation's sizes.
        if (closeButton != null)
            closeButton.setLayoutParams(createCloseButtonParams());
        if (actionButton != null)
            actionButton.setLayoutParams(createActionButtonParams());
    }

    @Override
    public void attachToLayout(final RelativeLayout layout) {
        super.attachToLayout(layout);
        // Children are built only after the parent has attached to the layout.
        onCardAttached( layout );
    }

    @Override
    protected void onCardAttached(RelativeLayout layout) {
        // Sizes must be set before any content params are built below.
        this.fallbackHeight();

        contentView = new View(context);
        // Every ALIGN rule and icon in this class anchors to id 10001, so it must stay unique in
        // the layout.
        contentView.setId(10001);
        contentView.setLayoutParams(createContentLayoutParams());

        maskView = new ImageView(context);
        maskView.setBackgroundColor(Color.GRAY);
        maskView.setScaleType(ImageView.ScaleType.FIT_XY);
        maskView.setLayoutParams(createContentLayoutParams());
        maskView.setOnClickListener(null);
        // Shows the saved cover right away if one exists from an earlier display.
        loadCachedImage(maskView);

        computeLayoutSizes();

        RelativeLayout.LayoutParams lp = createContentLayoutParams();
        // Given the full content size, the reduced area from layoutSizes, the cache flag and the
        // mode flags.
        panoramicView = new PanoramaView(context, mainHandler, adData,
                lp.width, lp.height,
                layoutSizes[2], layoutSizes[3],
                0.35F, sizeProvider,
                inAdActivity, true, imageCached, inAdActivity);
        panoramicView.setLayoutParams(lp);
        panoramicListener = new PanoramaView.PanoramaListener() {

            // After 30 ms, and only if still attached, auto-rotate is switched on only when a
            // cover is cached, and the controls are reset.
            @Override
            public void onPanoramaStart() {
                if (mainHandler != null)
                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (attached) {
                                    panoramicView.setAutoRotate(imageCached);
                                    resetControls();
                                }
                            } catch (Exception ex) {
                                AdLogger.error(ex);
                            }
                        }
                    }, 30);

                loadFailed = true;
            }

            @Override
            public void onFrameCaptured(final Bitmap bm) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        FileOutputStream fos = null;
                        try {

                            if (bm != null && !bm.isRecycled()) {

                                File f = new File(cacheFilePath);
                                if (!f.exists()) {
                                    fos = new FileOutputStream(f);
                                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();

                                    // Re-checked on disk so the flag is true only if the write
                                    // produced a file.
                                    imageCached = new File(cacheFilePath).exists();
                                    panoramicView.setAutoRotate(imageCached);

                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    loadCachedImage(maskView);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                        } catch (Throwable ex) {
                            AdLogger.error(ex);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ex) {
                                    AdLogger.error(ex);
                                }
                            }
                            if (bm != null && !bm.isRecycled())
                                bm.recycle();
                        }
                    }

                }).start();
            }

            @Override
            public void onPanoramaStop() {
                // Clears the flag so the next attachView skips resetControls.
                loadFailed = false;
            }

            @Override
            public void onPanoramaPause() {
                // Set before the post; the UI work below runs later on the main thread.
                loadFailed = false;

                // Runs on the main thread. It pauses, shows the mask, and then makes the action
                // button visible and clickable. Full screen also locks portrait and shows close.
                // Inline also activates the indicator.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            if (AdConfig.logEnabled)
                                AdLogger.warn("on Error");

                            panoramicView.pause();

                            showMask();

                            if (inAdActivity) {
                                if (context != null)
                                    ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                                if (closeButton != null) {
                                    closeButton.clearAnimation();
                                    closeButton.setVisibility(View.VISIBLE);
                                }

                            } else {
                                if (indicator != null) {
                                    indicator.setActive(true);
                                }
                            }

                            if (actionButton != null) {
                                actionButton.clearAnimation();
                                actionButton.setVisibility(View.VISIBLE);
                                actionButton.setTouchEnabled(true);
                                actionButton.setOnClickListener(clickListener);
                            }

                        } catch (Throwable ex) {
                            AdLogger.error(ex);
                        }
                    }
                });

            }

            @Override
            public boolean canRotateX() {

                Class cls = null;

                if (DeviceUtil.isActivityDeclared(context, "com.torrobex.sdk.SplashAdActivity")) {
                    try {
                        cls = PanoramicAdView.class.getClassLoader().loadClass("com.torrobex.sdk.SplashAdActivity");
                    } catch (ClassNotFoundException ex) {
                    }
                } else if (DeviceUtil.isActivityDeclared(context, "com.torrobex.sdk.InterstitialAdActivity")) {
                    try {
                        cls = PanoramicAdView.class.getClassLoader().loadClass("com.torrobex.sdk.InterstitialAdActivity");
                    } catch (ClassNotFoundException e) {
                        AdLogger.error(e);
                    }
                }
                if (cls != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, cls);

                    // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                    // context that is not an Activity.
                    if (!(context instanceof Activity))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putInt("ACTIVITY_TYPE", ActivityType.SINGLE_OFFER.ordinal());
                    bundle.putString("PROFILE", adData.toString());
                    bundle.putString("PLACEMENT", placementId);
                    bundle.putString("TOKEN", adUnitId);
                    bundle.putInt("IS_AUTO_CLOSE_WHEN_ENGAGED", 0);
                    bundle.putString("PLACEMENT_GROUP", sourceTag);
                    bundle.putString("IS_PANORAMIC", "Y");

                    // The renderer is registered under adUnitId before the activity starts, so it
                    // is already in place when the activity opens.
                    AdManager.getInstance(context).registerRenderer(adUnitId, renderer);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

                return false;
            }

            @Override
            public boolean canRotateY() {
                // Forwards to the card's click listener with the action button as the view, and
                // always returns false.
                if (clickListener != null)
                    clickListener.onClick(actionButton);

                return false;
            }
        };
        panoramicView.setListener(panoramicListener);

        // Only the inline card has an indicator. When it completes, onComplete starts the panorama
        // if the view is still attached.
        if (!inAdActivity) {
            int w = sizeProvider.getDimension(ConfigKey.PANORAMIC_INDICATOR_WIDTH);
            int h = sizeProvider.getDimension(ConfigKey.PANORAMIC_INDICATOR_HEIGHT);
            RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(w, h);
            indicatorParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            indicator = new IndicatorView(context, w, h, 1600L);
            indicator.setLayoutParams(indicatorParams);
            indicator.setBackgroundColor(0);
            indicator.setTextSize(sizeProvider.getDimension(ConfigKey.PANORAMIC_INDICATOR_TEXT_SIZE));
            indicator.setTextStrokeWidth(sizeProvider.getDimension(ConfigKey.PANORAMIC_INDICATOR_TEXT_STROKE_WIDTH));
            indicator.setCircleStrokeWidth(sizeProvider.getDimension(ConfigKey.PANORAMIC_INDICATOR_CIRCLE_STROKE_WIDTH));
            indicator.setShadowSize(sizeProvider.getDimension(ConfigKey.PANORAMIC_INDICATOR_SHADOW_SIZE));
            indicator.setAnimationDuration(300L);

            indicator.setListener(new IndicatorView.IndicatorListener() {
                @Override
                public void onComplete() {
                    resumePanoramic();
                }
            });
        }

        // createCloseButton returns null inline, hence the null checks below.
        closeButton = createCloseButton();
        actionButton = createActionButton();

        // Order of adding sets z-order: the anchor, then the panorama, then the mask over it, then
        // the indicator, then the buttons on top.
        layout.addView(contentView);
        layout.addView(panoramicView);
        layout.addView(maskView);
        if (indicator != null)
            layout.addView(indicator);

        if (closeButton != null)
            layout.addView(closeButton);
        if (actionButton != null)
            layout.addView(actionButton);

        // Inline cards get shadows, while full screen fills the background with backgroundColor.
        if (!this.inAdActivity)
            addShadows((ViewGroup) layout);
        else
            layout.setBackgroundColor(this.backgroundColor);

        if(!hideAdIcon) {
            // Icons are anchored on view 10001 so they follow the content area.
            iconView = createAdIcon(false, 10001);
            if (iconView != null) {
                layout.addView(iconView);
            }
        }

        if(!this.hideSponsorIcon) {
            cornerIcon = this.createCornerIcon(sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_W)
                    , sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_H)
                    , sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_MG)
                    , false, 10001, false, false);
            if(cornerIcon != null) {
                layout.addView(this.cornerIcon);
            }
        }

        // Controls start hidden, and resetControls shows them after the panorama starts.
        updateVisibility(cardWidth);
        hideControls();
    }

    @Override
    public int getAdTypeOrdinal() {
        // Full screen reports ordinal 1 in place of the parent's value.
        return inAdActivity ? 1 : super.getAdTypeOrdinal();
    }

    // returns full_banner layout height
    @Override
    public int fallbackHeight() {
        // Full screen takes the helper's screen size for both width and height. Inline scales half
        // the image width to cardWidth and applies that ratio to a third of the image height.
        // Example: a 1200x900 image gives 600 and 300, and cardWidth 720 gives h = 300 * 1.2 =
        // 360.
        int h = 0;
        if (inAdActivity) {
            if (portrait) {
                cardWidth = displayHelperPortrait.getWidth();
                h = bodyHeight = displayHelperPortrait.getHeight();
            } else {
                cardWidth = displayHelperLandscape.getWidth();
                h = bodyHeight = displayHelperLandscape.getHeight();
            }

        } else {
            ImageAsset img = (ImageAsset) adData.getAsset(AssetType.IMAGE1);
            int width = img.getWidth() / 2;
            int height = img.getHeight() / 3;

            // With a zero halved width it returns 0 and leaves bodyHeight as it was, which avoids
            // dividing by zero.
            if (width != 0) {	// body height stays unchanged when the halved width is zero
                h = (int) (height * ((float) cardWidth / width));
                bodyHeight = h;
            }
        }
        return h;
    }

    @Override
    public void relayoutViews() {
        // The debug overlay and the video container each get their own new content params. Each is
        // centered horizontally with a top margin of three border widths.
        if (container != null && videoContainer != null) {

            // relayout debug overlay
            RelativeLayout.LayoutParams lp = createContentLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.topMargin = borderSize * 3;

            if (AdConfig.debugOverlayEnabled) {
                container.removeView(debugOverlay);
                debugOverlay.setLayoutParams(lp);
                container.addView(debugOverlay);
            }

            // relayout video view container
            container.removeView(videoContainer);

            lp = createContentLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.topMargin = borderSize * 3;

            videoContainer.setLayoutParams(lp);
            container.addView(videoContainer);

        }
    }

    protected RelativeLayout.LayoutParams createContentLayoutParams() {
        // Inline params are cardWidth by bodyHeight, centered and pushed down by the border. Full
        // screen replaces the size with the screen size for the current orientation and adds no
        // margin or rules.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.cardWidth, this.bodyHeight);

        // in-banner, card
        if (!inAdActivity) {
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.topMargin = this.borderSize;
        }
        // full_banner
        else {
            if (portrait) {
                lp.width = displayHelperPortrait.getWidth();
                lp.height = displayHelperPortrait.getHeight();
            } else {
                lp.width = displayHelperLandscape.getWidth();
                lp.height = displayHelperLandscape.getHeight();
            }
        }

        return lp;
    }

    // other methods

    public void showControls() {
        // Acts only on buttons that are GONE, fading each from its current alpha to 1 over 100 ms.
        // The compass is shown over the same 100 ms.
        if (closeButton != null && closeButton.getVisibility() == View.GONE) {
            closeButton.clearAnimation();
            closeButton.setVisibility(View.VISIBLE);
            ViewPropertyAnimator.animate(closeButton).alpha(1.0f).setDuration(100L);
        }
        if (actionButton != null && actionButton.getVisibility() == View.GONE) {
            actionButton.clearAnimation();
            actionButton.setVisibility(View.VISIBLE);
            ViewPropertyAnimator.animate(actionButton).alpha(1.0f).setDuration(100L);
        }

        panoramicView.showCompass(100L);
    }

    @Override
    public void destroy() {
        // Cleared first so runnables already posted, which check attached, do nothing after
        // destroy.
        attached = false;

        if (panoramicView != null)
            panoramicView.destroy();

        if (indicator != null) {
            indicator.release();
        }

        super.destroy();
    }

    protected ImageButton createCloseButton() {
        // Returns null inline, because only the full-screen view has a close button.
        if (!inAdActivity)
            return null;

        RelativeLayout.LayoutParams lp = createCloseButtonParams();
        ImageButton btn = new ImageButton(context);
        btn.setScaleType(ImageView.ScaleType.FIT_XY);
        btn.setLayoutParams(lp);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking close calls goBack.
                goBack();
            }
        });
        // The background starts as the normal drawable. The touch listener from ViewUtils is given
        // both drawables.
        btn.setBackgroundDrawable(resourceLoader.getDrawable("btn_single_close_nm.png"));
        btn.setOnTouchListener(ViewUtils.createTouchListener(
                resourceLoader.getDrawable("btn_single_close_at.png"),
                resourceLoader.getDrawable("btn_single_close_nm.png")));

        return btn;
    }

    // attach & detach

    @Override
    public boolean attachView() {
        // Returns false, and does nothing, if the parent refuses the attach.
        if (!super.attachView())
            return false;

        // Resumed first. It then starts either through the pending indicator's onComplete or after
        // controlDelay.
        panoramicView.resume();
        // A pending indicator plays first and starts the panorama from onComplete. Otherwise the
        // start is posted after controlDelay.
        if (indicator != null && indicator.isPending()) {
            indicator.play();
        } else {
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        resumePanoramic();
                    } catch (Exception ignored) {}
                }
            }, controlDelay);
        }

        // Runs again when the panorama has started but not stopped or paused since, so controls
        // come back after a reattach.
        if (loadFailed)
            resetControls();

        return true;
    }

    @Override
    public boolean detachView() {
        // Skips exactly one detach after a configuration change and clears the flag, so later
        // detaches behave normally.
        if (skipNextConfigChange) {
            skipNextConfigChange = false;
            return false;
        }

        if (!super.detachView())
            return false;

        if (indicator != null)
            indicator.stop();

        // The indicator stops and controls hide before the orientation is saved and the panorama
        // pauses.
        hideControls();

        // Saved so resetControls can tell whether the orientation changed while the view was
        // detached.
        lastPortrait = portrait;

        if (inAdActivity) {
            // After 50 ms, and only if neither reattached nor destroyed by then, shows the mask and
            // locks portrait.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!PanoramicAdView.this.attached && context != null) {
                        showMask();
                        panoramicView.pause();

                        if (context != null && context instanceof Activity)
                            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }, 50L);
        } else {
            // Inline cards mask and pause at once, with no delay and no orientation lock.
            showMask();
            panoramicView.pause();
        }

        return true;
    }

    // consumes touch events only while enabled
    class ClickGateButton extends ImageButton {

        /**
         * Starts false, so the button takes no touches until onPanoramaPause enables it.
         */
        private boolean touchEnabled = false;

        public ClickGateButton(Context context) {
            super(context);
        }

        public void setTouchEnabled(boolean enabled) {
            touchEnabled = enabled;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The event still goes to ImageButton, but returning false on ACTION_DOWN stops the
            // rest of the gesture from arriving. So while disabled, a tap never reaches ACTION_UP
            // and no click fires.
            super.onTouchEvent(e);

            return touchEnabled;
        }
    }

}
