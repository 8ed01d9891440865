package com.a.d.p.c.layouts;

/**
 * Provides the display mode and size of a video view.
 */
public interface DisplayModeProvider {

    /**
     * CardVideoView creates its audio toggle in NORMAL mode.
     */
    public enum DisplayMode { NORMAL, FULL_SCREEN }
    public DisplayMode getDisplayMode();
    public void setSize(double width, double height);
}
