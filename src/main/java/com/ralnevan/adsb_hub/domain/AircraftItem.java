/*
 * Holds four public String fields with no methods; each defaults to null.
 */
package com.ralnevan.adsb_hub.domain;

public class AircraftItem {

    public String icao24;
    public String type;
    public String operator;
    public String registration;
}
