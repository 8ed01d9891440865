/*
 * Abstract base for ad views. The constructor reads app settings and the player controller through
 * AdManager.getInstance, builds an ImpressionView as the content view, and creates an
 * AdPlaybackTracker renderer that the later setters configure. attachToLayout, attachWithOptions
 * or markLayoutReady set hasLayout; until one of them runs, attachView and detachView do nothing
 * and return true. show and hide pair attachView or detachView with markShown or markHidden, and
 * these fire the listener and, at most once per instance, the placement impression. destroy
 * reports a detach, destroys the renderer and drops the context, handler, listeners and content
 * view.
 */
package com.a.d.p.c.layouts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.ads.sdk.config.AdConfig;
import com.ads.sdk.config.AppConfig;
import com.adsdk.core.config.dismiss.DismissSettingProvider;
import com.adsdk.core.config.dismiss.DismissRecord;
import com.a.d.engine.AdManager;
import com.a.d.engine.PlayerController;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ad.stream.model.format.AdFormat;
import com.ad.stream.model.format.CreativeType;
import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.resource.ResourceLoader;
import com.lannetro.cache.AdPlaybackTracker;
import com.ads.sdk.ui.view.AdImageView;
import com.ads.sdk.ui.view.AdPosition;
import com.ads.sdk.ui.view.ImpressionView;
import com.adsdk.core.ui.view.handler.DismissTracker;
import com.adsdk.core.ui.view.handler.TrackingData;
import com.a.d.p.c.layouts.AdFactory.AdEventListener;
import com.ads.util.AdLogger;
import com.ads.util.FileStorage;
import com.ads.util.ViewUtils;
import com.torrobex.sdk.WebViewActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Both equals and toString use instanceId, a random value from 0 to 99998 drawn in the
 * constructor.
 */
public abstract class BaseAdView
{
    public interface VisibilityListener
    {
        public void onVisibilityChanged(int visibility);
    }

    protected Context context = null;
    protected AdType adType = AdType.UNKNOWN;
    protected AdSlot adData = null;

    protected AdEventListener listener = null;
    protected View.OnClickListener clickListener = null;
    protected View.OnTouchListener touchListener = null;
    protected LayoutConfig sizeProvider = null;
    protected ResourceLoader resourceLoader = null;
    protected Handler mainHandler = null;
    /**
     * Set by attachView and cleared by detachView. resumeRender restarts the impression timer only
     * while this is true.
     */
    protected boolean attached = false;
    protected PlayerController playerController = null;
    /**
     * Built once by buildKey as type_adId_millis.
     */
    protected String adKey = null;
    /**
     * Passed to the renderer as its report type by setFillMode. It starts at 1 and is not sent to
     * the renderer until that setter runs.
     */
    protected int fillMode = 1;
    /**
     * Stays -1 until setTouchEffect or the TOUCH_EFFECT option in applyOptions sets it.
     */
    protected int touchEffect = -1;
    /**
     * Gates attachView and detachView. While false, both return true without touching the
     * renderer.
     */
    private boolean hasLayout = false;
    /**
     * Makes markShown and markHidden fire only on real changes, so repeated show calls send onShow
     * once.
     */
    private boolean shown = false;
    /**
     * Never reset, so AdManager.markImpression runs at most once for this instance.
     */
    private boolean impressionSent = false;
    protected String placementId = null;
    protected String adUnitId = null;
    protected String sourceTag = null;
    protected DismissSettingProvider adCallback = null;
    protected TrackingData trackingData = null;

    protected DismissRecord	dismissInfo = null;
    /**
     * -1 means no dismiss tracker. recordDismiss copies the value of a DISMISS record here.
     */
    protected long dismissId = -1;
    /**
     * recordDismiss appends to this list without creating it, so the list has to be assigned
     * before that call.
     */
    protected List<PlaybackCallback> dismissItems = null;

    protected List<DisplayModeProvider> closeItems = null;

    protected final int defaultWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
    protected final int defaultHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
    protected VisibilityListener visibilityListener = null;

    protected boolean autoControlVolume = false;
    protected boolean hideCountdown = false;
    protected boolean hideWifiTag = false;
    protected boolean hideSpeaker = false;
    protected boolean hideAdIcon = false;
    protected boolean hideSponsorIcon = false;

