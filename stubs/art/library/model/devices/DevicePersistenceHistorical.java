// Stand-in for the maker's library, written for this project: a device's state at one time as a row of the historical "devices" table.
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("devices")
public class DevicePersistenceHistorical extends DevicePersistenceTimeless {

    public DevicePersistenceHistorical() {
    }

    public DevicePersistenceHistorical(Device device) {
        super(device);
    }
}
