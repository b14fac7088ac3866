package com.ralnevan.adsb_hub.domain;

import org.json.simple.JSONObject;

//1. MCP Selected Altitude: The altitude selected by the MCP(Mode Control Panel) in feet.
//2. FMS Selected Altitude: The altitude selected by the FMS(Flight Management System) in feet.
//3. Barometric Pressure: The barometric pressure in inHg * 10 (usually expressed as millibars). Range 28 - 31 inHg
//4. Vnav Mode: Flag(True or False)
//5. Alt Hold Mode: Flag(True or False)
//6. Approach Mode: Flag(True or False)
//7. Target Altitude Source: When true uses the FMS source otherwise uses the MCP source.
public class VerticalIntentionEvent extends ADSBEvent {

    //altitude selected on autopilot panel, in feet
    public int mcpAltitude = 0;
    //altitude selected on flight management system, in feet
    public int fmsAltitude = 0;
    //altimeter setting in millibars
    public float pressure = 0;
    //multi-flag, VNAV mode active
    public boolean mcpVnav = false;
    //multi-flag, altitude hold mode active
    public boolean mcpAltHold = false;
    //multi-flag, approach mode active
    public boolean mcpApproach = false;
    //the node type used to derive the target altitude
    public int targetAltitudeSource = 0;

    @Override
    public String toString() {
        return "";
    }

    @Override
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        result.put("type", "vertical_intention_event");
        result.put("timestamp", timestamp/1000);
        // The defaults are 0 and false, and only positive or true values are written. An untouched
        // event therefore serializes to just type and timestamp.
        if(mcpAltitude > 0){
            result.put("mcpAltitude", mcpAltitude);
        }
        if(fmsAltitude > 0){
            result.put("fmsAltitude", fmsAltitude);
        }
        if(pressure > 0){
            result.put("pressure", new Float(pressure));
        }
        // Flags are written only when true. A consumer cannot tell a false flag from one that was
        // never reported.
        if(mcpVnav){
            result.put("mcpVnav", mcpVnav);
        }
        if(mcpAltHold){
            result.put("mcpAltHold", mcpAltHold);
        }
        if(mcpApproach){
            result.put("mcpApproach", mcpApproach);
        }
        // A source value of 0 is omitted, so only non-zero sources appear in the output.
        if(targetAltitudeSource > 0){
            result.put("targetAltitudeSource", targetAltitudeSource);
        }

        return result;
    }

    @Override
    public boolean isEqual(ADSBEvent event){
        if(event instanceof VerticalIntentionEvent){
            VerticalIntentionEvent se = (VerticalIntentionEvent)event;
            // The events are equal only when all seven fields match, with pressure compared
            // exactly as a float.
            if(se.mcpAltitude==this.mcpAltitude && se.fmsAltitude==this.fmsAltitude && se.pressure==this.pressure
                    && se.mcpVnav==this.mcpVnav && se.mcpAltHold==this.mcpAltHold && se.mcpApproach==this.mcpApproach
                    && se.targetAltitudeSource==this.targetAltitudeSource){
                return true;
            }
        }
        return false;
    }
}
