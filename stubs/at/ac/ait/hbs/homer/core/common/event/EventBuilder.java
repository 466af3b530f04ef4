// Stand-in for the host platform's event builder (the platform is not served).
package at.ac.ait.hbs.homer.core.common.event;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;

import java.util.Map;

import org.osgi.service.event.Event;

public class EventBuilder {

    /**
     * A request that the device take the message type, as a DBMessage under EventProperties.MESSAGE.
     */
    public static Event createDeviceRequestEvent(DBDevice device, DeviceMessageType messageType) {
        return new Event(EventTopic.HOMECONTROL_DEVICE_REQUEST.getTopic(),
                Map.of(EventProperties.MESSAGE.name(), new DBMessage(device.getId(), messageType)));
    }
}
