// Stand-in for the host platform's event property keys (the platform is not served).
package at.ac.ait.hbs.homer.core.common.event;

public enum EventProperties {
    MESSAGE
}
