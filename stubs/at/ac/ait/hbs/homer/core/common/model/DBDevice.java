// Stand-in for the host platform's device record (the platform is not served).
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;

public class DBDevice {

    private final Integer id;
    private final DeviceType type;

    public DBDevice(Integer id, DeviceType type) {
        this.id = id;
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public DeviceType getType() {
        return type;
    }
}
