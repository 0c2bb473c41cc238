// Stand-in for the maker's library, written for this project: the database kind of Persistence.
package art.library.persistence;

public class PersistenceDatabase extends Persistence {

    public PersistenceDatabase(PersistenceDatabaseParameters parameters) {
        super(parameters);
    }
}
