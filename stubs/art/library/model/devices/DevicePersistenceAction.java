// Stand-in for the maker's library, written for this project: an action as a row of the historical "actions" table.
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonRootName("actions")
public class DevicePersistenceAction {

    public long timestamp;
    public String type;
    public DeviceAction action;

    public DevicePersistenceAction() {
    }

    public DevicePersistenceAction(DeviceAction action) {
        this.timestamp = action.requestTimestamp;
        this.type = action.getClass().getName();
        this.action = action;
    }

    public static List<DeviceAction> getActions(List<Object> rows) {
        List<DeviceAction> result = new ArrayList<>();
        for (Object row : rows) {
            result.add(((DevicePersistenceAction) row).action);
        }
        return result;
    }
}
