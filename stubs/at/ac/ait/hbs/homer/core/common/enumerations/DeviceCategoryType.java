// Stand-in for the host platform's device categories (the platform is not served).
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceCategoryType {
    MDC_AI_TYPE_SENSOR,
    MDC_AI_TYPE_ACTUATOR
}
