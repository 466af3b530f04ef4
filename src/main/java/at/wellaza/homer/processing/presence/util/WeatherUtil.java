/*
 * Builds a map of today's "sunrise" and "sunset" time strings, seeded from fallback properties and
 * overwritten by times the SunCalc library computes from the configured latitude and longitude. A
 * missing, blank or unparseable coordinate leaves the fallbacks in place.
 */
package at.wellaza.homer.processing.presence.util;

import at.wellaza.homer.processing.presence.Constants;

import com.florianmski.suncalc.SunCalc;
import com.florianmski.suncalc.models.SunPhase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class WeatherUtil {
	
	private static final Logger log = Logger.getLogger(WeatherUtil.class);
	
	public static final Map<String, String> fetchVariables(Map<String, String> properties) {
		Map<String, String> result = new HashMap<String, String>();
		
		// Fallbacks go in first, so each return still yields both keys.
		result.put("sunrise", Util.getProperty(properties, "weather.fallback.sunrise"));
		result.put("sunset", Util.getProperty(properties, "weather.fallback.sunset"));
		
		String weatherLat = Util.getProperty(properties, "weather.lat");
		String weatherLon = Util.getProperty(properties, "weather.lon");
		
		// Whitespace-only values count as blank, e.g. lat "48.2" with lon "  " returns the
		// fallbacks.
		if(weatherLat == null || weatherLat.trim().isEmpty()
			|| weatherLon == null || weatherLon.trim().isEmpty()
		) {
			return result;
		}
		
		Double weatherLatValue = null;
		Double weatherLonValue = null;
		try {
			weatherLatValue = Double.parseDouble(weatherLat.trim());
			weatherLonValue = Double.parseDouble(weatherLon.trim());
		} catch (NumberFormatException ex) {
			// A bad number in either coordinate discards both and keeps the fallbacks.
			return result;
		}
		
		if(weatherLatValue != null && weatherLonValue != null) {
			// Phases are computed for the current date in the JVM's default time zone at the
			// parsed coordinates.
			List<SunPhase> phases = SunCalc.getPhases(DateTime.now().toGregorianCalendar(), weatherLatValue, weatherLonValue);
			for(SunPhase phase : phases) {
				if(phase.getName().equals(SunPhase.Name.SUNRISE)) {
					// Only the time of day of the phase start is kept; the date is dropped before
					// formatting replaces the fallback.
					LocalTime sunrise = new LocalDateTime(phase.getStartDate()).toLocalTime();
					log.debug("SUNRISE: " + sunrise);
					
					if(sunrise != null) {
						result.put("sunrise", Constants.TIME_FORMAT.print(sunrise));
					} else {
						log.error("Error retrieving data for 'sunrise' from service");
					}
				} else if(phase.getName().equals(SunPhase.Name.SUNSET)) {
					LocalTime sunset = new LocalDateTime(phase.getStartDate()).toLocalTime();
					log.debug("SUNSET: " + sunset);
					
					if(sunset != null) {
						result.put("sunset", Constants.TIME_FORMAT.print(sunset));
					} else {
						log.error("Error retrieving data for 'sunset' from service");
					}
				}
			}
		}
		
		return result;
	}
}
