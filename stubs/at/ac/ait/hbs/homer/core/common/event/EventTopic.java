// Stand-in for the host platform's event topics (the platform is not served).
package at.ac.ait.hbs.homer.core.common.event;

public enum EventTopic {
    HOMECONTROL_DEVICE_MESSAGE,
    HOMECONTROL_DEVICE_REQUEST,
    HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE;

    /**
     * The OSGi event topic, such as "HOMECONTROL/DEVICE/MESSAGE".
     */
    public String getTopic() {
        return name().replace('_', '/');
    }
}
