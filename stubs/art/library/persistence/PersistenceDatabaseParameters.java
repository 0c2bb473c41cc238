// Stand-in for the maker's library, written for this project: one database area of the configuration.
package art.library.persistence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersistenceDatabaseParameters {

    public String area;
    public String connectionString;
    public String user;
    public String password;
    public String superUser;
    public String superPassword;
    public List<String> PLSQL;
    // When each PL/SQL script last ran, by its path
    public Map<String, Long> lastTimestampPlsqlUpdate = new HashMap<>();
}
