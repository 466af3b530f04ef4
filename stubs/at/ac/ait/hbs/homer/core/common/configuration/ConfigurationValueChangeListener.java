// Stand-in for the host platform's listener type (the platform is not served).
package at.ac.ait.hbs.homer.core.common.configuration;

public interface ConfigurationValueChangeListener {

    void handleValueChange(String key, ConfigurationValue valueOld, ConfigurationValue valueNew);
}
