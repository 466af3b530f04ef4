// Stand-in for the SunCalc library's phase (not served).
package com.florianmski.suncalc.models;

import java.util.Calendar;

public class SunPhase {

    /**
     * Holds only sunrise and sunset in this stub, unlike the SunCalc library's enum, which also
     * names twilight phases.
     */
    public enum Name {
        SUNRISE,
        SUNSET
    }

    private final Name name;
    private final Calendar startDate;

    public SunPhase(Name name, Calendar startDate) {
        this.name = name;
        this.startDate = startDate;
    }

    public Name getName() {
        return name;
    }

    public Calendar getStartDate() {
        return startDate;
    }
}
