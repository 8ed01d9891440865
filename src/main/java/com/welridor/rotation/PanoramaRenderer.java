/*
 * Draws a panorama through a PanoramaRendererCore and turns the view by the pitch and yaw that an
 * OrientationSource reports. The host must call setSurfaceReady(true) before drawFrame renders
 * anything. drawFrame then sets up GL the first time the core needs it, draws, and reports the
 * first drawn frame to the source once. onSurfaceChanged builds the projection, using the field of
 * view from computeFov for the surface's shape. release and destroy clear the flags, so the next
 * drawn frame counts as the first again.
 */
package com.welridor.rotation;

import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PanoramaRenderer {

	private boolean				  rendered	 = false;
	private boolean				  sensorRotation = false;
	private boolean				  surfaceReady	 = false;
	private OrientationSource	  listener		 = null;
	/**
	 * Passed to the core as its ticker. When the core calls tick, the listener held at that moment
	 * gets onLoaded.
	 */
	private Ticker				  readyListener	 = null;
	private final PanoramaRendererCore renderCore;

	public PanoramaRenderer(String file, OrientationSource listener) {
		this.listener = listener;
		renderCore = new PanoramaRendererCore(file);
		readyListener = new Ticker() {

			@Override
			public void tick() {
				if (PanoramaRenderer.this.listener != null) {
					PanoramaRenderer.this.listener.onLoaded();
				}
			}
		};
		renderCore.setTicker(readyListener);
	}
	
	/**
	 * Picks a vertical field of view in degrees from the aspect ratio. Portrait or square sizes
	 * get 65; 1920x1080 (about 1.78) gets 39.5; 1600x1000 (1.6) gets 42.0; 1280x960 (about 1.33)
	 * gets 42.5.
	 */
	public static float computeFov(int bgWidth, int bgHeight) {
		float fov = 65.0f;
		if (bgWidth > bgHeight) {
			float ratio = ((float) bgWidth / bgHeight);
			if (ratio >= 1.7) {
				fov = 39.5f;
			} else if (ratio >= 1.6) {
				fov = 42.0f;
			} else {
				fov = 42.5f;
			}
		}
		return fov;
	}

	private void initGl(GL10 gl) {
		// Set background color
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// Shading, depth and perspective hints
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		// Runs after the shared GL state is set. Both onSurfaceCreated and the needsInit check in
		// drawFrame reach the core's initialize through here.
		renderCore.initialize(gl);
	}

	/**
	 * Nulls the listener after clearing the flags. A later destroy therefore sends no onRelease,
	 * and drawFrame sends no callbacks until a new renderer is built.
	 */
	public void release() {
		surfaceReady = false;
		renderCore.release();
		rendered = false;
		sensorRotation = false;
		readyListener = null;
		listener = null;
	}

	public void drawFrame(GL10 gl) {
		if (surfaceReady) {
			// Initializes here if onSurfaceCreated ran while the surface was not yet ready.
			if (renderCore.needsInit()) {
				initGl(gl);
			}
			if (renderCore.isReadyToDraw()) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				gl.glLoadIdentity();
				gl.glTranslatef(0f, 0f, 0.0f);

				// Pitch - x axis
				// Yaw - y axis
				if (sensorRotation) {
					
					// recenter runs before the angles are read, so the pitch and yaw for this
					// frame already include that step. A listener of null skips the rotation and
					// draws the core unrotated.
					if (listener != null) {
						listener.recenter();
					}

					if (listener != null) {
						gl.glRotatef(listener.getPitch(), 1, 0, 0);
						gl.glRotatef(listener.getYaw(), 0, 1, 0);
					}
				} else {
					gl.glRotatef(0f, 1, 0, 0);
					gl.glRotatef(0f, 0, 1, 0);
				}

				renderCore.draw(gl);
				// The rendered flag limits onFirstFrame to once per release or destroy cycle.
				if (!rendered && listener != null) {
					listener.onFirstFrame();
					rendered = true;
				}
			}
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// A height of zero is divided as 1, so the aspect ratio stays finite. Near and far planes
		// are 0.001 and 100.
		float ratio = (float) width / (height == 0 ? 1 : height);
		// Set the viewport and projection matrix
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, computeFov(width, height), ratio, 0.001f, 100f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// If the surface is not ready yet, setup waits for drawFrame.
		if (surfaceReady) {
			initGl(gl);
		}
	}
	
	public void setSensorRotation(boolean enabled) {
		sensorRotation = enabled;
	}

	public void destroy(GL10 gl) {
		// Clears surfaceReady first, so drawFrame stops drawing before the core frees its GL
		// resources.
		surfaceReady = false;
		renderCore.destroy(gl);
		if (listener != null) {
			listener.onRelease();
		}
		rendered = false;
		sensorRotation = false;
	}

	// *****************************************************************************************************************
	// Supporting classes and interfaces
	// *****************************************************************************************************************
	public static interface OrientationSource {

		public void onFirstFrame();

		public void onRelease();
		
		public void onLoaded();

		public void recenter();

		public float getYaw();

		public float getPitch();
	}

	public void setSurfaceReady(boolean surfaceReady) {
		this.surfaceReady = surfaceReady;
	}
}
