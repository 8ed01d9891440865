/*
 * Creates a StreamHelper only when something first needs it, then sends every request to that one
 * helper. The constructor only stores the context, placement and ad listener. getStreamHelper
 * builds the helper on first use and wires the listeners.
 */
package com.ad.stream;

import android.content.Context;
import android.view.View;

import com.torrobex.sdk.StreamHelper;

/**
 * Thin wrapper that forwards each getAD overload to a fixed-position stream helper with the same
 * arguments.
 */
public class StreamAdDelegate {
   private Context context = null;
   private String placement = null;
   private StreamHelper helper = null;
   private StreamHelper.ADListener listener = null;
   private StreamHelper.StreamHelperListener helperListener = null;

   public StreamAdDelegate(Context context, String placement, StreamHelper.ADListener listener) {
      this.context = context;
      this.placement = placement;
      this.listener = listener;
   }

   public View getAD(int page) {
      // Whichever overload is called first creates the helper; the rest reuse it.
      return this.getStreamHelper().getAD(page);
   }

   public View getAD(int page, int width) {
      return this.getStreamHelper().getAD(page, width);
   }

   public View getAD(int page, int width, long timeout) {
      return this.getStreamHelper().getAD(page, width, timeout);
   }

   public View getAD(int page, long timeout) {
      return this.getStreamHelper().getAD(page, timeout);
   }

   public View getAD(int page, boolean hasBackground) {
      return this.getStreamHelper().getAD(page, hasBackground);
   }

   public View getAD(int page, boolean hasBackground, long timeout) {
      return this.getStreamHelper().getAD(page, hasBackground, timeout);
   }

   /**
    * The helper is created lazily for the stored placement on first use. The ad listener is set
    * first, then the helper listener when one is held. Every getAD overload and setIsVideoAutoRepeat
    * goes through here.
    */
   public StreamHelper getStreamHelper() {
      // Later calls return the same helper without setting its listeners again.
      if(this.helper == null) {
         this.helper = StreamHelper.getFixPositionStreamHelper(this.context, this.placement);
         this.helper.setListener(this.listener);
         if(this.helperListener != null) {
            // Set after the ad listener, so it is the last setListener call on a new helper.
            this.helper.setListener(this.helperListener);
         }
      }

      return this.helper;
   }

   public void setIsVideoAutoRepeat(boolean autoRepeat) {
      // Like getAD, this creates the helper if none exists yet.
      this.getStreamHelper().setIsVideoAutoRepeat(autoRepeat);
   }
}
