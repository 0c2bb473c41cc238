// Stand-in for the maker's library, written for this project: an action requested on a device.
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class DeviceAction {

    public long requestTimestamp;
}
