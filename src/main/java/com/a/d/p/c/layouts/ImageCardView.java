/*
 * Base card that frames an ad inside a RelativeLayout. It clamps its card width to fit the screen
 * and scales configured dimensions by the ratio of that width to a base width. setupLayout runs
 * from attachWithOptions (padded, with a coloured content layer and borders) or from
 * markLayoutReady (unpadded, in a fresh layout); it sets the border, the width and the container,
 * then hands the parent to onCardAttached. resize repeats the sizing for a new width and then
 * calls onLayoutChanged. Subclasses override fallbackHeight to set bodyHeight, which
 * computeContentHeight adds to padding and borders; helpers give media sizes per ad format and
 * draw shadows around the views with ids 10001 and 10002.
 */
package com.a.d.p.c.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.d.engine.AdManager;
import com.a.d.engine.PlayerController;
import com.ads.sdk.resource.LayoutConfig;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;
import com.ads.sdk.model.asset.ImageAsset;
import com.ads.sdk.model.asset.VideoAsset;
import com.ads.sdk.ui.view.SponsorView;
import com.ads.util.ViewUtils;

import java.util.ArrayList;

public class ImageCardView extends BaseAdView {

    protected static final int placeholderColor = Color.parseColor("#999999");
    final String borderColorHex = "#E7E7E7";

    protected PlayerController sharedPlayer = null;
    /**
     * Views of the card's images; subclasses such as the slideshow fill it.
     */
    protected ArrayList<View> imageViews;

    protected RelativeLayout contentLayout = null;
    protected View shadowTop = null;
    protected View shadowBottom = null;
    protected View shadowLeft = null;
    protected View shadowRight = null;
    protected SponsorView sponsorIcon;
    protected ImageView logoImage = null;
    protected RelativeLayout downloadButton = null;
    protected ImageView brandIcon = null;
    protected ImageView imageView = null;
    protected TextView titleView = null;
    protected LinearLayout textArea = null;
    protected TextView nameView = null;
    protected TextView descView = null;
    /**
     * Thickness of each shadow strip; 0 when unpadded, which makes getLayoutWidth equal cardWidth.
     */
    protected int borderSize = 0;
    /**
     * Height of the media body, set by subclass fallbackHeight overrides and summed in
     * computeContentHeight.
     */
    protected int bodyHeight = 0;
    /**
     * Starts at the configured base width CARD_BD_W; scaleToWidth scales sizes by this value's
     * ratio to that base.
     */
    protected int cardWidth = 0;
    /**
     * Defaults to the border grey. It is kept in a field so a color set through setCardBackgroundColor
     * before setup is applied when the layout is built.
     */
    protected int backgroundColor = Color.parseColor(borderColorHex);
    /**
     * True when built through attachWithOptions with add set. It decides padding, borders, shadows
     * and whether contentLayout exists.
     */
    protected boolean padded = true;
    /**
     * Set by updateVisibility when the width is under half the screen width.
     */
    protected boolean narrow = false;
    /**
     * Looks up clickListener at click time, so the container follows any later change to
     * clickListener.
     */
    protected View.OnClickListener forwardingClickListener = null;
    protected boolean active = false;
    /**
     * Largest card width that fits the screen, recomputed on every setCardWidth.
     */
    protected int maxWidth = 0;

    /**
     * Layout size captured by the first setCardWidth; later calls reuse it to compute maxWidth.
     */
    protected int baseWidth = 0;
    protected int baseHeight = 0;

    public ImageCardView(Context context, AdType type, AdSlot size, AdFactory.AdEventListener listener) {
        super(context, type, size, listener);

        sharedPlayer = AdManager.getInstance(context).getPlayerController();
        // While cardWidth equals the base width, scaleToWidth returns configured sizes unchanged.
        cardWidth = sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_BD_W);

        forwardingClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        };
    }

    /**
     * Order matters: borderSize must be set before setCardWidth, because the base size it
     * captures comes from getLayoutWidth, which includes the border.
     */
    private void setupLayout(RelativeLayout from, int width, boolean add) {
        // padded must be set first, since borderSize, computeContentHeight and applyPadding all
        // read it.
        padded = add;
        borderSize = padded ? sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_BORDER_SZ) : 0;

        setCardWidth(width);

        container = from;
        container.setEnabled(false);
        container.setOnClickListener(forwardingClickListener);

        if (padded) {
            contentLayout = new RelativeLayout(context);
            // Padded case: the content layer fills the width, takes the full content height, and
            // gets padding and the stored background color.
            contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, computeContentHeight()));
            applyPadding();
            contentLayout.setBackgroundColor(backgroundColor);
            container.addView(contentLayout);

            onCardAttached(contentLayout);
        } else {
            // Unpadded case: the container itself takes the height and color and becomes the
            // parent handed to onCardAttached.
            container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, computeContentHeight()));
            container.setBackgroundColor(backgroundColor);

            onCardAttached(container);
        }

        // The sponsor view covers the whole card area and is inserted just before the most
        // recently added child in drawing order. With no children, the index is -1, which appends.
        if (visibilityListener != null) {
            sponsorIcon = new SponsorView(context);
            sponsorIcon.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth, computeContentHeight()));
            sponsorIcon.setBackgroundDrawable(null);
            sponsorIcon.setListener(visibilityListener);
            container.addView(sponsorIcon, container.getChildCount() - 1);
        }
    }

    @Override
    public View getSecondaryView() {
        return (container != null) ? container : contentLayout;
    }

    @Override
    public int getLayoutWidth() {
        // Card width plus a border strip on each side; e.g. 540 with border 4 gives 548.
        return cardWidth + (borderSize * 2);
    }

    @Override
    public int getLayoutHeight() {
        // Called for its side effect: subclass overrides recompute bodyHeight from the current
        // cardWidth before it is summed, while the base version only returns 300.
        fallbackHeight();
        return computeContentHeight();
    }

    /**
     * Height of the slot's media scaled to cardWidth, or a fixed configured height for slider and
     * swipe animations. Assets that are neither image nor video give 0, and so does media of zero
     * width outside those animations. Example: a 1080x720 image at cardWidth 540 gives ratio 0.5
     * and height 360.
     */
    protected int computeImageHeight(AssetType slot) {
        Asset asset = adData.getAsset(slot);
        int w, h;

        if (asset.getType() == Asset.ContentType.IMAGE) {
            w = ((ImageAsset) asset).getWidth();
            h = ((ImageAsset) asset).getHeight();
        } else if (asset.getType() == Asset.ContentType.VIDEO) {
            w = ((VideoAsset) asset).getWidth();
            h = ((VideoAsset) asset).getHeight();
        } else {
            return 0;
        }

        // A zero width keeps the ratio at 0 rather than dividing by zero.
        float ratio = w == 0 ? 0 : (float) this.cardWidth / w;

        switch (adData.getFormat()) {
            case CARD_ANIMATION_SLIDER:
            case CARD_ANIMATION_SWIPE: {
                return scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_EC_BODY_HEIGHT));
            }
            // The brand-card swipe format uses its own configured body height, scaled to
            // cardWidth.
            case CARD_ANIMATION_SWIPE_BRANDCARD: {
                float original_card_width = sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_BD_W);
                float current_ratio = (float) this.cardWidth / original_card_width;
                return scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_ANIMATION_SWIPE_BRANDCARD_IMAGE_BODY_HEIGHT));
            }
            default: {
                return (int) Math.floor(h * ratio);
            }
        }
    }

    /**
     * Hook run at the end of resize, after cardWidth and the container sizes have been
     * updated.
     */
    protected void onLayoutChanged(int width) {
    }

    @Override
    public void onBackgroundChanged(Drawable bg) {
        // Only the padded layout has a content layer, so in unpadded mode this call changes
        // nothing.
        if (contentLayout != null) {
            contentLayout.setBackgroundDrawable(bg);
        }
    }

    /**
     * Frames the view with id 10001 with four nine-patch strips of borderSize thickness. When id
     * 10002 exists in to, the strips extend to its bottom, so a download bar is framed together
     * with the image.
     */
    protected void addShadows(ViewGroup to) {
        // Unpadded cards have borderSize 0, so no shadows are added.
        if (!padded) {
            return;
        }

        int bottomAnchor = 10001;
        if (to.findViewById(10002) != null) {
            bottomAnchor = 10002;
        }

        RelativeLayout.LayoutParams params;

        params = new RelativeLayout.LayoutParams(borderSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, 10001);
        params.addRule(RelativeLayout.ALIGN_TOP, 10001);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, bottomAnchor);
        shadowLeft = new View(context);
        shadowLeft.setId(10005);
        shadowLeft.setLayoutParams(params);
        shadowLeft.setBackgroundDrawable(resourceLoader.getDrawable("shadow_left.9.png"));

        // The top strip sits above the left strip and runs from its left edge to the right of
        // 10001, which fills the top-left corner.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, borderSize);
        params.addRule(RelativeLayout.ABOVE, 10005);
        params.addRule(RelativeLayout.ALIGN_LEFT, 10005);
        params.addRule(RelativeLayout.ALIGN_RIGHT, 10001);
        shadowTop = new View(context);
        shadowTop.setId(10003);
        shadowTop.setLayoutParams(params);
        shadowTop.setBackgroundDrawable(resourceLoader.getDrawable("shadow_top.9.png"));

        // The right strip aligns its top with the top strip, which fills the top-right corner.
        params = new RelativeLayout.LayoutParams(borderSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, 10001);
        params.addRule(RelativeLayout.ALIGN_TOP, 10003);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, bottomAnchor);
        shadowRight = new View(context);
        shadowRight.setId(10006);
        shadowRight.setLayoutParams(params);
        shadowRight.setBackgroundDrawable(resourceLoader.getDrawable("shadow_right.9.png"));

        // The bottom strip spans from the top strip's left edge to the right strip's right edge,
        // covering both bottom corners.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, borderSize);
        params.addRule(RelativeLayout.BELOW, bottomAnchor);
        params.addRule(RelativeLayout.ALIGN_LEFT, 10003);
        params.addRule(RelativeLayout.ALIGN_RIGHT, 10006);
        shadowBottom = new View(context);
        shadowBottom.setId(10004);
        shadowBottom.setLayoutParams(params);
        shadowBottom.setBackgroundDrawable(resourceLoader.getDrawable("shadow_bottom.9.png"));

        // The strips point at each other by id, so all four must share the same parent.
        ViewUtils.addViews(to, new View[]{shadowLeft, shadowTop, shadowRight, shadowBottom});
    }

    @Override
    public void attachWithOptions(RelativeLayout to, int width, boolean add) {
        // Calls the parent class's attachToLayout directly, so an override such as
        // SlideshowCardView's, which builds an unpadded layout, is bypassed in this path.
        super.attachToLayout(to);

        setupLayout(to, width, add);
    }

    @Override
    public void resize(int width) {
        // Needs a prior setupLayout: contentLayout or container, and sponsorIcon when
        // visibilityListener is set, must already exist.
        destroyed = true;

        setCardWidth(width);
        // Same height rule as setupLayout, applied to whichever view holds the card size in this
        // mode.
        if (padded) {
            contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, computeContentHeight()));
        } else {
            container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, computeContentHeight()));
        }
        if (visibilityListener != null)
            sponsorIcon.setLayoutParams(new RelativeLayout.LayoutParams(cardWidth, computeContentHeight()));

        onLayoutChanged(width);

        destroyed = false;
    }

    /**
     * Hook that receives the view to build into: contentLayout when padded, the container
     * otherwise.
     */
    protected void onCardAttached(RelativeLayout parent) {
    }

    /**
     * The media width once its height is fitted to the configured body height, then rescaled.
     * Example: 1200x800 media with body height 400 gives ratio 0.5, so 600 before scaling.
     */
    protected int computeImageWidth(AssetType prefer) {
        Asset asset = adData.getAsset(prefer);
        int w, h;

        if (asset.getType() == Asset.ContentType.IMAGE) {
            w = ((ImageAsset) asset).getWidth();
            h = ((ImageAsset) asset).getHeight();
        } else if (asset.getType() == Asset.ContentType.VIDEO) {
            w = ((VideoAsset) asset).getWidth();
            h = ((VideoAsset) asset).getHeight();
        } else {
            return 0;
        }

        switch (adData.getFormat()) {
            // Swipe formats fit the media height to their configured body height, keeping the
            // aspect ratio.
            case CARD_ANIMATION_SWIPE: {
                float ratio = (float) sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_EC_BODY_HEIGHT) / h;
                float retval = w * ratio;
                int originalHeight = (int) retval;
                return scaleToWidth(originalHeight);
            }
            case CARD_ANIMATION_SWIPE_BRANDCARD: {
                float ratio = (float) sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_ANIMATION_SWIPE_BRANDCARD_IMAGE_BODY_HEIGHT) / h;
                float retval = w * ratio;
                int originalHeight = (int) retval;
                return scaleToWidth(originalHeight);
            }
            default: {
                // Scaling the base width gives cardWidth itself, floored.
                return scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_BD_W));
            }
        }
    }

    protected void updateVisibility(int width) {
        // Example: width 500 on a 1080-pixel screen gives about 0.46, so the card is narrow and
        // the corner icon is hidden.
        narrow = ((float) width / (float) sizeProvider.getScreenWidth()) < .5f;
        if (narrow) {
            if (cornerIcon != null) {
                cornerIcon.setVisibility(View.GONE);
            }
        } else {
            if (cornerIcon != null) {
                cornerIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFlagChanged(boolean flag) {
        active = flag;
    }

    /**
     * Space between pictures for swipe formats, scaled to cardWidth; every other format gets 0.
     */
    protected int computeGap() {
        switch (adData.getFormat()) {
            case CARD_ANIMATION_SWIPE:
            case CARD_ANIMATION_SWIPE_BRANDCARD:
                return scaleToWidth(sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_EC_PICTURE_INTERVAL));
            default:
                return 0;
        }
    }

    protected int computeContentHeight() {
        // Example: padding 10, bodyHeight 360 and border 4 give 20 + 360 + 8 = 388.
        return (padded ? sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_T_BTM_PD) : 0) * 2 + bodyHeight + borderSize * 2;
    }

    protected int scaleToWidth(int size) {
        // Example: cardWidth 540 over base width 720 gives 0.75, so size 40 becomes 30.
        return (int) Math.floor(((float) this.cardWidth / ((float) sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_BD_W))) * size);
    }

    /**
     * Default when no subclass overrides it; unlike the overrides, it does not set bodyHeight.
     */
    protected int fallbackHeight() {
        return 300;
    }

    @SuppressLint("NewApi")
    @Override
    public void markLayoutReady(int width) {
        super.markLayoutReady(width);
        // A new layout becomes the container and is built unpadded, so this path has no content
        // layer, borders or shadows.
        RelativeLayout mockClass = new RelativeLayout(context);
        setupLayout(mockClass, width, false);
    }

    @Override
    public void setCardBackgroundColor(int color) {
        backgroundColor = color;
        if (contentLayout != null)
            contentLayout.setBackgroundColor(backgroundColor);
    }

    @Override
    public void setCardBackgroundResource(int drawable) {
        // Unlike the color, the resource is not stored, so it only affects a content layer that
        // already exists.
        if (contentLayout != null)
            contentLayout.setBackgroundResource(drawable);
    }

    @Override
    public void setCardWidth(int width) {
        // The base size is taken once. getLayoutHeight runs fallbackHeight first, so bodyHeight is
        // filled before the base height is read.
        if (baseWidth == 0 || baseHeight == 0) {
            baseWidth = getLayoutWidth();
            baseHeight = getLayoutHeight();
        }

        float ScreenRatio;
        // In landscape, the screen's height and width are paired the other way against the base
        // size; the smaller ratio keeps both sides on screen. Example in portrait: screen
        // 1080x1920 and base 600x400 give min(1.8, 4.8) = 1.8, so maxWidth is 1080.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ScreenRatio = Math.min((float) sizeProvider.getScreenHeight() / baseWidth, (float) sizeProvider.getScreenWidth() / baseHeight);
            maxWidth = (int) (ScreenRatio * baseWidth);
            // A zero result, as with a zero base size, falls back to the screen width.
            if (maxWidth == 0) {
                maxWidth = sizeProvider.getScreenWidth();
            }
        } else {
            ScreenRatio = Math.min((float) sizeProvider.getScreenWidth() / baseWidth, (float) sizeProvider.getScreenHeight() / baseHeight);
            maxWidth = (int) (ScreenRatio * baseWidth);
            if (maxWidth == 0) {
                maxWidth = sizeProvider.getScreenWidth();
            }
        }

        /* calc new width; Integer.MIN_VALUE requests the default card width */
        if (width == Integer.MIN_VALUE) {
            width = sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_BD_W);
        } else if (width > 0) {
            if (width > maxWidth) {
                width = maxWidth;
            }
        } else {
            width = 0;
        }
        cardWidth = width;

        // Lets overriding classes recompute bodyHeight for the new cardWidth.
        fallbackHeight();
    }

    protected void applyPadding() {
        int vertical = padded ? sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_T_BTM_PD) : 0;
        int horizontal = padded ? sizeProvider.getDimension(LayoutConfig.ConfigKey.CARD_L_R_PD) : 0;

        // Padding goes on the content layer when padded. Otherwise the container gets zero
        // padding, which clears any earlier padding.
        if (padded && contentLayout != null) {
            contentLayout.setPadding(horizontal, vertical, horizontal, vertical);
        } else if (container != null) {
            container.setPadding(horizontal, vertical, horizontal, vertical);
        }
    }
}