    /**
     * Taken from AppConfig.getClickUrl. When it is null or empty, createAdIcon adds no click
     * handler to the icon.
     */
    protected String clickTargetUrl = "";
    protected boolean openInWebView = false;
    /**
     * While true, the default, attachView skips onPrepare. The SILENT_START option can clear it.
     */
    protected boolean silentStart = true;
    /**
     * True for VPAID formats. It is computed before the renderer is built because the renderer's
     * constructor takes it.
     */
    protected boolean cardMode = false;
    protected RelativeLayout container = null;
    /**
     * Counts window attachments of the probe views added by addAttachStateListener. Only the 0 to
     * 1 and 1 to 0 changes are reported.
     */
    protected int attachCount = 0;
    protected ImpressionView videoContainer = null;
    protected TextView debugOverlay = null;

    private int instanceId = 0;
    protected boolean destroyed = false;
    protected boolean finished = false;
    /** Set by the VPAID views once the creative has played to its end. */
    protected boolean completed = false;

    private boolean autoPlay = true;
    private AdPosition viewInfo = null;

    protected AdImageView iconView = null;
    protected AdImageView cornerIcon = null;

    /**
     * setAdUnitId can swap this for a tracker that AdManager already holds. Anything set on the
     * earlier object through setPlacementId, setSourceTag or setFillMode stays on that earlier
     * object.
     */
    protected AdPlaybackTracker renderer = null;
    /**
     * Edge-triggered, so markOnScreen and markOffScreen reach the renderer only when the state
     * flips.
     */
    protected boolean visible = false;

    /**
     * One FIFO queue per event type. queueEvent fills it and pollEvent drains it, both
     * synchronized on this instance. A type's key is removed once its queue is emptied.
     */
    private Map<String, List<JSONObject>> pendingEvents = new HashMap<String, List<JSONObject>>();


