/*
 * Base for input sources that follow the start/stop life cycle, hold connection settings,
 * free-form params and a target output, and accept a binary processor.
 */
package com.ralnevan.adsb_hub.interfaces;

import java.util.HashMap;
import java.util.Map;

public abstract class IInput implements ILifeCycle {
    public String type;
    public String name;
    public String forOutputName;
    public IOutput forOutput;
    public String host;
    public Long port;
    public String color;
    public Map<String, String> params = new HashMap<>();

    public abstract boolean setBinaryProcessor(IBinaryProcessor parser);
}
