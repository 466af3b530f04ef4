package at.wellaza.homer.processing.presence.util;

import at.wellaza.homer.processing.presence.Constants;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalTime;

public class Util {

    /**
     * Returns the configuration as a map of strings, or null for null.
     */
    public static Map<String, String> toMap(Dictionary<String, ?> dictionary) {
        if (dictionary == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (Enumeration<String> keys = dictionary.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            map.put(key, String.valueOf(dictionary.get(key)));
        }
        return map;
    }

    public static String getProperty(Map<String, String> properties, String key) {
        return properties.get(key);
    }

    /**
     * Drops the white space of a value, so that "18:00 - 22:00, 23:00" reads as "18:00-22:00,23:00".
     */
    public static String prepareProperty(String value) {
        return value == null ? null : value.replaceAll("\\s", "");
    }

    /**
     * Returns the entries whose keys start with the prefix; unless keepPrefix, the keys lose it.
     */
    public static Map<String, String> matchingSubset(Map<String, String> properties, String prefix, boolean keepPrefix) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.put(keepPrefix ? entry.getKey() : entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Replaces the placeholder in every value of the map; a null value leaves the map as it is.
     */
    public static void replaceProperty(Map<String, String> properties, String placeholder, String value) {
        if (value == null) {
            return;
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            entry.setValue(entry.getValue().replace(placeholder, value));
        }
    }

    /**
     * Returns the start of an entry such as "18:00-22:00" or "18:00", or null if it does not parse.
     */
    public static LocalTime getStartTime(String time) {
        return Constants.parseTime(time.split("-")[0]);
    }

    /**
     * Returns the end of an entry such as "18:00-22:00", or null if it has none or it does not parse.
     */
    public static LocalTime getEndTime(String time) {
        String[] parts = time.split("-");
        return parts.length < 2 ? null : Constants.parseTime(parts[1]);
    }
}
