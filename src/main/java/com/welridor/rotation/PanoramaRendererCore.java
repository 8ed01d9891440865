/*
 * Keeps a sphere mesh in direct buffers, built once, and a single GL texture made from the image
 * file. The GL thread calls initialize while needsInit is true, then calls draw once
 * isReadyToDraw. release clears both flags so that a new surface loads the texture again, and
 * destroy also deletes the texture. initialized is set even when the image can't be decoded, so a
 * failed load is not retried until release.
 */
package com.welridor.rotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the panorama image as a textured sphere seen from its centre. initialize loads the image
 * into a texture on the GL thread and ticks the ticker when the image cannot be read.
 */
public class PanoramaRendererCore {

    private static final int STACKS = 32;
    private static final int SLICES = 64;
    private static final float RADIUS = 10f;

    private final String imageFilePath;
    private Ticker ticker = null;
    private FloatBuffer vertices = null;
    private FloatBuffer texCoords = null;
    private final int[] texture = new int[1];
    private boolean initialized = false;
    private boolean loaded = false;

    public PanoramaRendererCore(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    public boolean needsInit() {
        return !initialized;
    }

    public boolean isReadyToDraw() {
        return loaded;
    }

    public void initialize(GL10 gl) {
        initialized = true;
        // The mesh lives in ordinary memory, not in GL, so it survives release and is built only
        // once.
        if (vertices == null) {
            buildSphere();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
        // decodeFile returns null for a missing or unreadable file; the ticker is then the only
        // signal, and loaded stays false.
        if (bitmap == null) {
            if (ticker != null) {
                ticker.tick();
            }
            return;
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // GL keeps its own copy after texImage2D, so the bitmap can be freed.
        bitmap.recycle();
        loaded = true;
    }

    public void draw(GL10 gl) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        // Each strip has two vertices for each of its 65 columns, 130 in all, and strip i starts
        // at vertex i*130.
        int perStack = (SLICES + 1) * 2;
        for (int i = 0; i < STACKS; i++) {
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * perStack, perStack);
        }
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /** Forgets the GL state, so the next surface initializes again. */
    public void release() {
        initialized = false;
        loaded = false;
    }

    public void destroy(GL10 gl) {
        // Without a loaded texture no texture name was generated, so there is nothing to delete.
        if (loaded) {
            gl.glDeleteTextures(1, texture, 0);
        }
        release();
    }

    private void buildSphere() {
        // 32*65*2 = 4160 vertices, which is 49920 bytes of positions and 33280 bytes of texture
        // coordinates at 4 bytes per float.
        int count = STACKS * (SLICES + 1) * 2;
        vertices = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords = ByteBuffer.allocateDirect(count * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < STACKS; i++) {
            for (int j = 0; j <= SLICES; j++) {
                for (int k = 0; k < 2; k++) {
                    // k alternates between ring i and ring i+1, giving the zigzag order that a
                    // triangle strip needs.
                    int stack = i + k;
                    double phi = Math.PI * stack / STACKS;
                    // j runs up to SLICES, so the last column repeats the first position with u =
                    // 1 and the image wraps around the full circle.
                    double theta = 2 * Math.PI * j / SLICES;
                    vertices.put((float) (RADIUS * Math.sin(phi) * Math.sin(theta)));
                    vertices.put((float) (RADIUS * Math.cos(phi)));
                    vertices.put((float) (-RADIUS * Math.sin(phi) * Math.cos(theta)));
                    texCoords.put((float) j / SLICES);
                    // v is 0 at the top pole (y = +10) and 1 at the bottom pole.
                    texCoords.put((float) stack / STACKS);
                }
            }
        }
        // Rewinds both buffers so the GL pointers read from the first float.
        vertices.position(0);
        texCoords.position(0);
    }
}
