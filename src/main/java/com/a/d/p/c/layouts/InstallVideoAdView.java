/*
 * Landscape video ad that adds a bottom-right install button and starts playback as soon as the
 * video is ready. Its nested Factory lets AdFactory create it. attachToLayout first runs the base
 * setup, which records the container and adds the attach probe, then builds the button and the
 * video view and adds all the views. Later views sit above earlier ones. Taps on the install
 * button go to the inherited clickListener, which reports the click to the renderer.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.resource.LandscapeLayout;
import com.a.d.p.c.layouts.AdFactory.AdEventListener;
import com.ads.util.ViewUtils;

public class InstallVideoAdView extends VideoAdView
{
    public static class Factory implements AdFactory
    {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot adData, AdEventListener listener)
        {
            return new InstallVideoAdView(context, adType, adData, listener);
        }
    }

    public InstallVideoAdView(Context context, AdType adType, AdSlot adData, AdEventListener listener)
    {
        super(context, adType, adData, listener);
    }

    @Override
    protected boolean usesLandscapeLayout()
    {
        return true;
    }

    /**
     * Width, height and margin come from landscapeSizes, and the same margin is used on the right
     * and bottom edges. The "_nm" drawable is the starting background, and both the "_at" and
     * "_nm" drawables go to the touch listener.
     */
    protected ImageButton createInstallButton()
    {
        ImageButton image = new ImageButton(this.context);

        RelativeLayout.LayoutParams lytParams = new RelativeLayout.LayoutParams(
                landscapeSizes.getDimension(LandscapeLayout.LandscapeParamKey.APP_VIDEO_INSTALL_WIDTH),
                landscapeSizes.getDimension(LandscapeLayout.LandscapeParamKey.APP_VIDEO_INSTALL_HEIGHT));

        lytParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lytParams.bottomMargin = landscapeSizes.getDimension(LandscapeLayout.LandscapeParamKey.APP_VIDEO_INSTALL_MARGIN);
        lytParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lytParams.rightMargin = landscapeSizes.getDimension(LandscapeLayout.LandscapeParamKey.APP_VIDEO_INSTALL_MARGIN);

        image.setLayoutParams(lytParams);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setBackgroundDrawable(resourceLoader.getDrawable("btn_landscape_video_install_android_nm.png"));
        image.setOnTouchListener(ViewUtils.createTouchListener(
                resourceLoader.getDrawable("btn_landscape_video_install_android_at.png"),
                resourceLoader.getDrawable("btn_landscape_video_install_android_nm.png")));
        image.setOnClickListener(clickListener);

        return image;
    }

    @Override
    public void attachToLayout(RelativeLayout layout)
    {
        // Runs first, so the container is set and the attach probe is in the layout before any ad
        // views are added.
        super.attachToLayout(layout);

        // Both views must exist before the addViews call, which takes them from these fields.
        installButton = createInstallButton();
        videoView = createVideoView();

        // The video is added first, so the buttons and labels lie over it.
        ViewUtils.addViews(layout, new View[] {
                videoView, nameView, installButton,
                shadowRight, shadowLeft,
                cornerIcon
        });

        addShadows(layout);
        addLabels();


        // This batch comes after addShadows and addLabels, so logoImage, installLabel and
        // shadowBottom are added after whatever those two add.
        ViewUtils.addViews(layout, new View[] {
                logoImage, installLabel,
                shadowBottom,
        });

    }

    /**
     * The video is sized to the banner dimensions of this ad type.
     */
    @Override
    protected RelativeLayout.LayoutParams createVideoParams()
    {
        return new RelativeLayout.LayoutParams(getBannerWidth(), getBannerHeight());
    }

    @Override
    protected void onVideoReady()
    {
        // Playback starts right after the parent's ready handling.
        super.onVideoReady();

        startVideo();

    }
}
