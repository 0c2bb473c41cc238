// Stand-in for the maker's library, written for this project: the operations a user or profile may do.
package art.library.model.devices.user;

import java.util.ArrayList;
import java.util.List;

public class UserPermission {

    public List<String> operations = new ArrayList<>();
}
