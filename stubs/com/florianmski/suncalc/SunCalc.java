// Stand-in for the SunCalc library (not served): hands the computation on to commons-suncalc.
package com.florianmski.suncalc;

import com.florianmski.suncalc.models.SunPhase;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.shredzone.commons.suncalc.SunTimes;

public class SunCalc {

    /**
     * Returns sunrise and sunset of the calendar's day in its time zone; a phase that does not
     * happen on that day, as in polar day or night, is left out.
     */
    public static List<SunPhase> getPhases(Calendar date, double latitude, double longitude) {
        SunTimes times = SunTimes.compute().on(date).midnight().oneDay().at(latitude, longitude).execute();
        List<SunPhase> phases = new ArrayList<SunPhase>();
        add(phases, SunPhase.Name.SUNRISE, times.getRise());
        add(phases, SunPhase.Name.SUNSET, times.getSet());
        return phases;
    }

    private static void add(List<SunPhase> phases, SunPhase.Name name, ZonedDateTime time) {
        if (time != null) {
            phases.add(new SunPhase(name, GregorianCalendar.from(time)));
        }
    }
}
