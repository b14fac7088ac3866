package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

/**
 * timestamp is milliseconds since the epoch at construction; occurencies starts at 1.
 */
public abstract class ADSBEvent {
    public long timestamp = System.currentTimeMillis();
    public int occurencies = 1;
    
    public abstract String toString();
    
    abstract public JSONObject toJson();
    
    public abstract boolean isEqual(ADSBEvent e);
}
