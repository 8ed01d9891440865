/*
 * Emulates view transform properties (rotation, scale, translation, pivot, alpha) by attaching a
 * zero-length, fill-after Animation to a view and rebuilding its matrix on each frame. forView
 * keeps one instance per view in a weak map. Each geometry setter records the view's old on-screen
 * bounds, changes its field, computes the new bounds and invalidates their union in the parent, so
 * both the old and new areas are redrawn. applyTransformation applies alpha and the matrix built
 * by applyMatrix, the same matrix computeBounds uses.
 */
package com.ad.ui.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {
  /**
   * True below API level 11, read from the string SDK field.
   */
  public static final boolean legacySdk =
  		Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB;

  /**
   * Weak keys let a view and its entry be collected once nothing else references the view.
   */
  private static final WeakHashMap<View, ViewTransformAnimation> instances =
    new WeakHashMap<View, ViewTransformAnimation>();

  private final WeakReference<View> viewRef;
  private final Camera camera = new Camera();

  private float rotationZ;
  private float rotationX;
  private float rotationY;
  private float scaleX = 1f;
  private float scaleY = 1f;
  private float translationX;
  private float translationY;
  private float pivotX;
  private float pivotY;
  private boolean pivotSet;
  private final Matrix matrix = new Matrix();
  private final android.graphics.RectF bounds =
    new android.graphics.RectF();
  private final android.graphics.RectF tempBounds =
    new android.graphics.RectF();
  private float alpha = 1;

  /**
   * Zero duration with fill-after keeps the transformation applied after the animation ends; the
   * view itself is held weakly.
   */
  private ViewTransformAnimation(View view) {
    setDuration(0);
    setFillAfter(true);
    view.setAnimation(this);
    this.viewRef = new WeakReference<View>(view);
  }

  public static ViewTransformAnimation forView(View view) {
    ViewTransformAnimation anim = instances.get(view);
    // A cached instance is reused only while it is still the view's current animation; if another
    // animation replaced it, a new instance is created and attached.
    if (anim == null || anim != view.getAnimation()) {
      anim = new ViewTransformAnimation(view);
      instances.put(view, anim);
    }
    return anim;
  }

  private void applyMatrix(Matrix matrix, View view) {
    final float w = view.getWidth();
    final float h = view.getHeight();
    // Without an explicit pivot the center is used. Once either pivot setter runs, both stored
    // pivots are used, so setting only X leaves the Y pivot at 0 rather than h/2.
    final float pivotX = pivotSet ? this.pivotX : w /2f;
    final float pivotY = pivotSet ? this.pivotY : h /2f;
    final float rotX = rotationX;
    final float rotY = rotationY;
    final float rotZ = rotationZ;
    // The Camera builds the rotation about the origin; the pre and post translations move that
    // centre of rotation to the pivot.
    if (rotX != 0 || rotY != 0 || rotZ != 0) {
      final Camera camera = this.camera;
      camera.save();
      camera.rotateX(rotX);
      camera.rotateY(rotY);
      camera.rotateZ(-rotZ);
      camera.getMatrix(matrix);
      camera.restore();
      matrix.preTranslate(-pivotX, -pivotY);
      matrix.postTranslate(pivotX, pivotY);
    }
    final float sX = scaleX;
    final float sY = scaleY;
    if (sX != 1.0f || sY != 1.0f) {
      matrix.postScale(sX, sY);
      // This shift keeps the pivot fixed while scaling. With w 100, pivot 50 and scale 2 the shift
      // is -(0.5)(200-100) = -50, so the center stays in place.
      matrix.postTranslate(-(pivotX / w) * (sX * w - w), -(pivotY / h) * (sY * h - h));
    }
    // Translation is applied last, after rotation and scale.
    matrix.postTranslate(translationX, translationY);
  }

  private void computeBounds(RectF bounds, View view) {
    // Maps the view's local rectangle through a freshly reset matrix, then moves it into parent
    // coordinates by the view's left and top.
    bounds.set(0, 0, view.getWidth(), view.getHeight());
    final Matrix matrix = this.matrix;
    matrix.reset();
    applyMatrix(matrix, view);
    matrix.mapRect(bounds);
    bounds.offset(view.getLeft(), view.getTop());
    // Swaps edges so that left <= right and top <= bottom before the rectangle is stored or
    // unioned.
    if (bounds.right < bounds.left) {
      final float left = bounds.right;
      bounds.right = bounds.left;
      bounds.left = left;
    }
    if (bounds.bottom < bounds.top) {
      final float top = bounds.top;
      bounds.top = bounds.bottom;
      bounds.bottom = top;
    }
  }

  private void updateBounds() {
    View view = viewRef.get();
    if (view != null) {
      computeBounds(bounds, view);
    }
  }

  /**
   * Does nothing without a view or a parent.
   */
  private void invalidateBounds() {
    View view = viewRef.get();
    if (view == null || view.getParent() == null) {
      return;
    }
    RectF rect = tempBounds;
    computeBounds(rect, view);
    // The union covers both the old and new positions; floor and ceil round outward so partly
    // covered pixels are repainted.
    rect.union(bounds);
    ((View) view.getParent()).invalidate(
      (int) (Math.floor(rect.left)),
      (int) (Math.floor(rect.top)),
      (int) (Math.ceil(rect.right)),
      (int) (Math.ceil(rect.bottom)));
  }

  public float getAlpha() {
    return alpha;
  }

  /**
   * Alpha leaves the bounds unchanged, so only the view itself is invalidated.
   */
  public void setAlpha(float alpha) {
    if (this.alpha != alpha) {
      this.alpha = alpha;
      View view = viewRef.get();
      if (view != null) {
        view.invalidate();
      }
    }
  }

  @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
    View view = viewRef.get();
    if (view != null) {
      t.setAlpha(alpha);
      applyMatrix(t.getMatrix(), view);
    }
  }

  public float getPivotX() {
    return pivotX;
  }

  public void setPivotX(float pivotX) {
    // Also runs on the first call even with an unchanged value, because that call switches from
    // the centered default to explicit pivots.
    if (!pivotSet || this.pivotX != pivotX) {
      updateBounds();
      pivotSet = true;
      this.pivotX = pivotX;
      invalidateBounds();
    }
  }

  public float getPivotY() {
    return pivotY;
  }

  public void setPivotY(float pivotY) {
    if (!pivotSet || this.pivotY != pivotY) {
      updateBounds();
      pivotSet = true;
      this.pivotY = pivotY;
      invalidateBounds();
    }
  }

  public float getRotationZ() {
    return rotationZ;
  }

  /**
   * Every geometry setter keeps this order: capture the old bounds, store the new value, then
   * invalidate. Skipping updateBounds would leave stale content at the old position.
   */
  public void setRotationZ(float rotationZ) {
    if (this.rotationZ != rotationZ) {
      updateBounds();
      this.rotationZ = rotationZ;
      invalidateBounds();
    }
  }

  public float getRotationX() {
    return rotationX;
  }

  public void setRotationX(float rotationX) {
    if (this.rotationX != rotationX) {
      updateBounds();
      this.rotationX = rotationX;
      invalidateBounds();
    }
  }

  public float getRotationY() {
    return rotationY;
  }

  public void setRotationY(float rotationY) {
    if (this.rotationY != rotationY) {
      updateBounds();
      this.rotationY = rotationY;
      invalidateBounds();
    }
  }

  public float getScaleX() {
    return scaleX;
  }

  public void setScaleX(float scaleX) {
    if (this.scaleX != scaleX) {
      updateBounds();
      this.scaleX = scaleX;
      invalidateBounds();
    }
  }

  public float getScaleY() {
    return scaleY;
  }

  public void setScaleY(float scaleY) {
    if (this.scaleY != scaleY) {
      updateBounds();
      this.scaleY = scaleY;
      invalidateBounds();
    }
  }

  public int getScrollX() {
    View view = viewRef.get();
    return view == null ? 0 : view.getScrollX();
  }

  public void setTranslationX(float translationX) {
    if (this.translationX != translationX) {
      updateBounds();
      this.translationX = translationX;
      invalidateBounds();
    }
  }

  public int getScrollY() {
    View view = viewRef.get();
    return view == null ? 0 : view.getScrollY();
  }

  public void setTranslationY(float translationY) {
    if (this.translationY != translationY) {
      updateBounds();
      this.translationY = translationY;
      invalidateBounds();
    }
  }

  public float getTranslationX() {
    return translationX;
  }

  /**
   * Converts an absolute position to a translation: left 20 and x 50 give translationX 30; getX
   * reverses the conversion.
   */
  public void setX(float x) {
    View view = viewRef.get();
    if (view != null) {
      setTranslationX(x - view.getLeft());
    }
  }

  public float getTranslationY() {
    return translationY;
  }

  public void setY(float y) {
    View view = viewRef.get();
    if (view != null) {
      setTranslationY(y - view.getTop());
    }
  }

  public float getX() {
    View view = viewRef.get();
    return view == null ? 0 : view.getLeft() + translationX;
  }

  public float getY() {
    View view = viewRef.get();
    return view == null ? 0 : view.getTop() + translationY;
  }
}
