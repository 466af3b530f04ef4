// Stand-in for the host platform's configuration value (the platform is not served).
package at.ac.ait.hbs.homer.core.common.configuration;

public class ConfigurationValue {

    private final String key;
    private final Object value;

    /**
     * The last flag belongs to the host's persistence; this stand-in keeps values in memory only.
     */
    public ConfigurationValue(String key, Object value, boolean flag) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean getBooleanValue() {
        return Boolean.parseBoolean(String.valueOf(value));
    }
}
