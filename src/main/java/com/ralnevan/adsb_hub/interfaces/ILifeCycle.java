/*
 * Start/stop contract shared by inputs and outputs, each returning a boolean.
 */
package com.ralnevan.adsb_hub.interfaces;

public interface ILifeCycle {
    boolean Start();
    boolean Stop();
}
