/*
 * Base for outputs that follow the start/stop life cycle, hold connection settings, bind to an
 * airplane controller and report client presence; params is left null here.
 */
package com.ralnevan.adsb_hub.interfaces;

import java.util.Map;

public abstract class IOutput implements ILifeCycle {
    public String type;
    public String name;
    public String host;
    public Long port;
    public Map<String, String> params;

    public abstract boolean setAirplaneController(IAirplaneController controller);
    public abstract IAirplaneController getAirplaneController();
    public abstract boolean hasClient();
}
