/*
 * Keeps the current SurfaceTexture and its size from the TextureView callbacks, passes each
 * callback on to an optional TextureListener, and runs one RenderThread per surface and renderer.
 * A thread starts only in setRenderer, and only if a surface is already held, so the renderer must
 * be set after onSurfaceTextureAvailable. Losing the surface, or setting a new renderer, ends the
 * old thread. The UI thread reaches the render thread only through flags guarded by that thread's
 * monitor, which the render loop waits on.
 */
package com.welridor.rotation;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.ads.util.AdLogger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView whose own EGL thread drives a PanoramaRenderer: surface created and changed,
 * a frame per redraw (every frame while rendering continuously), and destroy when the surface goes.
 */
public class PanoramaTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface TextureListener {
        void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

        void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height);

        void onSurfaceTextureDestroyed(SurfaceTexture surface);

        void onSurfaceTextureUpdated(SurfaceTexture surface);
    }

    private TextureListener textureListener = null;
    private PanoramaRenderer renderer = null;
    private SurfaceTexture surface = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private RenderThread thread = null;

    public PanoramaTextureView(Context context) {
        super(context);
    }

    public void setSurfaceEnabled(boolean enabled) {
        // Without the listener none of the callbacks below runs, so no surface is recorded and no
        // thread starts.
        setSurfaceTextureListener(enabled ? this : null);
    }

    public void setTextureListener(TextureListener listener) {
        textureListener = listener;
    }

    /** Starts the render thread on the available surface, replacing any earlier one. */
    public void setRenderer(PanoramaRenderer renderer) {
        this.renderer = renderer;
        if (thread != null) {
            // finish only raises a flag and returns; the old thread releases its own EGL objects
            // as it exits.
            thread.finish();
        }
        thread = null;
        if (surface != null && renderer != null) {
            thread = new RenderThread(surface, renderer, surfaceWidth, surfaceHeight);
            thread.start();
        }
    }

    /**
     * True only while a render thread exists, and a thread needs both a surface and a renderer.
     */
    public boolean isReady() {
        return thread != null && renderer != null;
    }

    /** Draws every frame until stopContinuousRendering. */
    public void startContinuousRendering() {
        if (thread != null) {
            thread.setContinuous(true);
        }
    }

    public void redraw() {
        if (thread != null) {
            thread.requestRender();
        }
    }

    public void stopContinuousRendering() {
        if (thread != null) {
            thread.setContinuous(false);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Only records the surface; no thread starts here.
        this.surface = surface;
        surfaceWidth = width;
        surfaceHeight = height;
        if (textureListener != null) {
            textureListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // A running thread gets the new size now; a thread started later reads it from the stored
        // fields.
        if (thread != null) {
            thread.resize(width, height);
        }
        if (textureListener != null) {
            textureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (thread != null) {
            thread.finish();
            thread = null;
        }
        this.surface = null;
        if (textureListener != null) {
            textureListener.onSurfaceTextureDestroyed(surface);
        }
        // Returning true tells the TextureView that nothing renders to this surface any more and
        // it can be released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (textureListener != null) {
            textureListener.onSurfaceTextureUpdated(surface);
        }
    }

    private static class RenderThread extends Thread {
        private final SurfaceTexture surface;
        private final PanoramaRenderer renderer;
        private int width;
        private int height;
        /**
         * sizeChanged and renderRequested start true, so a new thread calls onSurfaceChanged and
         * draws one frame without waiting for a request.
         */
        private boolean sizeChanged = true;
        private boolean renderRequested = true;
        /**
         * The setters below change these flags under the monitor and wake the loop with notifyAll.
         */
        private boolean continuous = false;
        private boolean finished = false;

        RenderThread(SurfaceTexture surface, PanoramaRenderer renderer, int width, int height) {
            this.surface = surface;
            this.renderer = renderer;
            this.width = width;
            this.height = height;
        }

        synchronized void resize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            notifyAll();
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void setContinuous(boolean continuous) {
            this.continuous = continuous;
            notifyAll();
        }

        synchronized void finish() {
            finished = true;
            notifyAll();
        }

        @Override
        public void run() {
            EGL10 egl = null;
            EGLDisplay display = null;
            EGLContext context = null;
            EGLSurface eglSurface = null;
            GL10 gl = null;
            try {
                egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl.eglInitialize(display, new int[2]);
                // Asks for 8 bits each of red, green and blue and no depth buffer.
                int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                // With no config the thread ends at once; the finally block still runs, and
                // because gl is still null the renderer's destroy is skipped.
                if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
                    return;
                }
                context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
                eglSurface = egl.eglCreateWindowSurface(display, configs[0], surface, null);
                // eglMakeCurrent binds the context to this thread, so the GL calls below are valid
                // only on it.
                if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE
                        || !egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
                    return;
                }
                gl = (GL10) context.getGL();
                // Runs once per thread, so every new surface or renderer starts from fresh GL
                // state.
                renderer.onSurfaceCreated(gl, configs[0]);
                while (true) {
                    boolean changed;
                    int w;
                    int h;
                    synchronized (this) {
                        // Sleeps until one of the four flags asks for work; while continuous is
                        // set it never waits.
                        while (!finished && !renderRequested && !continuous && !sizeChanged) {
                            wait();
                        }
                        if (finished) {
                            break;
                        }
                        // Copies the size and clears the flags inside the lock, so drawing happens
                        // outside it; requests that arrive meanwhile set the flags again for the
                        // next pass.
                        changed = sizeChanged;
                        w = width;
                        h = height;
                        sizeChanged = false;
                        renderRequested = false;
                    }
                    if (changed) {
                        // Runs before drawFrame on each pass that saw a size change.
                        renderer.onSurfaceChanged(gl, w, h);
                    }
                    renderer.drawFrame(gl);
                    egl.eglSwapBuffers(display, eglSurface);
                    if (continuous) {
                        // About 16 ms between frames, close to 60 per second, while drawing
                        // continuously.
                        Thread.sleep(16);
                    }
                }
            } catch (Throwable t) {
                // Any failure, including an interrupted wait, ends the loop and is logged; cleanup
                // still runs.
                AdLogger.error(t);
            } finally {
                if (gl != null) {
                    // The renderer frees its GL objects while the context is still current.
                    renderer.destroy(gl);
                }
                // egl is null only if getEGL failed, and then nothing else was created.
                if (egl == null) {
                    return;
                }
                // Unbinds the context from this thread before the surface and the context are
                // destroyed.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                if (eglSurface != null) {
                    egl.eglDestroySurface(display, eglSurface);
                }
                if (context != null) {
                    egl.eglDestroyContext(display, context);
                }
            }
        }
    }
}
