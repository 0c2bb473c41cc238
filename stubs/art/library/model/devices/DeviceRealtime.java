// Stand-in for the maker's library, written for this project: a device's live state, kept in memory only.
package art.library.model.devices;

public class DeviceRealtime {
}
