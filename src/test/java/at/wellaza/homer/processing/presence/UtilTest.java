/*
 * Checks the parsing helpers: HH:mm times with surrounding space trimmed, windows split into start
 * and end, white space stripped, subsets by key prefix, and placeholder replacement. It also
 * checks that WeatherUtil keeps the fallback times when a coordinate is not a number.
 */
package at.wellaza.homer.processing.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.wellaza.homer.processing.presence.util.Util;
import at.wellaza.homer.processing.presence.util.WeatherUtil;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalTime;
import org.junit.Test;

/**
 * The rules that the configuration is read by.
 */
public class UtilTest {

    @Test
    public void timesAndWindowsParse() {
        assertEquals(new LocalTime(18, 5), Constants.parseTime(" 18:05"));
        assertNull(Constants.parseTime("7h"));
        // An hour of 25 is outside the HH range, so parsing fails and null is returned.
        assertNull(Constants.parseTime("25:00"));
        assertEquals(new LocalTime(18, 0), Util.getStartTime("18:00-22:00"));
        assertEquals(new LocalTime(22, 0), Util.getEndTime("18:00-22:00"));
        assertNull(Util.getEndTime("18:00"));
        // The start part "x" does not parse, so null is returned even though the end part is a
        // valid time.
        assertNull(Util.getStartTime("x-22:00"));
        assertEquals("18:00-22:00,23:00", Util.prepareProperty(" 18:00 - 22:00, 23:00 "));
    }

    @Test
    public void subsetsAndPlaceholders() {
        Map<String, String> properties = new HashMap<String, String>(Map.of(
                "actuator.1.ON", "<sunset>-23:00", "sensor.3.OPEN", "on", "actuatorx", "no"));
        assertEquals(Map.of("1.ON", "<sunset>-23:00"), Util.matchingSubset(properties, "actuator.", false));
        assertEquals(Map.of("sensor.3.OPEN", "on"), Util.matchingSubset(properties, "sensor.", true));
        Util.replaceProperty(properties, "<sunset>", null);
        assertEquals("<sunset>-23:00", properties.get("actuator.1.ON"));
        Util.replaceProperty(properties, "<sunset>", "16:00");
        assertEquals("16:00-23:00", properties.get("actuator.1.ON"));
    }

    @Test
    public void coordinatesThatAreNoNumbersKeepTheFallbacks() {
        Map<String, String> properties = Map.of("weather.lat", "north", "weather.lon", "16.37",
                "weather.fallback.sunrise", "06:00", "weather.fallback.sunset", "18:00");
        // With "north" as latitude, the result is exactly the two fallback times.
        assertEquals(Map.of("sunrise", "06:00", "sunset", "18:00"), WeatherUtil.fetchVariables(properties));
    }
}
