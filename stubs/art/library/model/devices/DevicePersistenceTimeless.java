// Stand-in for the maker's library, written for this project: a device's current state as a row of the timeless "devices" table.
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonRootName("devices")
public class DevicePersistenceTimeless {

    public String identifier;
    public String type;
    public long timestamp;
    public Device device;

    public DevicePersistenceTimeless() {
    }

    public DevicePersistenceTimeless(Device device) {
        this.identifier = device.getIdentifier();
        this.type = device.getClassName();
        this.timestamp = device.getLastTimestampUpdate();
        this.device = device;
    }

    public static List<Device> getDevices(List<Object> rows) {
        List<Device> result = new ArrayList<>();
        for (Object row : rows) {
            result.add(((DevicePersistenceTimeless) row).device);
        }
        return result;
    }
}
