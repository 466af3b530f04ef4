/*
 * Holds one sensor rule: the device, the message type it must report, and whether that message
 * turns the simulation on or off. All fields are final, so an item never changes after
 * construction, and toString shows it as device id, type and on or off.
 */
package at.wellaza.homer.processing.presence.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;

/**
 * A message of this type from this sensor enables (on) or disables the simulation.
 */
public class SensorItem {

    private final DBDevice device;
    private final DeviceMessageType deviceMessageType;
    private final boolean on;

    public SensorItem(DBDevice device, DeviceMessageType deviceMessageType, boolean on) {
        this.device = device;
        this.deviceMessageType = deviceMessageType;
        this.on = on;
    }

    public DBDevice getDevice() {
        return device;
    }

    public DeviceMessageType getDeviceMessageType() {
        return deviceMessageType;
    }

    public boolean getOn() {
        return on;
    }

    @Override
    public String toString() {
        return "SensorItem[device=" + device.getId() + ", " + deviceMessageType + ", " + (on ? "on" : "off") + "]";
    }
}
