/*
 * Plain holder for an airport's two codes and its coordinates.
 */
package com.ralnevan.adsb_hub.domain;

public class AirportItem {
	
	public String icao;
	public String iata;
	public Double latitude;
	public Double longitude;
	
}
