// Stand-in for the host platform's message types (the platform is not served): each device type has its own.
package at.ac.ait.hbs.homer.core.common.enumerations;

import java.util.Arrays;
import java.util.List;

public enum DeviceMessageType {
    ON, OFF,
    UP, DOWN, STOP,
    OPEN, CLOSED;

    public static List<DeviceMessageType> getFlagsForDeviceType(DeviceType type) {
        switch (type) {
            case SWITCH:
                return Arrays.asList(ON, OFF);
            case BLIND:
                return Arrays.asList(UP, DOWN, STOP);
            default:
                return Arrays.asList(OPEN, CLOSED);
        }
    }
}
