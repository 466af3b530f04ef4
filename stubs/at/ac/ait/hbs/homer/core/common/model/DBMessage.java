// Stand-in for the host platform's device message (the platform is not served).
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;

public class DBMessage {

    private final Integer deviceId;
    private final DeviceMessageType messageType;

    public DBMessage(Integer deviceId, DeviceMessageType messageType) {
        this.deviceId = deviceId;
        this.messageType = messageType;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public DeviceMessageType getMessageType() {
        return messageType;
    }
}
