// Stand-in for the host platform's configuration service (the platform is not served): keeps meta values in memory and
// tells each listener of a change with the old and the new value.
package at.ac.ait.hbs.homer.core.common.configuration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationService {

    private final Map<String, ConfigurationValue> metaValues = new ConcurrentHashMap<String, ConfigurationValue>();
    private final List<ConfigurationValueChangeListener> listeners = new CopyOnWriteArrayList<ConfigurationValueChangeListener>();

    public ConfigurationValue getMetaValue(String key) {
        return metaValues.get(key);
    }

    public void setMetaValue(ConfigurationValue value) {
        ConfigurationValue old = metaValues.put(value.getKey(), value);
        for (ConfigurationValueChangeListener listener : listeners) {
            listener.handleValueChange(value.getKey(), old, value);
        }
    }

    public void addListener(ConfigurationValueChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigurationValueChangeListener listener) {
        listeners.remove(listener);
    }
}
