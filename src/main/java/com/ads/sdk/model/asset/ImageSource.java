package com.ads.sdk.model.asset;

/** The image source handed to a card image; it carries nothing yet. */
public class ImageSource {
}