    /**
     * context and adData must be non-null. buildKey, AdFormat.isVpaid and the Handler constructor
     * all read them here.
     */
    public BaseAdView(Context context, AdType adType, final AdSlot adData, AdEventListener listener)
    {
        super();
        instanceId = (new Random()).nextInt(99999);

        this.context = context;
        this.adType = adType;
        this.adData = adData;
        this.listener = listener;

        // The handler reads the renderer field at click time, so after setAdUnitId swaps the
        // renderer, clicks go to the new one.
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (renderer != null)
                {
                    renderer.reportClick();
                }
            }
        };

        sizeProvider = LayoutConfig.getInstance(this.context);
        resourceLoader = ResourceLoader.getInstance(this.context);
        // Bound to the main looper so that loadImage can post image work back to the UI thread.
        mainHandler = new Handler(this.context.getMainLooper());

        adKey = this.buildKey(this.adType, this.adData);
        cardMode = AdFormat.isVpaid(this.adData.getFormat());

        AdManager am = AdManager.getInstance(context);
        AppConfig appConfig = am.getAppConfig();

        playerController = am.getPlayerController();
        clickTargetUrl = appConfig.getClickUrl();
        openInWebView = appConfig.isOpenInWebView();

        videoContainer = new ImpressionView(this.context);

        renderer = new AdPlaybackTracker(this.context, appConfig, cardMode, adData, this.listener);

        // Multi-offer and splash ads keep the renderer's own auto-start default. The other types
        // take AppConfig.shouldAutoStart.
        if (this.adType != AdType.MULTIOFFER && this.adType != AdType.SPLASH)
            renderer.setAutoStart(AdManager.getInstance(context).getAppConfig().shouldAutoStart());


        // The host's attach and detach callbacks are only wired with inline viewability. For other
        // renderers the AdManager listener gets onAdAttached and onAdDetached from this class only
        // through destroy.
        if (renderer.isInlineViewability())
        {
            videoContainer.setListener(new ImpressionView.VisibilityListener() {

                @Override
                public void onVisibilityChanged(int visibility) {
                    // View.VISIBLE reports attached, and any other value, such as INVISIBLE or
                    // GONE, reports detached. Nothing is sent after destroy or when the host
                    // registered no ad listener.
                    if (!destroyed && BaseAdView.this.context != null
                            && AdManager.getInstance(BaseAdView.this.context).getAdListener() != null)
                    {
                        if (visibility == View.VISIBLE)
                            AdManager.getInstance(BaseAdView.this.context).getAdListener().onAdAttached(BaseAdView.this);
                        else
                            AdManager.getInstance(BaseAdView.this.context).getAdListener().onAdDetached(BaseAdView.this);
                    }
                }

                @Override
                public void onDetached() {
                    if (!destroyed && BaseAdView.this.context != null
                            && AdManager.getInstance(BaseAdView.this.context).getAdListener() != null)
                    {
                        AdManager.getInstance(BaseAdView.this.context).getAdListener().onAdDetached(BaseAdView.this);
                    }
                }

                @Override
                public void onAttached() {
                    // There is no destroyed check here, but destroy sets context to null, and that
                    // also stops this callback.
                    if (BaseAdView.this.context != null
                            && AdManager.getInstance(BaseAdView.this.context).getAdListener() != null)
                    {
                        AdManager.getInstance(BaseAdView.this.context).getAdListener().onAdAttached(BaseAdView.this);
                    }
                }
            });


        }

        // Debug builds give the content view a translucent black background and build a text
        // overlay. setViewInfo fills the overlay, and relayoutViews places it.
        if (AdConfig.DEBUG)
        {
            videoContainer.setBackgroundColor(Color.BLACK);
            // Alpha 90 out of 255 leaves the background about 35% opaque.
            videoContainer.getBackground().setAlpha(90);

            debugOverlay = new TextView(context);
            debugOverlay.setTextSize(14);
            debugOverlay.setTextColor(Color.WHITE);
            debugOverlay.setGravity(Gravity.CENTER);
            debugOverlay.setShadowLayer(1.5f, -1, 1, Color.BLACK);
        }
    }

    /**
     * -1 is the "unknown" value used when this view has no playback position.
     */
    public int getPosition()
    {
        return -1;
    }

    public int getDuration()
    {
        return -1;
    }

    /**
     * Only the width and height of the container's current params are copied, with no rules or
     * margins, so callers start from a bare box and add their own alignment. The result is null
     * when there is no container or it has no layout params yet.
     */
    protected RelativeLayout.LayoutParams getContainerLayoutParams()
    {
        RelativeLayout.LayoutParams params	= null;
        if (container != null && container.getLayoutParams() != null)
        {
            params = new RelativeLayout.LayoutParams(
                    container.getLayoutParams().width,
                    container.getLayoutParams().height);
        }

        return params;
    }

    /**
     * Returns true only on a change from hidden to shown. The impression goes out only if
     * placementId is already set when the change happens. A show without a placement does not use
     * up the one-time impression, so a later show after setPlacementId can still send it.
     */
    public boolean markShown()
    {
        boolean changed = false;

        if (!shown)
        {
            shown = true;
            changed	= true;


            if (!impressionSent && placementId != null)
            {
                impressionSent = true;

                AdManager.getInstance(context).markImpression(placementId,
                        System.currentTimeMillis());
            }

            if (listener != null)
                listener.onShow();
        }

        return changed;
    }

    /**
     * Returns true only on a change from shown to hidden, and then calls onHide. The impression
     * flag is left as it is.
     */
    public boolean markHidden()
    {
        boolean changed = false;

        if (shown)
        {
            shown = false;
            changed	= true;


            if (listener != null)
                listener.onHide();
        }

        return changed;
    }

    public View getSecondaryView()
    {
        return null;
    }

    /**
     * isReadyToDisplay passes this renderer threshold to ViewUtils.isVisible.
     */
    public int getVisiblePercentage()
    {
        return renderer.getThreshold();
    }

    public boolean isAttached()
    {
        return attached;
    }


    /**
     * belowId > 0 anchors the icon to that sibling's bottom corner; otherwise it anchors to the
     * parent's bottom corner. inset goes into the margin on the icon's side and into bottomMargin.
     * active picks the "_s" sponsor drawable.
     */
    protected AdImageView createCornerIcon(int width, int height, int inset,
                                           boolean onlyFullscreenVisible, int belowId, boolean rightSide, boolean active)
    {
        RelativeLayout.LayoutParams lytParams = new RelativeLayout.LayoutParams(width, height);
        if (rightSide)
        {
            if (belowId > 0)
            {
                lytParams.addRule(RelativeLayout.ALIGN_RIGHT, belowId);
                lytParams.addRule(RelativeLayout.ALIGN_BOTTOM, belowId);
            }
            else
            {
                lytParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lytParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            lytParams.rightMargin = inset;
        }
        else
        {
            if (belowId > 0)
            {
                lytParams.addRule(RelativeLayout.ALIGN_LEFT, belowId);
                lytParams.addRule(RelativeLayout.ALIGN_BOTTOM, belowId);
            }
            else
            {
                lytParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lytParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            lytParams.leftMargin = inset;
        }

        lytParams.bottomMargin = inset;

        // onlyFullscreenVisible picks the FULL_SCREEN display mode for the icon, and NORMAL
        // otherwise.
        AdImageView imageView = createImageViewWithMode(width, height, lytParams,
                onlyFullscreenVisible ? DisplayModeProvider.DisplayMode.FULL_SCREEN : DisplayModeProvider.DisplayMode.NORMAL);
        if (active)
            imageView.setBackgroundDrawable(resourceLoader.getDrawable("ad_sponsor_icon_s.png"));
        else
            imageView.setBackgroundDrawable(resourceLoader.getDrawable("ad_sponsor_icon.png"));

        // Both icon helpers draw their icon at 80% opacity.
        ViewHelper.setAlpha(imageView, 0.8f);

        return imageView;
    }

    protected AdImageView createImageView(int width, int height, RelativeLayout.LayoutParams lytParams)
    {
        AdImageView image = new AdImageView(context, width, height);
        image.setScaleType(ImageView.ScaleType.FIT_START);
        image.setLayoutParams(lytParams);

        return image;
    }

    /**
     * Same as createImageView, except that the AdImageView is also given a DisplayMode.
     */
    protected AdImageView createImageViewWithMode(int width, int height, RelativeLayout.LayoutParams lytParams, DisplayModeProvider.DisplayMode mode)
    {
        AdImageView image = new AdImageView(context, width, height, mode);
        image.setScaleType(ImageView.ScaleType.FIT_START);
        image.setLayoutParams(lytParams);

        return image;
    }

    /**
     * A square of AD_ICON_SIZE in the top-right corner, of sibling belowId when that id is
     * positive and of the parent otherwise.
     */
    protected AdImageView createAdIcon(boolean onlyFullscreenVisible, int belowId)
    {
        int width = sizeProvider.getDimension(ConfigKey.AD_ICON_SIZE);
        int height = sizeProvider.getDimension(ConfigKey.AD_ICON_SIZE);

        RelativeLayout.LayoutParams lytParams = new RelativeLayout.LayoutParams(width, height);
        if (belowId > 0)
        {
            lytParams.addRule(RelativeLayout.ALIGN_RIGHT, belowId);
            lytParams.addRule(RelativeLayout.ALIGN_TOP, belowId);
        }
        else
        {
            lytParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lytParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        AdImageView image = createImageViewWithMode(width, height, lytParams,
                onlyFullscreenVisible ? DisplayModeProvider.DisplayMode.FULL_SCREEN : DisplayModeProvider.DisplayMode.NORMAL);
        image.setBackgroundDrawable(resourceLoader.getDrawable("ad_icon.png"));

        ViewHelper.setAlpha(image, 0.8f);

        // The handler is added only when a click URL is configured, and the URL is read again at
        // click time.
        if (clickTargetUrl != null && !clickTargetUrl.equals(""))
        {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean isWebUrl = (clickTargetUrl.toLowerCase().startsWith("http://")
                            || clickTargetUrl.toLowerCase().startsWith("https://"));

                    if (openInWebView && isWebUrl)
                    {
                        Intent i = new Intent();
                        i.setClass(context, WebViewActivity.class);
                        // NEW_TASK is set because context may be an application context rather
                        // than an Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        // The URL is passed to WebViewActivity in the "mUrlPath" extra.
                        bundle.putString("mUrlPath", clickTargetUrl);
                        i.putExtras(bundle);

                        context.startActivity(i);
                    }
                    else
                    {
                        Uri uri = Uri.parse(clickTargetUrl);
                        Intent it = new Intent(Intent.ACTION_VIEW,uri);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(it);
                    }
                }
            });
        }
        return image;
    }

    /**
     * An AD_ID in the extra JSON replaces the numeric id, and optString falls back to the id when
     * the key is absent. For example, type VIEW with extra {"AD_ID":"77"} and millis 1234 gives
     * "VIEW_77_1234", and with no extra and id 5 it gives "VIEW_5_1234".
     */
    protected String buildKey(AdType adType, AdSlot adData)
    {
        String key = String.format("%s_%s_%d",
                adType,
                adData.getExtra() != null ? adData.getExtra().optString("AD_ID", String.valueOf(adData.getId())) : String.valueOf(adData.getId()),
                System.currentTimeMillis()
        );

        return key;
    }

    public void setActivity(Activity activity)
    {
        renderer.setActivity(activity);
    }

    /**
     * Returns true when there is no layout yet or when the view has just attached, and false only
     * if it was already attached.
     */
    public boolean attachView()
    {
        if (!hasLayout)
            return true;

        if (attached)
            return false;

        // onPrepare runs only when SILENT_START was turned off and the subclass allows
        // auto-prepare. It runs before the flag is set and the renderer is told the view is shown.
        if (!silentStart && this.shouldAutoPrepare())
            onPrepare();

        attached = true;
        renderer.onViewShown(getContentView());

        return true;
    }

    /**
     * Mirrors attachView. It returns false only when the view is not attached, and otherwise stops
     * the renderer.
     */
    public boolean detachView()
    {
        if (!hasLayout)
            return true;

        if (!attached)
            return false;

        attached = false;
        renderer.onStopped();

        return true;
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public View getContentView()
    {
        return videoContainer;
    }

    @Override
    public String toString()
    {
        // For example, instance 123 with ad id 5 gives "key[123][5][<format>]".
        return (adData != null) ? "key[" + instanceId + "][" + adData.getId() + "][" + adData.getFormat().toString() + "]" : "";
    }


    public abstract int getLayoutWidth();
    public abstract int getLayoutHeight();

    // Adds a 1x1 probe view so attach/detach of the container to a window can be tracked.
    @SuppressLint("NewApi")
    public void addAttachStateListener(RelativeLayout container)
    {
        // OnAttachStateChangeListener exists only from API 12, so on older systems no probe is
        // added and no attach state is reported.
        if (Build.VERSION.SDK_INT >= 12)
        {
            RelativeLayout layout = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            layout.setLayoutParams(params);

            layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View v)
                {
                    // One probe is added per attachToLayout call, and the count lets those probes
                    // share one state. For example, two probes attaching brings the count to 2,
                    // and one detaching brings it to 1 with no report. AdManager and
                    // onAttachedChanged hear only the first attach and the last detach.
                    if (attachCount == 0)
                    {
                        AdManager.getInstance(context).setAttached(true, adData);
                        onAttachedChanged(v, true);
                    }
                    attachCount++;
                }

                @Override
                public void onViewDetachedFromWindow(View v)
                {
                    attachCount--;
                    if (attachCount == 0)
                    {
                        AdManager.getInstance(context).setAttached(false, adData);
                        onAttachedChanged(v, false);
                    }
                }
            });

            container.addView(layout);
        }
    }

    /**
     * Besides going to the renderer, a non-null placement lets markShown send the impression.
     */
    public void setPlacementId(String placementId)
    {
        this.placementId = placementId;
        if (renderer != null)
            renderer.setPlacement(this.placementId);
    }

    public void setSourceTag(String sourceTag)
    {
        this.sourceTag = sourceTag;
        if (renderer != null)
            renderer.setSourceUrl(this.sourceTag);
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    // Re-adds the overlays so they cover whichever sibling views (ids 10001-10006) exist in the container.
    public void relayoutViews()
    {
        if (container == null || videoContainer == null)
            return;

        if (AdConfig.DEBUG)
        {
            // Each overlay is removed before it is added again, so calling this repeatedly does
            // not duplicate it. The overlay is added before the content view, so the content view
            // is drawn above it.
            container.removeView(debugOverlay);

            RelativeLayout.LayoutParams lytParams = getContainerLayoutParams();
            if (lytParams != null)
            {
                if (container.findViewById(10001) != null)
                {
                    lytParams.addRule(RelativeLayout.ALIGN_LEFT, 10001);
                    lytParams.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
                    lytParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10001);
                    lytParams.addRule(RelativeLayout.ALIGN_TOP, 10001);
                }

                if (container.findViewById(10002) != null)
                {
                    lytParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10002);
                }

                if (container.findViewById(10003) != null)
                {
                    lytParams.addRule(RelativeLayout.ALIGN_TOP, 10003);
                }

                if (container.findViewById(10004) != null
                        && adData.getFormat() != AdFormat.CARD_VIDEO_PULLDOWN)
                {
                    lytParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10004);
                }

                if (container.findViewById(10005) != null)
                {
                    lytParams.addRule(RelativeLayout.ALIGN_LEFT, 10005);
                }

                if (container.findViewById(10006) != null)
                {
                    lytParams.addRule(RelativeLayout.ALIGN_RIGHT, 10006);
                }

                debugOverlay.setLayoutParams(lytParams);
                container.addView(debugOverlay);
            }
        }

        // The content view goes through the same rule sequence as the debug overlay above.
        container.removeView(videoContainer);

        RelativeLayout.LayoutParams lytParams = getContainerLayoutParams();
        if (lytParams != null)
        {
            // 10001 gives the full box: both edges and the top and bottom of that sibling.
            if (container.findViewById(10001) != null)
            {
                lytParams.addRule(RelativeLayout.ALIGN_LEFT, 10001);
                lytParams.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
                lytParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10001);
                lytParams.addRule(RelativeLayout.ALIGN_TOP, 10001);
            }

            // addRule replaces an earlier rule of the same kind. With 10001 and 10004 both
            // present, the bottom aligns to 10004 and the other three edges to 10001.
            if (container.findViewById(10002) != null)
            {
                lytParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10002);
            }

            if (container.findViewById(10003) != null)
            {
                lytParams.addRule(RelativeLayout.ALIGN_TOP, 10003);
            }

            // The pulldown card format ignores 10004 and keeps any bottom set by 10001 or 10002.
            if (container.findViewById(10004) != null
                    && adData.getFormat() != AdFormat.CARD_VIDEO_PULLDOWN)
            {
                lytParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10004);
            }

            if (container.findViewById(10005) != null)
            {
                lytParams.addRule(RelativeLayout.ALIGN_LEFT, 10005);
            }

            if (container.findViewById(10006) != null)
            {
                lytParams.addRule(RelativeLayout.ALIGN_RIGHT, 10006);
            }

            videoContainer.setLayoutParams(lytParams);
            container.addView(videoContainer);
        }
    }

    /**
     * Each call adds one more probe view to the given container through addAttachStateListener.
     */
    public void attachToLayout(RelativeLayout container)
    {
        hasLayout = true;
        this.container = container;
        addAttachStateListener(container);
    }

    /**
     * Sets only the container and hasLayout. No attach probe is added, and width and padded are
     * not read.
     */
    public void attachWithOptions(RelativeLayout container, int width, boolean padded)
    {
        this.container = container;
        hasLayout = true;
    }

    public void setFillMode(int fillMode)
    {
        this.fillMode = fillMode;
        if (renderer != null)
            renderer.setReportType(this.fillMode);
    }

    /**
     * The token is the first 10 characters of the id, so "abcdefghijkl" becomes "abcdefghij".
     * Shorter ids and null pass unchanged. The token goes to the current renderer before any swap.
     */
    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
        if (this.adUnitId != null && this.adUnitId.length() >= 10)
            renderer.setToken(this.adUnitId.substring(0, 10));
        else
            renderer.setToken(this.adUnitId);

        // When AdManager already has a tracker for this id, it replaces the renderer. It is not
        // given the token set just above.
        AdPlaybackTracker tracker = AdManager.getInstance(context).getTracker(this.adUnitId);
        if (tracker != null)
            renderer = tracker;
    }

    public void setAdCallback(DismissSettingProvider adCallback)
    {
        this.adCallback = adCallback;
    }

    public void setPlayerController(PlayerController playerController)
    {
        this.playerController = playerController;
    }

    protected void loadImage(AssetType assetType, final ImageView imageView)
    {
        // After destroy, context and mainHandler are null, so image loads stop quietly.
        if (context == null || adData == null || mainHandler == null)
            return;

        String assetUrl = null;
        // The asset for this type is cast to ImageAsset, so only image asset types fit here.
        if (adData.getAsset(assetType) != null)
            assetUrl = ((ImageAsset)adData.getAsset(assetType)).getUrl();

        if (assetUrl != null)
        {
            // The file path joins the cache directory and the asset's file name, where the
            // download put it. The memory cache key is "<cache prefix>_<url>".
            String cacheKey = adData.getCachePrefix() + "_" + assetUrl;
            String filePath = FileStorage.getInstance(context).getRootPath() + ((ImageAsset)adData.getAsset(assetType)).getFileName();

            ViewUtils.loadImage(context, mainHandler, filePath, imageView, cacheKey, false);
        }
    }

    /**
     * dismissInfo takes whatever find returns, null included. Only a DISMISS record whose value is
     * not -1 adds a tracker built from that value and the current listener.
     */
    protected void recordDismiss(CreativeType creativeType)
    {
        if (adCallback != null)
        {
            dismissInfo = adCallback.find(creativeType);

            if (dismissInfo != null && dismissInfo.action == AdSlot.Action.DISMISS)
            {

                dismissId = dismissInfo.value;

                if (dismissId != -1)
                {
                    PlaybackCallback tracker = DismissTracker.create(dismissId, listener);
                    dismissItems.add(tracker);
                }
            }
        }
	}

	public void setViewInfo(AdPosition viewInfo)
	{
		this.viewInfo = viewInfo;

		if (this.viewInfo != null)
		{

            if (AdConfig.DEBUG)
            {
                // A custom id of -1 means no custom id, so the debug text shows the regular ad id.
                int adId = adData.getCustomId() == -1 ? adData.getId() : adData.getCustomId();
                debugOverlay.setText("id[" + adId + "]\r\n" +
                        "percentage=" + this.viewInfo.percentage + "\r\n" +
                        "viewable duration=" + renderer.getImpressionDelay() + "\r\n" +
                        "viewable percentage=" + renderer.getThreshold());
            }
		}
	}

	public void onConfigurationChanged(Configuration config) { }

	public void resize(int width) { }

	protected void onAttachedChanged(View v, boolean attached) { }

	public void onFlagChanged(boolean useVolume) { }

	public void setCardBackgroundColor(int color) { }

	public void onBackgroundChanged(Drawable background) { }

	public void setCardBackgroundResource(int resId) { }


	public void setAutoRepeat(boolean autoRepeat) { }


	/**
	 * The impression timer restarts only while the view is attached. pauseRender below stops it in
	 * any state.
	 */
	public void resumeRender()
    {
        if (attached && renderer != null)
            renderer.startImpressionTimer();
    }

	public void pauseRender()
    {
        if (renderer != null)
            renderer.stopImpressionTimer();
    }

	public void onStatusChanged(String status) { }

	/**
	 * False when there is no renderer, and otherwise whatever the renderer's hasMoat returns.
	 */
	public boolean isRendererReady()
	{
	    return (renderer != null ? renderer.hasMoat() : false);
	}

    /**
     * A new type gets a LinkedList, and pollEvent depends on that when it casts the list back.
     */
    protected synchronized void queueEvent(String id, JSONObject data)
    {
        List<JSONObject> items = pendingEvents.get(id);
        if (items == null)
        {
            items = new LinkedList<JSONObject>();
            pendingEvents.put(id, items);
        }

        items.add(data);
    }

	/**
	 * Unknown keys are ignored. A value of the wrong type, or a null, throws inside the try
	 * through the cast or the unboxing. The error is logged, that field stays unchanged, and the
	 * loop goes on to the next key.
	 */
	public void applyOptions(Map<String, Object> options)
	{
		if (options == null)
            return;

		for (String key : options.keySet())
		{
			try
            {
				if (key.equals("HIDE_COUNTDOWN"))
				{
					hideCountdown = (Boolean)options.get(key);
				}
				else if (key.equals("HIDE_WIFITAG"))
				{
					hideWifiTag = (Boolean)options.get(key);
				}
				else if (key.equals("HIDE_SPEAKER"))
				{
					hideSpeaker = (Boolean)options.get(key);
				}
				else if (key.equals("AUTO_CONTROL_VOLUME"))
				{
					autoControlVolume = (Boolean)options.get(key);
				}
				else if (key.equals("TOUCH_EFFECT"))
				{
					touchEffect = (Integer)options.get(key);
				}
				else if (key.equals("HIDE_AD_ICON"))
				{
					hideAdIcon = (Boolean)options.get(key);
				}
				else if (key.equals("SILENT_START"))
				{
					silentStart = (Boolean)options.get(key);
				}
                else if (key.equals("AUTO_PLAY"))
                {
                    autoPlay = (Boolean) options.get(key);
                }
				else if (key.equals("HIDE_AD_SPONSOR_ICON"))
				{
					hideSponsorIcon = (Boolean)options.get(key);
				}
			}
            catch (Throwable e)
            {
				AdLogger.error(e);
			}
		}
	}


    /**
     * Back is pressed only when the context is an Activity, and otherwise nothing happens.
     */
    protected void goBack()
    {
        if (context != null && context instanceof Activity)
        {
            ((Activity) context).onBackPressed();
        }
	}

    public boolean isContainerShown()
    {
        return (videoContainer != null && videoContainer.isVisibleInList());
    }

    public boolean isContainerAttached()
    {
        return (videoContainer != null && videoContainer.isAttached());
    }

    /**
     * Stricter than isPlayable because it also needs ViewUtils.isVisible to pass at the renderer
     * threshold. After destroy, isContainerAttached is false, and the short circuit keeps the null
     * content view from being used.
     */
    public boolean isReadyToDisplay()
    {
        return (isContainerAttached()
                && isContainerShown()
                && ViewUtils.isVisible(getVideoContainer(), getVisiblePercentage())
                && getVideoContainer().isWindowVisible());
    }

    public boolean isPlayable()
    {
        return (isContainerAttached() && isContainerShown() && getVideoContainer().isWindowVisible());
    }

    public String getPlacementId() { return placementId; }

    public String getRendererTag()
    {
        return renderer.getToken();
    }

    /**
     * Without adData this is false, and otherwise AdManager decides.
     */
    public boolean isCached()
	{
		return (adData != null) ? AdManager.getInstance(context).isCached(adData) : false;
	}

	/**
	 * Only a change from off-screen to on-screen reaches the renderer.
	 */
	public void markVisible()
	{
		if (!visible)
		{
			visible	= true;

			if (renderer != null)	renderer.markOnScreen();
		}
	}

	/**
	 * Only a change from on-screen to off-screen reaches the renderer.
	 */
	public void markInvisible()
	{
		if (visible)
		{
			visible	= false;

			if (renderer != null)	renderer.markOffScreen();
		}
	}

    public boolean hasVideo()
    {
        return renderer.isInlineViewability();
    }

    public boolean isAutoPlay()
    {
        return autoPlay;
    }

	public ImpressionView getVideoContainer()
	{
		return videoContainer;
	}

	public int getInstanceId() { return instanceId; }

    /**
     * UNKNOWN maps to Integer.MAX_VALUE, so it sorts after every known type when ordering by this
     * value.
     */
    public int getAdTypeOrdinal() {
        return adType == AdType.UNKNOWN ? Integer.MAX_VALUE : adType.ordinal();
    }

    public String getStyleName() {
        return "default";
    }

    public AdPosition getViewInfo() { return viewInfo; }

    public void setTouchListener(View.OnTouchListener listener)
    {
        touchListener = listener;
    }

    public boolean isReusable() { return false; }

    public void onPrepare() { }

    public void setTouchEffect(int touchEffect)
    {
        this.touchEffect = touchEffect;
    }

    public boolean shouldAutoPrepare()
    {
        return true;
    }

    public void setCardWidth(int width) { }

    public void setAutoControlVolume(boolean autoControlVolume)
    {
        this.autoControlVolume = autoControlVolume;
    }

    /**
     * Returns the oldest queued event of this type, or null if there is none. Taking the last
     * event removes the type's key.
     */
    public synchronized JSONObject pollEvent(String type)
    {
        JSONObject data = null;
        if (pendingEvents.containsKey(type))
        {
            LinkedList<JSONObject> events = (LinkedList<JSONObject>)pendingEvents.get(type);
            if (events.size() > 0)
                data = events.pollFirst();

            if (events.size() == 0)
                pendingEvents.remove(type);
        }

        return data;
    }

    /**
     * width is not used; this only enables attachView and detachView.
     */
    public void markLayoutReady(int width)
    {
        this.hasLayout = true;
    }

    /**
     * VIEW uses the FLIP sizes, MULTIOFFER uses the MO sizes, and every other type uses the SO
     * sizes. getBannerHeight follows the same mapping.
     */
    protected int getBannerWidth()
    {
        int width;
        switch (adType)
        {
            case VIEW:
                width = sizeProvider.getDimension(ConfigKey.FLIP_BD_W);
                break;
            case MULTIOFFER:
                width = sizeProvider.getDimension(ConfigKey.MO_BD_W);
                break;
            default:
                width = sizeProvider.getDimension(ConfigKey.SO_BD_W);
                break;
        }
        return width;
    }

    protected int getBannerHeight()
    {
        int height;
        switch (adType)
        {
            case VIEW:
                height = sizeProvider.getDimension(ConfigKey.FLIP_BD_H);
                break;
            case MULTIOFFER:
                height = sizeProvider.getDimension(ConfigKey.MO_BD_H);
                break;
            default:
                height = sizeProvider.getDimension(ConfigKey.SO_BD_H);
                break;
        }
        return height;
    }

    /**
     * The result of attachView is ignored, so markShown runs even before a layout exists or when
     * the view is already attached.
     */
    public void show()
    {
        attachView();
        markShown();
    }

    public void hide()
    {
        detachView();
        markHidden();
    }

    /**
     * Two views are equal when their random instanceId values match, whatever their ads.
     */
    @Override
    public boolean equals(Object other)
    {
        return other != null && other instanceof BaseAdView
                && ((BaseAdView)other).instanceId == instanceId;
    }

    /**
     * The detach is reported first, while context is still set. After that, the context-guarded
     * paths such as loadImage, the visibility callbacks and goBack return early, but the renderer
     * field stays non-null.
     */
    public void destroy()
    {
        if (context != null && AdManager.getInstance(context).getAdListener() != null)
        {
            AdManager.getInstance(context).getAdListener().onAdDetached(this);
        }
        renderer.destroy();

        this.context = null;
        this.listener = null;
        this.playerController = null;
        this.mainHandler = null;
        this.clickListener = null;
        this.touchListener = null;
        this.videoContainer = null;
    }
}
