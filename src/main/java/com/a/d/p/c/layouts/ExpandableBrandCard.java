/*
 * Builds an ad card whose body is a white clickable strip holding a brand icon and a title of up
 * to two lines, both centered vertically and each placed by its own left margin. Every size comes
 * from a config dimension passed through scaleToWidth, so the strip, icon, margins and text size
 * follow the card's width. The strip is built and added, with shadows, through either
 * markLayoutReady or attachWithOptions, and onLayoutChanged then recomputes each size on the views
 * already built. fallbackHeight gives the preview image height plus the strip.
 */
package com.a.d.p.c.layouts;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.model.asset.TextAsset;

public class ExpandableBrandCard extends SlideshowCardView {
    /** The white strip, id 10002. */
    protected RelativeLayout cardLayout = null;

    public static class Factory implements AdFactory {
        @Override
        public BaseAdView createAd(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener eventListener) {
            return new ExpandableBrandCard(context, adType, adSlot, eventListener);
        }
    }

    public ExpandableBrandCard(Context context, AdType adType, AdSlot adSlot, AdFactory.AdEventListener eventListener) {
        super(context, adType, adSlot, eventListener);
    }

    @Override
    public void markLayoutReady(int displayWidth) {
        super.markLayoutReady(displayWidth);
        addSlideshow(this.container);
    }

    @Override
    public void attachWithOptions(RelativeLayout container, int width, boolean padded) {
        super.attachWithOptions(container, width, padded);
        addSlideshow(container);
    }

    private void addSlideshow(RelativeLayout parent) {
        // A new strip is made on each call; the icon and title are its children, so their rules
        // refer to the strip, not to the outer parent.
        this.cardLayout = new RelativeLayout(this.context);
        this.cardLayout.setId(10002);
        this.cardLayout.setLayoutParams(buildCardParams());
        this.cardLayout.setOnClickListener(this.clickListener);
        this.cardLayout.setBackgroundColor(Color.WHITE);
        this.brandIcon = new ImageView(this.context);
        this.brandIcon.setLayoutParams(buildIconParams());
        // Strip, icon and title all share one click listener, so a tap on any of them reaches the
        // same handler.
        this.brandIcon.setOnClickListener(this.clickListener);
        loadImage(AssetType.ICON, this.brandIcon);
        this.cardLayout.addView(this.brandIcon);
        this.titleView = new TextView(this.context);
        this.titleView.setMaxLines(2);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setTextColor(Color.BLACK);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the value from scaleToWidth is not scaled a second
        // time.
        this.titleView.setTextSize(0, scaleToWidth(this.sizeProvider.getDimension(ConfigKey.EXPANDABLE_BRANDCARD_TEXT_SIZE)));
        this.titleView.setLayoutParams(buildTextParams());
        this.titleView.setOnClickListener(this.clickListener);
        // The INFO asset must be a TextAsset, or the cast throws ClassCastException.
        this.titleView.setText(((TextAsset) this.adData.getAsset(AssetType.INFO)).getText());
        this.cardLayout.addView(this.titleView);
        parent.addView(this.cardLayout);
        addShadows(parent);
    }

    private LayoutParams buildCardParams() {
        // The strip's height is a scaled config value and does not depend on any image asset.
        LayoutParams params = new LayoutParams(this.cardWidth, scaleToWidth(this.sizeProvider.getDimension(ConfigKey.EXPANDABLE_BRANDCARD_CARD_HEIGHT)));
        params.addRule(RelativeLayout.BELOW, 10001);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return params;
    }

    private LayoutParams buildIconParams() {
        // One scaled value for both sides keeps the icon square.
        int iconSize = scaleToWidth(this.sizeProvider.getDimension(ConfigKey.EXPANDABLE_BRANDCARD_ICON_SIZE));
        LayoutParams params = new LayoutParams(iconSize, iconSize);
        // No horizontal rule is set, so the icon sits at the strip's left edge plus leftMargin.
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = scaleToWidth(this.sizeProvider.getDimension(ConfigKey.EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN));
        return params;
    }

    private LayoutParams buildTextParams() {
        // A WRAP_CONTENT height lets the view grow to fit up to two title lines.
        LayoutParams params = new LayoutParams(scaleToWidth(this.sizeProvider.getDimension(ConfigKey.EXPANDABLE_BRANDCARD_TEXT_WIDTH)), LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // This margin is measured from the strip's left edge, not from the icon, so
        // TEXT_LEFT_MARGIN has to exceed the icon margin plus icon size or the title overlaps the
        // icon.
        params.leftMargin = scaleToWidth(this.sizeProvider.getDimension(ConfigKey.EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN));
        return params;
    }

    @Override
    protected void onLayoutChanged(int displayWidth) {
        super.onLayoutChanged(displayWidth);
        // Relies on addSlideshow having set cardLayout, brandIcon and titleView; only their params
        // change.
        this.cardLayout.setLayoutParams(buildCardParams());
        this.brandIcon.setLayoutParams(buildIconParams());
        this.titleView.setLayoutParams(buildTextParams());
        // The text size is set again because it is also scaled from the width.
        this.titleView.setTextSize(0, scaleToWidth(this.sizeProvider.getDimension(ConfigKey.EXPANDABLE_BRANDCARD_TEXT_SIZE)));
    }

    // Preview image scaled to the card width, plus the brand card strip below it.
    @Override
    public int fallbackHeight() {
        // With cardWidth 320 and a 640x360 preview, 320/640*360 = 180, so the result is 180 plus
        // the scaled strip height, also stored in bodyHeight; a preview with both sides 0 gives 0.
        int fallbackHeight = 0;
        ImageAsset previewImage = (ImageAsset) this.adData.getAsset(AssetType.IMAGE1);
        if (!(previewImage.getWidth() == 0 && previewImage.getHeight() == 0)) {
            this.bodyHeight = scaleToWidth(this.sizeProvider.getDimension(ConfigKey.EXPANDABLE_BRANDCARD_CARD_HEIGHT)) + ((int) ((((float) this.cardWidth) / ((float) previewImage.getWidth())) * ((float) previewImage.getHeight())));
            fallbackHeight = this.bodyHeight;
        }
        return fallbackHeight;
    }
}
