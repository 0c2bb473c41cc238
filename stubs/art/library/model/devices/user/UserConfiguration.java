// Stand-in for the maker's library, written for this project: a user's configuration, holding its permission.
package art.library.model.devices.user;

public class UserConfiguration {

    public UserPermission permissions;
}
