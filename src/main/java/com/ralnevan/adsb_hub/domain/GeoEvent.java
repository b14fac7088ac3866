package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

// 1. Latitude(Degrees): The latitude of the aircraft.
// 2. Longitude(Degrees): The longitude of the aircraft.
// 3. Barometric Pressure Altitude(Feet): Barometric altitude.
// 4. Horizontal Velocity(Knots): The horizontal speed of the aircraft.
// 5. Track(Degrees): The lateral direction of travel of the aircraft with respect to north.
public class GeoEvent extends ADSBEvent {

    public double latitude;
    public double longitude;
    public int altitude;
    public int heading;
    public int speed;
    public int vspeed;
    public long timestamp;

    public GeoEvent(double _latitude, double _longitude, int _altitude, int _heading, int _speed, int _vspeed, long _timestamp){
        latitude = _latitude;
        longitude = _longitude;
        altitude = _altitude;
        heading = _heading;
        speed = _speed;
        vspeed = _vspeed;
        timestamp = _timestamp;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        result.put("type", "geo_event");
        // The timestamp is divided by 1000 with integer division, so the JSON carries whole
        // seconds. For example, 1999 becomes 1.
        result.put("timestamp", timestamp/1000);
        result.put("latitude", latitude);
        result.put("longitude", longitude);
        result.put("altitude", altitude);
        result.put("heading", heading);
        result.put("speed", speed);
        result.put("vspeed", vspeed);
        return result;
    }

    @Override
    public boolean isEqual(ADSBEvent event){
        // Only latitude and longitude are compared, so two events at the same position with
        // different altitude, speed or time count as equal. A null or non-GeoEvent argument
        // returns false.
        if(event instanceof GeoEvent){
            GeoEvent ge = (GeoEvent)event;
            if(ge.latitude==this.latitude && ge.longitude==this.longitude){
                return true;
            }
        }
        return false;
    }
}
