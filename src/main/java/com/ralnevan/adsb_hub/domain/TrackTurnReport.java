package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

// 1. Ground Speed(Knots): The ground speed of the aircraft.
// 2. True Airspeed(Knots): The true airspeed reported by the aircraft. (Optional)
// 3. Roll Angle(Degrees): Positive value represents right wing down, negative value represents left wing down. (Optional)
// 4. Track Angle(Degrees)
// 5. Track Angle Rate(Deg/Sec): (Optional)
public class TrackTurnReport extends ADSBEvent{

    public int groundSpeed;
    public int trueSpeed;
    public float rollAngle;
    public float trackAngle;
    public float trackAngleRate;

    @Override
    public String toString() {
        return "";
    }

    @Override
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        result.put("type", "track_turn_report");
        result.put("timestamp", timestamp/1000);
        // Speeds are written only when above zero, the signed angles and rate when not 0, so 0
        // means absent; left wing down and left turns keep their negative values.
        if(groundSpeed > 0){
            result.put("groundSpeed", groundSpeed);
        }
        if(trueSpeed > 0){
            result.put("trueSpeed", trueSpeed);
        }
        if(rollAngle != 0){
            result.put("rollAngle", new Float(rollAngle));
        }
        if(trackAngle != 0){
            result.put("trackAngle", new Float(trackAngle));
        }
        if(trackAngleRate != 0){
            result.put("trackAngleRate", new Float(trackAngleRate));
        }
        return result;
    }

    @Override
    public boolean isEqual(ADSBEvent event){
        if(event instanceof TrackTurnReport){
            TrackTurnReport tte = (TrackTurnReport)event;
            // The reports are equal only when all five fields match exactly, with the float fields
            // compared using ==.
            if(tte.groundSpeed==this.groundSpeed && tte.trueSpeed==this.trueSpeed && tte.rollAngle==this.rollAngle && tte.trackAngle==this.trackAngle && tte.trackAngleRate==this.trackAngleRate ){
                return true;
            }
        }
        return false;
    }
}
