// Stand-in for the maker's library, written for this project: a user (or profile) as a device of the timeless store.
package art.library.model.devices.user;

import art.library.model.devices.Device;

public class User extends Device {

    public User() {
    }

    public User(String identifier) {
        super(identifier);
    }

    @Override
    public UserConfiguration getDeviceConfiguration() {
        return (UserConfiguration) configuration;
    }
}
