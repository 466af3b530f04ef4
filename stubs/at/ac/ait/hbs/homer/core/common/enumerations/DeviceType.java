// Stand-in for the host platform's device types (the platform is not served).
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceType {
    SWITCH,
    BLIND,
    CONTACT_SENSOR
}
