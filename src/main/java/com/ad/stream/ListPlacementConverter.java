/*
 * Holds the ad placement settings for one tag and hands them to a stream helper. The constructor
 * reads the placement names, the serving position range and the serving frequency from
 * StreamViewHelper once. Later calls return these cached values, and toString joins them into one
 * string. Request info for each position is fetched from StreamViewHelper on each call, but only
 * if the constructor found both placements and a range.
 */
package com.ad.stream;

import android.content.Context;

import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;

import java.util.Arrays;

public class ListPlacementConverter implements StreamHelper.IStreamPlacementConverter {
   private Context context = null;
   private String tag = null;
   private String[] placements = null;
   private boolean valid = false;
   private int servingFrequency;
   private int minPosition;
   private int maxPosition;

   public ListPlacementConverter(Context context, String tag) {
      // These defaults remain only when no range comes back; the frequency is replaced below
      // either way.
      this.servingFrequency = 7;
      this.minPosition = 99999;
      this.maxPosition = 1000000;
      this.context = context;
      this.tag = tag;
      this.placements = StreamViewHelper.getPlacements(this.context, this.tag);
      int[] range = StreamViewHelper.getServingPositionRange(this.context, this.tag);
      if(range != null) {
         this.minPosition = range[0];
         this.maxPosition = range[1];
      }

      // The frequency is looked up with a null tag, so it does not depend on this tag.
      this.servingFrequency = StreamViewHelper.getServingFrequency(this.context, null);
      // Request info is only served when the tag resolved to placements and a position range.
      if(this.context != null && this.tag != null && this.placements != null && range != null) {
         this.valid = true;
      }

   }

   public String createHelperKey() {
      // The result is the tag plus the current time in milliseconds, such as "tag_<millis>".
      return this.tag + "_" + System.currentTimeMillis();
   }

   public String[] getAllPlacements() {
      // This is the internal array itself and is null when the tag had no placements.
      return this.placements;
   }

   public RequestInfo getRequestInfo(int position) {
      // When the tag was incomplete, every position gets null.
      return this.valid?StreamViewHelper.getRequestInfo(this.context, this.tag, position):null;
   }

   public int getServingFrequency() {
      return this.servingFrequency;
   }

   public int getStreamMaximumServingPosition() {
      return this.maxPosition;
   }

   public int getStreamMinimumServingPosition() {
      return this.minPosition;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("tag[").append(this.tag).append("]");
      builder.append("min[").append(this.minPosition).append("]");
      builder.append("max[").append(this.maxPosition).append("]");
      builder.append("freq[").append(this.servingFrequency).append("]");
      if(this.placements != null) {
         builder.append("placements").append(Arrays.toString(this.placements));
      }

      return builder.toString();
   }
}
