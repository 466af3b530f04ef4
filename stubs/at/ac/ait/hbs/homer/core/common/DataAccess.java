// Stand-in for the host platform's device database (the platform is not served): keeps devices in memory by category.
package at.ac.ait.hbs.homer.core.common;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;

import java.util.HashMap;
import java.util.Map;

public class DataAccess {

    private final Map<DeviceCategoryType, Map<Integer, DBDevice>> devices = new HashMap<DeviceCategoryType, Map<Integer, DBDevice>>();

    public synchronized void addDevice(DeviceCategoryType category, DBDevice device) {
        devices.computeIfAbsent(category, c -> new HashMap<Integer, DBDevice>()).put(device.getId(), device);
    }

    public synchronized Map<Integer, DBDevice> getDevicesByDeviceCategoryTypeAsMap(DeviceCategoryType category) {
        return new HashMap<Integer, DBDevice>(devices.getOrDefault(category, new HashMap<Integer, DBDevice>()));
    }
}
