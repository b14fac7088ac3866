/*
 * Pairs an aircraft with a distance so that lists of them can be sorted nearest first.
 */
package com.ralnevan.adsb_hub.domain;

//airplane and distance

public class AirplaneWithDistance  implements Comparable<AirplaneWithDistance> {
	
	Airplane airplane;
	double distance;
	
	public Airplane getAirplane() {
		return airplane;
	}

	public double getDistance() {
		return distance;
	}

	public AirplaneWithDistance(Airplane airplane, double distance) {
		
		this.airplane = airplane;
		this.distance = distance;
	}

	//to arrange list asc order by distance
	@Override
	public int compareTo(AirplaneWithDistance o) {

		// Double.compare sorts ascending and places NaN after every other value.
		return Double.compare(this.distance, o.getDistance());
	}

}
