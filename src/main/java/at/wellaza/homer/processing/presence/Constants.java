package at.wellaza.homer.processing.presence;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Constants {

    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");

    /**
     * Returns the time of a text such as "18:00", or null for text that is no time.
     */
    public static LocalTime parseTime(String value) {
        try {
            return TIME_FORMAT.parseLocalTime(value.trim());
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
