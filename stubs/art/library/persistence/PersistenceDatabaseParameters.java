// Stand-in for the maker's library, written for this project: one database area of the configuration.
package art.library.persistence;

import java.util.List;

public class PersistenceDatabaseParameters {

    public String area;
    public String connectionString;
    public String user;
    public String password;
    public String superUser;
    public String superPassword;
    public List<String> PLSQL;
    public long lastTimestampPlsqlUpdate;
}
