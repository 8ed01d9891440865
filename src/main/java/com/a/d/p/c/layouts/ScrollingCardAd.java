/*
 * Shows an ad's image assets as an endless horizontal strip of cards. A task reposted on
 * mainHandler every intervalMs advances the strip until a horizontal swipe marks the ad engaged.
 * The constructor gathers the cards, optionally shuffles them and reads the timing options.
 * buildLayout runs from attachWithOptions or markLayoutReady and creates the spacer, list and
 * icons, and attachView and detachView start and stop the ticker. While the ad is shown,
 * CardAdapter counts how often each card scrolls into view, and markHidden reports those counts
 * with the shown duration and then zeroes them; clicks send tracking events for the ad and for the
 * tapped card.
 */
package com.a.d.p.c.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.ads.sdk.resource.LayoutConfig.ConfigKey;
import com.a.d.engine.AdManager;
import com.a.d.engine.AdRequest;
import com.ads.sdk.model.AdSlot;
import com.ads.sdk.model.AdType;
import com.ads.sdk.model.asset.Asset;
import com.ads.sdk.model.asset.AssetType;
import com.ad.stream.model.format.AdFormat;
import com.ads.sdk.model.asset.ImageSource;
import com.ad.stream.model.option.AdOption;
import com.ads.sdk.report.ReportField;
import com.ad.stream.event.EventType;
import com.ads.sdk.report.JsonUtil;
import com.ads.sdk.ui.view.BaseListView;
import com.ads.util.AdLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ScrollingCardAd extends ImageCardView implements View.OnTouchListener, AdapterView.OnItemClickListener {

	/**
	 * Display and transition times are in milliseconds. Negative option values for these two fall
	 * back to the defaults in the constructor.
	 */
	protected long displayTime = 3000;
	protected long transitionTime = 500;
	protected long speed = 220;
	protected long delay = 0;
	/**
	 * -1 while no showing is being timed; set in markShown and reset in resetTimer.
	 */
	private long startTime = -1;
	
	/**
	 * Without shuffle, the order of this array is the card order.
	 */
	private static final AssetType[] imageTypes = new AssetType[] {
		AssetType.IMAGE1, AssetType.IMAGE2, AssetType.IMAGE3, AssetType.IMAGE4, AssetType.IMAGE5, AssetType.IMAGE6, AssetType.IMAGE7, AssetType.IMAGE8
	};
	
	protected int lastScrollTotal = 0;
	/**
	 * Distance per tick passed to scrollBy; subclasses replace it through getScrollStep.
	 */
	protected int scrollStep = 3;
	private float touchDownX = 0;
	private float touchDownY = 0;
	protected float intervalMs = 0;
	protected boolean autoScroll = true;
	protected boolean clicked = false;
	/**
	 * engaged is set by a horizontal swipe and stops auto-scroll. clicked keeps engaged from being
	 * cleared on the next attachView.
	 */
	protected boolean engaged = false;
	
	protected View spacerView = null;
	protected CardListView cardList = null;
	
	protected ArrayList<Asset> cards = null;
	/**
	 * Keys of click events already sent once, so later sends are marked as not first.
	 */
	protected Set<String> trackedEvents = new HashSet<String>();
	
	private Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			
			// Runs one tick and then reposts itself, so the loop lasts until removeCallbacks. If
			// scrollBy throws, the repost is skipped and scrolling stops. The slider format passes
			// transitionTime as the second scrollBy argument; other formats pass 1.
			try {
				if (mainHandler != null) {
					cardList.scrollBy(scrollStep, adData.getFormat() == AdFormat.CARD_ANIMATION_SLIDER ? (int) transitionTime : 1);
					mainHandler.postDelayed(scrollTask, (long) intervalMs);
				}
			} catch (Exception e) {}
		}
	};
	
	public ScrollingCardAd(Context context, AdType adType, AdSlot adData,
			AdFactory.AdEventListener listener) {
		super(context, adType, adData, listener);
		
		if (adData.hasOption(AdOption.TRANSITION_TIME)) {
			transitionTime = (long) adData.getOption(AdOption.TRANSITION_TIME);
		}
		
		if (adData.hasOption(AdOption.DISPLAY_TIME)) {
			displayTime = (long) adData.getOption(AdOption.DISPLAY_TIME);
		}
		
		if (adData.hasOption(AdOption.SPEED)) {
			speed = (long) adData.getOption(AdOption.SPEED);
		}
		
		boolean shuffle = false;
		if (adData.hasOption(AdOption.SHUFFLE)) {
			shuffle = adData.getOptionFlag(AdOption.SHUFFLE);
		}
		
		// speed has no such guard, so a negative speed is kept; BrandCardAd uses its sign as the
		// scroll direction.
		if (transitionTime < 0) { transitionTime = 500; }
		if (displayTime < 0) { displayTime = 3000; }
		
		cards = new ArrayList<Asset>();
		imageViews = new ArrayList<>();
		
		// Absent or null assets are skipped, so there are between zero and eight cards.
		for (AssetType image : imageTypes) {
			if (adData.hasAsset(image)) {
				Asset img = adData.getAsset(image);
				
				if (img != null) {
					cards.add(img);
				}
			}
		}
		
		if (shuffle) {
			// shuffle cards
			int size = cards.size();
			// Fisher-Yates shuffle: slot i swaps with a random slot from i to the end. With three
			// cards, i=0 picks from 0..2 and i=1 picks from 1..2; the last slot keeps whatever
			// lands there.
			for (int i = 0; i < size-1; i++) {
				int rnd = i + (new Random()).nextInt(size-i);
				
				Asset img = cards.get(rnd);
				Asset currentImg = cards.get(i);
				
				cards.set(i, img);
				cards.set(rnd, currentImg);
			}
		}
		
		// getInterval is called from the constructor, so an override runs before the subclass's
		// own constructor body. It may use only fields already set here, such as displayTime and
		// transitionTime.
		intervalMs = getInterval();
	}

	@Override
	protected RelativeLayout.LayoutParams getContainerLayoutParams() {
		return createBodyParams();
	}

	private void startScrolling() {
		// Removing first leaves a single pending tick, so repeated starts do not speed the ticker
		// up.
		mainHandler.removeCallbacks(scrollTask);
		mainHandler.postDelayed(scrollTask, (long) intervalMs);
	}
	
	private void stopScrolling() {		
		mainHandler.removeCallbacks(scrollTask);
	}
	
	@Override
	public boolean markShown() {

		if (!super.markShown()) {
			return false;
		}
		
		// Only a showing that the base class accepts is timed.
		startTime = System.currentTimeMillis();
		return true;
	}
	
	@Override
	public boolean markHidden() {
		
		if (!super.markHidden()) {
			return false;
		}
		
		// The report comes before resetTimer, because resetTimer zeroes the per-card counts being
		// reported.
		trackImpression();
		resetTimer();
		return true;
	}
	
	private void trackImpression() {
		try {
			long endTime = System.currentTimeMillis();
			// Wall-clock milliseconds since markShown.
			long time = endTime - startTime;
			
			JSONArray subtotals = new JSONArray();
			// Keys are card asset values. Each subtotal pairs one value with the number of times
			// it scrolled into view during this showing.
			Set<String> creatives = cardList.getImpressionCounts().keySet();
			for (String key : creatives) {
				JSONObject subtotal = new JSONObject();
				subtotal.put("creative_name", key);
				subtotal.put("count", cardList.getImpressionCounts().get(key));
				subtotals.put(subtotal);
			}
			
			// CREATE EVENT DATA
			boolean engaged = clicked || this.engaged;
			JSONObject eventData = new JSONObject();
			JsonUtil.put(eventData, ReportField.ITEM_ID, adData.getItemId());
			JsonUtil.put(eventData, ReportField.CREATIVE_ID, adData.getCreativeId());
			JsonUtil.put(eventData, ReportField.DURATION, time);
			JsonUtil.put(eventData, ReportField.ENGAGED, engaged);
			JsonUtil.put(eventData, ReportField.IMPRESSION_SUBTOTAL, subtotals);
			JsonUtil.put(eventData, ReportField.TOKEN, getRendererTag());
			
			// CREATE AD EVENT
			AdManager.getInstance(context).trackEvent(EventType.eventName(EventType.CREATIVE_IMPRESSION), eventData);
		} catch (Exception e) {
			AdLogger.error(e);
		} catch (Error e) {
			AdLogger.error(e);
		}
	}
	
	private void resetTimer() {
		startTime = -1;
		// Counts are zeroed but their keys are kept, so the next showing starts each card from 0.
		cardList.clearCards();
	}
	
	@Override
	protected void onLayoutChanged(int width) {
		// Ticking stops while sizes change, and the step is recomputed because subclasses derive
		// it from the new widths. It starts again only as attachView would start it.
		mainHandler.removeCallbacks(scrollTask);
		super.onLayoutChanged(width);
		
		scrollStep = getScrollStep();
		
		spacerView.setLayoutParams(createBodyParams());
		cardList.setLayoutParams(createListParams());
		
		// Rebinding the tiles in view makes them pick up the recomputed image sizes.
		cardList.refreshCards();
		if (attached && !engaged) {
			mainHandler.postDelayed(scrollTask, (long) intervalMs);
		}
		
		updateVisibility(width);
		
		relayoutViews();
	}
	
	@Override
	public void attachWithOptions(RelativeLayout container, int width, boolean padded) {
		super.attachWithOptions(container, width, padded);
		
		// The base attach runs first, so the container and sizes exist when views are added to it.
		buildLayout(container);
	}
	
	protected void buildLayout(RelativeLayout container) {
		// The step is taken before any view exists, using cardWidth as subclass constructors may
		// already have changed it.
		scrollStep = getScrollStep();
		
		spacerView = new View(context);
		spacerView.setLayoutParams(createBodyParams());
		// createAdIcon below is given this id 10001.
		spacerView.setId(10001);
		container.addView(spacerView);
		addShadows(container);
		
		CardAdapter adapter = new CardAdapter(context, cards, adData);

		cardList = new CardListView(context);
		cardList.setLayoutParams(createListParams());
		// The corner icon and BrandCardAd's strip are placed relative to this id.
		cardList.setId(6000);
		
		cardList.setOnTouchListener(this);
		cardList.setOnItemClickListener(this);
		
		// Auto-scroll mode is stored before the adapter exists. setCardAdapter then configures
		// scrolling with the adapter's total width, which is not known until that point.
		cardList.setAutoScroll(true);
		cardList.setPagingEnabled(adData.getFormat() == AdFormat.CARD_ANIMATION_SLIDER);
		cardList.setCardAdapter(adapter);
		container.addView(cardList);
		
		if (!hideAdIcon) {
			iconView = createAdIcon(false, 10001);
			if (iconView != null) {
				container.addView(iconView);
			}
		}
		
		if (!hideSponsorIcon) {
			cornerIcon = createCornerIcon(sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_W),
					sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_H),
					sizeProvider.getDimension(ConfigKey.AD_SPONSOR_ICON_MG), false, 6000, false, false);
			if (cornerIcon != null) {
				container.addView(cornerIcon);
			}
		}
		
		updateVisibility(cardWidth);
	}
	
	@Override
	public int fallbackHeight() {
		// Also stores the height in bodyHeight as a side effect.
		bodyHeight = scaleToWidth(sizeProvider.getDimension(ConfigKey.CARD_EC_BODY_HEIGHT));
		return bodyHeight;
	}
	
	@Override
	public void markLayoutReady(int width) {
		super.markLayoutReady(width);
		
		buildLayout(container);
	}

	/** Outside a stream: the card is built unpadded into its own layout, put in the host's. */
	@Override
	public void attachToLayout(RelativeLayout to) {
		super.attachToLayout(to);
		// Builds the views into the container before the container joins the host layout.
		markLayoutReady(cardWidth);
		to.addView(container);
	}

	protected RelativeLayout.LayoutParams createBodyParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, scaleToWidth(sizeProvider.getDimension(ConfigKey.CARD_EC_BODY_HEIGHT)));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// Uses the same top margin as the list, so spacer and list start at the same height. The
		// body height comes from config, while the list height follows the first image type.
		params.topMargin = borderSize + (padded ? sizeProvider.getDimension(ConfigKey.CARD_T_BTM_PD) : 0);

		return params;
	}
	
	protected RelativeLayout.LayoutParams createListParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, computeImageHeight(AssetType.IMAGE1));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		params.topMargin = borderSize + (padded ? sizeProvider.getDimension(ConfigKey.CARD_T_BTM_PD) : 0);
		
		return params;
	}
	
	protected int getScrollStep() {
		// The base step is the field itself, 3 unless changed, so buildLayout and onLayoutChanged
		// leave it as it is.
		return scrollStep;
	}
	
	protected float getInterval() {
		// 60 fps
		float interval = 16.666668F;
		return interval;
	}

	@Override
	public boolean attachView() {
		if (super.attachView()) {
			// After a click, the engaged state survives detach and reattach. Otherwise each new
			// attach clears it and auto-scroll resumes.
			if (!clicked) {
				engaged = false;
			}
			clicked = false;
			
			if (!engaged) {
				startScrolling();
			}
			
			// Counts the cards already in view at the current scroll position, since no scroll
			// event will report them.
			cardList.resetTracking();
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean detachView() {
		if (!super.detachView()) {
			return false;
		}
		
		// Stops only the ticker; counts and startTime are left for markHidden.
		stopScrolling();
		return true;
	}
	
	public class CardAdapter extends BaseAdapter {

		/**
		 * Keyed by asset value, so two cards with the same value share one count.
		 */
		private Map<String, Integer> impressionCounts = null;
		private SparseArray<String> startPositions = null;
		private SparseArray<String> endPositions = null;
		private int totalWidth = 0;
		
		private Context context;
		private List<Asset> items;
		private AdSlot config;
		
		private LayoutInflater inflater;
		
		/**
		 * The adapter keeps its own copy of the item list, but the counts and position tables are
		 * built from the outer cards list.
		 */
		public CardAdapter(Context context, ArrayList<Asset> items, AdSlot config) {
			super();
			
			this.context = context;
			this.items = new ArrayList<Asset>();
			if (items != null) this.items.addAll(items);
			this.config = config;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			AnimationConfig animationConfig = new AnimationConfig(config.getFormat());
			int swipeOffset = scaleToWidth(animationConfig.getSwipeOffset());
			int swipeBrandOffset = scaleToWidth(animationConfig.getSwipeBrandOffset());
			int gutterWidth = computeGap();
			
			this.impressionCounts = new HashMap<String, Integer>();
			this.startPositions = new SparseArray<String>();
			this.endPositions = new SparseArray<String>();

			// record, per card, the scroll offsets at which its start and end become visible
			for (Asset image : cards) {
				impressionCounts.put(image.getValue(), 0);

				// Tile width comes from computeImageWidth, the same call bind uses for the image
				// width.
				int tileWidth = computeImageWidth(AssetType.fromName(image.getName()));
				// Each tile spans swipeOffset, the image, swipeBrandOffset and the gutter. The end
				// marker sits 20 px into the image and the start marker 20 px before the image's
				// right edge. With zero offsets, gutter 10 and two 300-wide tiles, the markers are
				// 20 and 280, then 330 and 590, and totalWidth is 620.
				endPositions.put(totalWidth + swipeOffset + 20, image.getValue());
				totalWidth += tileWidth + swipeOffset + swipeBrandOffset + gutterWidth;
				startPositions.put(totalWidth - gutterWidth - swipeBrandOffset - 20, image.getValue());
			}
		}

		private void incrementImpression(String name) {
			// Names come from the position tables, which are built in the same loop as the counts,
			// so the key is present.
			int count = impressionCounts.get(name);
			count += 1;
			impressionCounts.put(name, count);
		}
		
		public int getTotalWidth() {
			return totalWidth;
		}
		
		public void onScroll(int position) {
			// Reduces the viewport edges into one loop of the strip. Each end marker between them,
			// edges included, counts once.
			int leftHand = position % totalWidth;
			int rightHand = (getLayoutWidth() + position) % totalWidth;
			
			for (int i = 0; i < endPositions.size(); i++) {
				String name = endPositions.valueAt(i);
				int end = endPositions.keyAt(i);
				boolean inRange = (leftHand <= end && end <= rightHand);
				
				if (inRange) {
					incrementImpression(name);
				}
			}
		}
		
		public void onScrolled(int from, int to) {
			// A jump of exactly one loop from 0 shows the same picture, so nothing is counted.
			if (from == 0 && to == totalWidth) return;
			
			boolean isForward = from < to;
			int leftHand = 0;
			int rightHand = 0;
			SparseArray<String> positions = null;
			
			// A forward scroll reveals cards at the viewport's right edge, so end markers are
			// tested against that edge's old and new positions. A backward scroll reveals cards at
			// the left edge, so start markers are tested there instead.
			if (isForward) {
				positions = endPositions;
				leftHand = (getLayoutWidth() + from) % totalWidth;
				rightHand = (getLayoutWidth() + to) % totalWidth;
			} else {
				positions = startPositions;
				leftHand = to % totalWidth;
				rightHand = from % totalWidth;
			}
			
			for (int i = 0; i < positions.size(); i++) {
				String name = positions.valueAt(i);
				int position = positions.keyAt(i);
				// Markers strictly between the edges count, plus a marker exactly on the
				// destination edge, so a marker on the starting edge is not counted twice. Forward
				// with layout width 320, from 8 to 12, and totalWidth 620: the edges are 328 and
				// 332, so the marker at 330 counts.
				boolean inRange = (leftHand < position && position < rightHand);
				boolean defaultRange = position == (isForward ? rightHand : leftHand);
				
				if (inRange || defaultRange) {
					incrementImpression(name);
				}
			}
		}
		
		public void resetImpressions() {
			// Keys come again from cards, so every card's count returns to 0.
			for (Asset image : cards) {
				impressionCounts.put(image.getValue(), 0);
			}
		}
		
		public Map<String, Integer> getImpressions() {
			return impressionCounts;
		}
		
		@Override
		public int getCount() {
			// Any card at all makes the list effectively endless, and getItem wraps the position:
			// position 7 of three items is item 1.
			return this.items.size() > 0 ? Integer.MAX_VALUE : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position % this.items.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CardHolder holder;
			
			// To recycle views via ViewHolder pattern
			
			if (convertView == null) {
				// A new holder is made only when no recycled view is offered; otherwise the holder
				// is kept in the view's tag.
				holder = new CardHolder(this.context);
				convertView = holder.createView(inflater);
				convertView.setTag(holder);
			} else {
				holder = (CardHolder) convertView.getTag();
			}

			// bind rebuilds the tile's children on every call, so a recycled view shows the new
			// card.
			holder.bind((Asset) getItem(position) , this.config, position);
			
			return convertView;
		}
		
		// View holder for a single card tile
		class CardHolder {
			private Context context = null;

			private RelativeLayout rootLayout = null;
			private CardImageView imageView;
			
			public CardHolder(Context context) {
				super();
				
				this.context = context;
			}
			
			public View createView(LayoutInflater inflater) {
				
				try {
					rootLayout = new RelativeLayout(this.context);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rootLayout.setLayoutParams(params);
					rootLayout.setBackgroundColor(Color.parseColor("#4d4d4d"));
				} catch (Exception e) {
					AdLogger.error(e);
				}
				
				return rootLayout;
			}
			
			public void bind(final Asset image, AdSlot config, int position) {
				// The old children of a recycled tile are dropped before the new row is built.
				rootLayout.removeAllViews();

				int tileWidth = computeImageWidth(AssetType.fromName(image.getName()));
				int tileHeight = computeImageHeight(AssetType.fromName(image.getName()));

				AnimationConfig animationConfig = new AnimationConfig(config.getFormat());
				int swipeOffset = animationConfig.getSwipeOffset();
				int swipeBrandOffset = animationConfig.getSwipeBrandOffset();
				int gutterWidth = computeGap();

				// add fill left of the image
				RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(swipeOffset, tileHeight);
				fillParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				View fillView = new View(this.context);
				fillView.setLayoutParams(fillParams);
				fillView.setBackgroundColor(Color.parseColor("#4d4d4d"));
				// Ids 1000, 2000 and 3000 chain the row left to right through RIGHT_OF.
				// onItemClick finds the image by id 2000 in the clicked row.
				fillView.setId(1000);
				rootLayout.addView(fillView);	

				imageView = new CardImageView(this.context, config.getImageSource(), image.getName(), image.getValue());
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(tileWidth, tileHeight);
				imageParams.addRule(RelativeLayout.RIGHT_OF, 1000);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(imageParams);
				imageView.setBackgroundColor(Color.parseColor("#4d4d4d"));
				imageView.setId(2000);
				loadImage(AssetType.fromName(image.getName()), imageView);
				
				rootLayout.addView(imageView);
				
				RelativeLayout.LayoutParams midParams = new RelativeLayout.LayoutParams(swipeBrandOffset, tileHeight);
				midParams.addRule(RelativeLayout.RIGHT_OF, 2000);
				View midView = new View(this.context);
				midView.setLayoutParams(midParams);
				midView.setBackgroundColor(Color.parseColor("#4d4d4d"));
				midView.setId(3000);
				rootLayout.addView(midView);
				
				// add gutter between tiles
				if (gutterWidth > 0) {
					RelativeLayout.LayoutParams gutterParams = new RelativeLayout.LayoutParams(gutterWidth, tileHeight);	
					gutterParams.addRule(RelativeLayout.RIGHT_OF, 3000);
					View gutterView = new View(this.context);
					gutterView.setLayoutParams(gutterParams);
					gutterView.setBackgroundColor(Color.WHITE);
					
					rootLayout.addView(gutterView);
				}
			}
		}
	}
	
	/**
	 * Both offsets are 1 for the two swipe formats and 0 for any other format.
	 */
	public class AnimationConfig {
		
		private AdFormat format;
		
		public AnimationConfig(AdFormat format) {
			this.format = format;
		}
		
		public int getSwipeOffset() {
			int swipeOffset = 0; // off by default
			
			switch (this.format) {
				case CARD_ANIMATION_SWIPE_BRANDCARD:
				case CARD_ANIMATION_SWIPE:
					swipeOffset = 1;
					break;
				default:
					break;
			}
			
			// return swipe
			return swipeOffset;
		}
		
		public int getSwipeBrandOffset() {
			int swipeBrandOffset = 0; // off by default
			
			switch (this.format) {
				case CARD_ANIMATION_SWIPE_BRANDCARD:
				case CARD_ANIMATION_SWIPE:
					swipeBrandOffset = 1;
					break;
				default:
					break;
			}
			
			// return swipe
			return swipeBrandOffset;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float currentX = event.getX();
		float currentY = event.getY();
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = currentX;
				touchDownY = currentY;
				break;
				
			case MotionEvent.ACTION_MOVE:
				int deltaUpDown = (int) (touchDownY - currentY);
				int deltaLeftRight = (int) (touchDownX - currentX);
				
				// Ties count as horizontal. A touch down at (100, 50) followed by a move to (60,
				// 55) gives 5 up-down and 40 left-right, so it is a horizontal drag.
				if (Math.abs(deltaUpDown) <= Math.abs(deltaLeftRight)) {
					// Only a drag the list can actually follow marks the ad engaged and stops
					// auto-scroll.
					boolean scrollable = cardList.canScroll(Math.abs(deltaLeftRight));
					
					if (scrollable) {
						engaged = true;
						stopScrolling();
					}
				}
				
				break;
		}
		
		// Returning false leaves the event to the list's own touch handling.
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Keeps engaged from being cleared on the next attachView.
		clicked = true;
		
		// tracking
		boolean isClick = !trackedEvents.contains(EventType.CLICK_TRACKING.toString());
		if (isClick) {
			trackedEvents.add(EventType.CLICK_TRACKING.toString());
		}
		AdRequest clickItemRequest = new AdRequest();
		clickItemRequest.adSlot = adData;
		clickItemRequest.requestType = fillMode;
		clickItemRequest.placementId = placementId;
		clickItemRequest.rendererReady = isRendererReady();
		// This first event is for the ad as a whole, with vendor "*". The next two carry the
		// clicked card's name and value.
		clickItemRequest.vendor = "*";
		clickItemRequest.token = getRendererTag();
		clickItemRequest.firstTime = isClick;
		clickItemRequest.shouldTrack = isClick || adData.isRepeatable(EventType.CLICK_TRACKING);
		clickItemRequest.eventType = EventType.CLICK_TRACKING;
		clickItemRequest.extraInfo = adData.getExtraInfo();
		clickItemRequest.pendingEvent = pollEvent("*" + EventType.CLICK_TRACKING);

        AdManager.getInstance(context).trackEvent(getRendererTag(), clickItemRequest);
		
		// A list row holds its image under id 2000. The brand card has no such child, but
		// findViewById also matches the view's own id, so 10004 finds it.
		CardImageView imageView = (CardImageView) view.findViewById(2000);
		if (imageView == null) imageView = (CardImageView) view.findViewById(10004);
		
		if (imageView != null) {
			clickItemRequest.extra = imageView.value;
			
			// Per-card keys join the card name and the event, so each card is tracked separately.
			isClick = !trackedEvents.contains(imageView.name + "_" + EventType.CLICK_TRACKING);
			if (isClick) {
				trackedEvents.add(imageView.name + "_" + EventType.CLICK_TRACKING);
			}
			clickItemRequest = new AdRequest();
			clickItemRequest.adSlot = adData;
			clickItemRequest.requestType = fillMode;
			clickItemRequest.placementId = placementId;
			clickItemRequest.rendererReady = isRendererReady();
			clickItemRequest.vendor = imageView.name;
			clickItemRequest.token = getRendererTag();
			clickItemRequest.firstTime = isClick;
			clickItemRequest.shouldTrack = isClick || adData.isRepeatable(EventType.CLICK_TRACKING);
			clickItemRequest.eventType = EventType.CLICK_TRACKING;
			clickItemRequest.extra = imageView.value;
			clickItemRequest.extraInfo = adData.getExtraInfo();
			clickItemRequest.pendingEvent = pollEvent(imageView.name + EventType.CLICK_TRACKING);
	        
	        AdManager.getInstance(context).trackEvent(getRendererTag(), clickItemRequest);
	        
			// tracking
			isClick = !trackedEvents.contains(imageView.name + "_" + EventType.CLICK);
			if (isClick) {
				trackedEvents.add(imageView.name + "_" + EventType.CLICK);
			}
			clickItemRequest = new AdRequest();
			clickItemRequest.adSlot = adData;
			clickItemRequest.requestType = fillMode;
			clickItemRequest.placementId = placementId;
			clickItemRequest.rendererReady = isRendererReady();
			clickItemRequest.vendor = imageView.name;
			clickItemRequest.token = getRendererTag();
			clickItemRequest.firstTime = isClick;
			clickItemRequest.shouldTrack = isClick || adData.isRepeatable(EventType.CLICK);
			clickItemRequest.eventType = EventType.CLICK;
			clickItemRequest.extra = imageView.value;
			clickItemRequest.extraInfo = adData.getExtraInfo();
			clickItemRequest.pendingEvent = pollEvent(imageView.name + EventType.CLICK);
	        
	        AdManager.getInstance(context).trackEvent(getRendererTag(), clickItemRequest);
		}
	}

	public class CardListView extends BaseListView {

		private CardAdapter cardAdapter;
		private boolean autoScroll = false;

		public CardListView(Context context) {
			super(context);
		}

		/**
		 * Forwards the list's scroll range to the adapter for impression counting.
		 */
		@Override
		protected void onScrollPosition(int y, int x) {
			
			if (this.cardAdapter != null) {
				this.cardAdapter.onScrolled(x, y);
			}
		}
		
		@Override
		public void setCardAdapter(ListAdapter adapter) {
			super.setCardAdapter(adapter);
			
			// Accepts only a CardAdapter; the cast fails on any other adapter.
			cardAdapter = (CardAdapter) adapter;
			configureScroll(autoScroll, cardAdapter.getTotalWidth());
		}

		public void resetTracking() {
			if (cardAdapter != null) {
				cardAdapter.onScroll(scrollPosition);
			}
		}
		
		public void setAutoScroll(boolean mode) {
			this.autoScroll = mode;
			
			if (cardAdapter != null) {
				configureScroll(mode, cardAdapter.getTotalWidth());
			}
		}

		public void clearCards() {
			if (cardAdapter != null) {
				cardAdapter.resetImpressions();
			}
		}
		
		public Map<String, Integer> getImpressionCounts() {
			// Null until an adapter has been set.
			return (cardAdapter != null ? cardAdapter.getImpressions() : null);
		}
		
		public void refreshCards() {
			if (cardAdapter != null) {
				cardAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void setAdapter(android.widget.Adapter adapter) {
			// Routes every adapter through setCardAdapter.
			setCardAdapter((ListAdapter) adapter);
		}
	}

	/**
	 * Carries the source, name and value that onItemClick reads from the tapped image.
	 */
	public class CardImageView extends ImageView {
		
		public ImageSource source = null;
		public String name = "";
		public String value = "";
		
		public int padding = 20;
		
		public CardImageView(Context context, ImageSource source, String name, String value) {
			super(context);
			this.source = source;
			this.name = name;
			this.value = value;
		}
	}
}
