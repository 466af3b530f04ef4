package at.wellaza.homer.processing.presence.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;

import org.joda.time.LocalTime;

/**
 * Sends the message type to the device at the start time and, if an end time is set, the
 * device's other message type at the end time.
 */
public class ActuatorItem {

    private final DBDevice device;
    private final DeviceMessageType deviceMessageType;
    private LocalTime startTime;
    private LocalTime endTime;

    public ActuatorItem(DBDevice device, DeviceMessageType deviceMessageType, LocalTime startTime, LocalTime endTime) {
        this.device = device;
        this.deviceMessageType = deviceMessageType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public DBDevice getDevice() {
        return device;
    }

    public DeviceMessageType getDeviceMessageType() {
        return deviceMessageType;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalTime startTime) {
        this.startTime = startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalTime endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "ActuatorItem[device=" + device.getId() + ", " + deviceMessageType + ", " + startTime + " - " + endTime + "]";
    }
}
