package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

// 1. Indicated Airspeed(Knots): The airspeed indicator reading, which may not include any corrections for barometric pressure, air density or instrument errors.
// 2. Barometric Altitude Rate (Feet/Second)
// 3. Inertial Vertical Rate (Feet/Second)
// 4. Magnetic Heading(Degrees)
// 5. Mach Number: The mach number reported by the aircraft. (Optional)
public class HeadingSpeedReport extends ADSBEvent {

    //indicatedAirspeed in knots
    public int indicatedAirspeed;
    public int barometricAltitudeRate;
    //measured in feet per second
    public int inertialVerticalRate;
    //degrees, rounded to the nearest 0.01 degree
    public float magneticHeading;
    public float machNumber;

    @Override
    public String toString() {
        return "";
    }

    @Override
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        result.put("type", "heading_speed_report");
        // Integer division by 1000 gives whole seconds. For example, 2500 becomes 2.
        result.put("timestamp", timestamp/1000);
        // Speeds are written only when strictly positive, the signed rates and heading when not
        // 0, so 0 means absent; a descent keeps its negative rates.
        if(indicatedAirspeed > 0){
            result.put("indicatedAirspeed", indicatedAirspeed);
        }
        if(barometricAltitudeRate != 0){
            result.put("barometricAltitudeRate", barometricAltitudeRate);
        }
        if(inertialVerticalRate != 0){
            result.put("inertialVerticalRate", inertialVerticalRate);
        }
        if(magneticHeading != 0){
            result.put("magneticHeading", new Float(magneticHeading));
        }
        if(machNumber > 0){
            result.put("machNumber", new Float(machNumber));
        }
        return result;
    }


    @Override
    public boolean isEqual(ADSBEvent event){
        if(event instanceof HeadingSpeedReport){
            HeadingSpeedReport tte = (HeadingSpeedReport)event;
            // All five fields must match exactly. The float fields are compared with ==, so any
            // difference in the last digit makes the reports unequal.
            if(tte.indicatedAirspeed==this.indicatedAirspeed && tte.barometricAltitudeRate==this.barometricAltitudeRate && tte.inertialVerticalRate==this.inertialVerticalRate && tte.magneticHeading==this.magneticHeading && tte.machNumber==this.machNumber ){
                return true;
            }
        }
        return false;
    }
}
