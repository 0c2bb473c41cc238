// Stand-in for the maker's library, written for this project: what a device is and which server serves it.
package art.library.model.devices;

public class DeviceInformation {

    public String identifier;
    public int number;
    public String group;
    public String name;
    public String serverAddress;
    public int serverPort;
    public String serverAddressExternal;
    public int serverPortExternal;
    public String serverServiceName;
    public long creation;

    public String getIdentifier() {
        return identifier;
    }

    public void setCreationTimestamp(long timestamp) {
        creation = timestamp;
    }
}
