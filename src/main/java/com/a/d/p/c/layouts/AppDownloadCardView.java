/*
 * Extends the slideshow card with a tappable download bar below the image area. The bar shows the
 * app name and a two-line description taken from the ad's text assets. In both setup paths,
 * attachWithOptions and markLayoutReady, the bar is built after the slideshow, because it is
 * placed below the overlay view with id 10001 that the slideshow adds; shadows are then drawn
 * around both. onLayoutChanged rebuilds the bar's size and text sizes from the new card width, and
 * fallbackHeight counts the bar into the body height.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.model.asset.TextAsset;
import com.ads.util.ViewUtils;

public class AppDownloadCardView extends SlideshowCardView {

    /**
     * Creates this card through the AdFactory interface.
     */
    public static class AppDownloadFactory implements AdFactory {

        @Override
        public BaseAdView createAd(Context context, AdType type, AdSlot size, AdFactory.AdEventListener listener) {
            return new AppDownloadCardView(context, type, size, listener);
        }
    }

    private static final int grayTextColor = Color.parseColor("#999999");

    public AppDownloadCardView(Context context, AdType type, AdSlot size, AdFactory.AdEventListener listener) {
        super(context, type, size, listener);
    }

    /**
     * Expects the slideshow's overlay (id 10001) to be in to already, since buildButtonParams
     * places the bar below it. It also reads the APP_NAME and APP_DESCRIPTION assets and casts
     * them to TextAsset.
     */
    private void addDownloadButton(RelativeLayout to) {

        downloadButton = new RelativeLayout(context);
        // Id 10002 is what addShadows looks for, so the side shadows stretch down to the bottom of
        // this bar instead of the bottom of the image.
        downloadButton.setId(10002);
        downloadButton.setLayoutParams(buildButtonParams());
        downloadButton.setBackgroundDrawable(resourceLoader.getDrawable("btn_download_nm.jpg"));
        downloadButton.setOnClickListener(clickListener);
        // The listener returns true for every event, so the view's own click handling never sees a
        // touch. A tap reaches clickListener only through the ACTION_UP branch, while the
        // background swaps between the pressed and normal images.
        downloadButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((RelativeLayout) v).setBackgroundDrawable(resourceLoader.getDrawable("btn_download_at.jpg"));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((RelativeLayout) v).setBackgroundDrawable(resourceLoader.getDrawable("btn_download_nm.jpg"));
                        clickListener.onClick(v);
                        break;
                    // Cancel only restores the normal image, so a cancelled gesture raises no
                    // click.
                    case MotionEvent.ACTION_CANCEL:
                        ((RelativeLayout) v).setBackgroundDrawable(resourceLoader.getDrawable("btn_download_nm.jpg"));
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        // Column of name over description, centred vertically in the bar and inset from the left
        // by buildTextParams.
        textArea = new LinearLayout(context);
        textArea.setOrientation(LinearLayout.VERTICAL);
        textArea.setLayoutParams(buildTextParams());

        nameView = new TextView(context);
        TextAsset text;

        text = (TextAsset) adData.getAsset(AssetType.APP_NAME);
        // The name's text size is the configured size scaled to the current card width.
        ViewUtils.setupTextView(nameView,
                101, text.getText(),
                scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE)),
                Color.BLACK, true, false, 0);

        nameView.setLayoutParams(buildNameParams());

        descView = new TextView(context);
        // The description is capped at two lines, shown in grey, with its size scaled the same way
        // as the name.
        descView.setMaxLines(2);
        descView.setTextColor(grayTextColor);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE)));

        text = (TextAsset) adData.getAsset(AssetType.APP_DESCRIPTION);
        descView.setText(text.getText());

        textArea.addView(nameView);
        textArea.addView(descView);

        downloadButton.addView(textArea);

        to.addView(downloadButton);

        // Shadows come last so they can anchor to both the image overlay and this bar.
        addShadows((ViewGroup) to);
    }

    /**
     * Full card width; the height is the configured bar height times cardWidth over the base card
     * width. Rebuilt on every layout change.
     */
    private RelativeLayout.LayoutParams buildButtonParams() {
        RelativeLayout.LayoutParams bdp = new RelativeLayout.LayoutParams(cardWidth,
                scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_APPCARD_CARD_HEIGHT)));

        bdp.addRule(RelativeLayout.BELOW, 10001);
        bdp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        return bdp;
    }

    private RelativeLayout.LayoutParams buildTextParams() {
        RelativeLayout.LayoutParams bdp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        bdp.addRule(RelativeLayout.CENTER_VERTICAL);
        bdp.leftMargin = scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN));

        return bdp;
    }

    /**
     * The name width is fixed to the scaled text-area width, and the height wraps.
     */
    private LinearLayout.LayoutParams buildNameParams() {
        return new LinearLayout.LayoutParams(
                scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_APPCARD_TEXT_AREA_WIDTH)), LinearLayout.LayoutParams.WRAP_CONTENT );
    }

    @Override
    protected void onLayoutChanged(int width) {
        // The slideshow images are resized first, then the bar and its text follow the new
        // cardWidth.
        super.onLayoutChanged(width);

        downloadButton.setLayoutParams(buildButtonParams());
        textArea.setLayoutParams(buildTextParams());
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE)));
        nameView.setLayoutParams(buildNameParams());
        // The description keeps its layout params; only its text size changes.
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE)));
    }

    @Override
    public void attachWithOptions(RelativeLayout to, int width, boolean add) {
        // The base setup and slideshow are built before the bar, which needs id 10001 to exist.
        super.attachWithOptions(to, width, add);

        addDownloadButton(to);
    }

    @Override
    public int fallbackHeight() {
        // bodyHeight is the first image scaled to cardWidth plus the scaled bar height. Example: a
        // 1080x720 image at cardWidth 540 gives 360; with a bar that scales to 90, bodyHeight is
        // 450.
        final ImageAsset image = (ImageAsset) adData.getAsset(AssetType.IMAGE1);

        int w = image.getWidth();
		int h = image.getHeight();
		
    	// A 0x0 image returns 0 and leaves bodyHeight unchanged.
    	if (w == 0 && h == 0) {
    		return 0;
    	}
    	
    	float scale = ((float) (this.cardWidth) / w);
    	bodyHeight = (int) (h * scale) + scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.EXPANDABLE_APPCARD_CARD_HEIGHT));

        return bodyHeight;
    }

    @Override
    public void markLayoutReady(int width) {
        // The parent chain first replaces container with a fresh unpadded layout and adds the
        // slideshow to it; the bar then goes into that same container.
        super.markLayoutReady(width);

        addDownloadButton(container);
    }
}
