/*
 * Declares one no-argument method, tick, for implementers to run.
 */
package com.welridor.rotation;

public interface Ticker
{
    public void tick();
}
