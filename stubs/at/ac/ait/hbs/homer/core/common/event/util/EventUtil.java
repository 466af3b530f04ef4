// Stand-in for the host platform's event helper (the platform is not served).
package at.ac.ait.hbs.homer.core.common.event.util;

import at.ac.ait.hbs.homer.core.common.event.EventTopic;

import org.osgi.service.event.Event;

public class EventUtil {

    public static boolean isEventOfType(Event event, EventTopic topic) {
        return event.getTopic().equals(topic.getTopic());
    }
}
