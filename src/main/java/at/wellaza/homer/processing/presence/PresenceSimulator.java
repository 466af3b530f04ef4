/*
 * Operations for turning presence simulation on and off, reading its actuator items, sensor items
 * and variables, and recalculating or resetting its plan.
 */
package at.wellaza.homer.processing.presence;

import at.wellaza.homer.processing.presence.model.ActuatorItem;
import at.wellaza.homer.processing.presence.model.SensorItem;

import java.util.List;
import java.util.Map;

public interface PresenceSimulator {
    
    void enable();

    void disable();

    boolean isEnabled();

    List<ActuatorItem> getActuatorItems();

    List<SensorItem> getSensorItems();

    Map<String, String> getVariables();

    void recalculate();
    
    void reset();
}
