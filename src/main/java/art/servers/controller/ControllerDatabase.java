/*
 * Owns the database persistences named in configuration and keeps them alive on a background
 * thread. Constructors build a PersistenceDatabase for each parameter set whose area is Timeless
 * or Historical (ignoring case; other areas are skipped), add it to its area list and to the
 * combined list, run the PL/SQL scripts once and start the thread. The thread checks every
 * connection about every 5 seconds, reruns the scripts, and closes every persistence when it
 * stops. The timeless_ and historical_ methods forward one operation to the persistences of one
 * area: reads return the first persistence that answers, writes go to each in turn.
 */
package art.servers.controller;

import art.library.persistence.Persistence;
import art.library.persistence.PersistenceDatabase;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.utils.licence.Licence;
import art.library.utils.resources.Resources;
import art.servers.Shared;
import art.servers.configuration.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class ControllerDatabase extends Controller {

    /**
     * Persistences whose area is Timeless, in configuration order; the read methods try them first
     * to last.
     */
    private List<Persistence> lpersistenceTimeless;
    /**
     * Persistences whose area is Historical, in configuration order.
     */
    private List<Persistence> lpersistenceHistorical;
    /**
     * Both areas together in configuration order, so the status loop, script reloads and final
     * close reach every persistence once.
     */
    private List<Persistence> lpersistence;

    /**
     * Localized label used as the source of every trace from this class.
     */
    private String name;

    /**
     * Needs configuration.database non-null and every area non-null, otherwise the loop throws a
     * NullPointerException out of the constructor; an exception from building a
     * PersistenceDatabase also escapes and the thread is never started.
     */
    public ControllerDatabase(Configuration configuration) throws Exception {

        lpersistenceTimeless = new ArrayList<>();
        lpersistenceHistorical = new ArrayList<>();
        lpersistence = new ArrayList<>();

        name = Shared.getMessage("Controller database");
        // Here the thread name is the localized label itself.
        this.setName(name);

        for (PersistenceDatabaseParameters persistenceDatabaseParameters : configuration.database)
            if (persistenceDatabaseParameters.area.equalsIgnoreCase("Timeless")) {

                PersistenceDatabase persistenceTimeless = new PersistenceDatabase(persistenceDatabaseParameters);

                lpersistenceTimeless.add(persistenceTimeless);
                lpersistence.add(persistenceTimeless);

            } else if (persistenceDatabaseParameters.area.equalsIgnoreCase("Historical")) {

                PersistenceDatabase persistenceHistorical = new PersistenceDatabase(persistenceDatabaseParameters);

                lpersistenceHistorical.add(persistenceHistorical);
                lpersistence.add(persistenceHistorical);

            }

        // Scripts run before start() so they are applied before the first status pass; their
        // errors are only traced and never abort construction.
        reloadPLSQL();
        
        start();
        
    }

    /**
     * Same setup as the other constructor, taking the parameter list directly instead of reading
     * it from a Configuration.
     */
    public ControllerDatabase(List<PersistenceDatabaseParameters> lparameters) throws Exception {

        lpersistenceTimeless = new ArrayList<>();
        lpersistenceHistorical = new ArrayList<>();
        lpersistence = new ArrayList<>();

        name = Shared.getMessage("Controller database");
        // getName() still returns the default name the Thread constructor assigned, so the thread
        // name becomes the class name plus that default, while name keeps the localized label for
        // traces.
        setName(getClass().getName() + " : " + getName());

        for (PersistenceDatabaseParameters persistenceDatabaseParameters : lparameters)
            if (persistenceDatabaseParameters.area.equalsIgnoreCase("Timeless")) {

                PersistenceDatabase persistenceTimeless = new PersistenceDatabase(persistenceDatabaseParameters);

                lpersistenceTimeless.add(persistenceTimeless);
                lpersistence.add(persistenceTimeless);

            } else if (persistenceDatabaseParameters.area.equalsIgnoreCase("Historical")) {

                PersistenceDatabase persistenceHistorical = new PersistenceDatabase(persistenceDatabaseParameters);

                lpersistenceHistorical.add(persistenceHistorical);
                lpersistence.add(persistenceHistorical);

            }
        
        reloadPLSQL();
        
        start();

    }
    
    /**
     * Returns the internal list itself, so adding or removing entries changes which persistences
     * the timeless_ methods use.
     */
    public List<Persistence> getTimelessPersistance() {
        
        return lpersistenceTimeless;
        
    }

    /**
     * Returns the internal list itself, as getTimelessPersistance does for the Timeless area.
     */
    public List<Persistence> getHistoricalPersistance() {
        
        return lpersistenceHistorical;
        
    }
    
    @Override
    public void run() {

        long lastTimestamp = System.currentTimeMillis();
        
        for (Persistence persistence : lpersistence) 
            Shared.traceInformation(name, "Disconnecting", persistence.getName());
           
        // Runs until close() sets exit or the thread is interrupted; each pass checks all
        // connections, waits out the rest of a 5 second period, then reloads scripts.
        while (!isInterrupted() && !exit) {
            
            // Taken at the start of each pass so the wait below subtracts the time spent in the
            // status checks.
            lastTimestamp = System.currentTimeMillis();  
            
            for (Persistence persistence : lpersistence) 
                status(persistence);

            // For example, if the checks take 1200 ms the thread sleeps 3800 ms; if they take 5000
            // ms or more it does not sleep and the next pass follows right after the reload.
            long timetowait = 5000 - (System.currentTimeMillis() - lastTimestamp);
                
            if(timetowait > 0)
                try {

                    sleep(timetowait);

                } catch (InterruptedException exception) {
                    
                    // sleep clears the interrupted flag when it throws, so it is set again here
                    // for the loop condition to see; the reload below still runs once before the
                    // loop ends.
                    interrupt();
                    
                }
                
            try {

                // Errors inside reloadPLSQL are traced per script there; this catch only guards
                // anything that escapes it.
                reloadPLSQL();
                
            } catch (Exception exception) {}
            
        }
        
        // Reached only after the loop ends, so the persistences stay open for as long as the
        // thread runs.
        for (Persistence persistence : lpersistence) {
            
            persistence.close();
            
            Shared.traceInformation(name, "Finishing");
            
        }
        
    }
    
    // Runs the configured PL/SQL scripts as super user: a resource script once, a file script whenever the file changes
    private void reloadPLSQL() {
        
        for (Persistence persistence : lpersistence) {
            
            PersistenceDatabaseParameters persistenceDatabaseParameters = persistence.parameters;
            
            // A parameter set without PLSQL paths is skipped.
            if(persistenceDatabaseParameters.PLSQL != null)
                for(String path : persistenceDatabaseParameters.PLSQL) { 

                    // Opened fresh for each script and closed at the end of the same iteration, so
                    // no connection is kept between passes.
                    Connection connection = null;
                    PreparedStatement statement = null;
                
                    try {
                        
                        // The super user credentials are stored encrypted and decrypted with
                        // Licence.decrypt for each script; a failure here lands in the outer catch
                        // and is traced with the path.
                        String superUser = Licence.decrypt(persistenceDatabaseParameters.superUser);
                        String superPassword = Licence.decrypt(persistenceDatabaseParameters.superPassword);
                        
                        File file = new File(path);

                        // A path that is not an existing file is read as a resource instead.
                        if(!file.exists()) 
                            try {
                                
                                // Decoded with the platform default charset; the resource is read
                                // on every pass even after its script has run.
                                String plsql = new String(Resources.getResourceBytes(path));
                                
                                // A stored timestamp of 0, or none, means the resource script has
                                // not yet run successfully; after success the current time is
                                // stored so it never runs again, while a failure stores nothing
                                // and the script is retried on the next pass, about 5 seconds
                                // later.
                                if(persistenceDatabaseParameters.lastTimestampPlsqlUpdate.getOrDefault(path, 0L) == 0) {

                                    connection = DriverManager.getConnection(persistenceDatabaseParameters.connectionString, superUser, superPassword);
                            
                                    // Auto-commit makes the script's changes commit as soon as it
                                    // executes, with no explicit commit.
                                    connection.setAutoCommit(true);

                                    // The whole script text is sent as a single statement.
                                    statement = connection.prepareStatement(plsql);

                                    statement.executeUpdate();

                                    persistenceDatabaseParameters.lastTimestampPlsqlUpdate.put(path, System.currentTimeMillis());

                                }
                                
                            } catch(Exception exception) {
                                
                                Shared.traceError(name, "Updating", path, exception);
                                
                            }
                        
                        else
                            try {
                                
                                // Runs when the file is newer than the stored time; e.g. stored
                                // 1000 and lastModified 2000 runs it and stores 2000, and a later
                                // edit that raises lastModified runs it again.
                                if(file.lastModified() > persistenceDatabaseParameters.lastTimestampPlsqlUpdate.getOrDefault(path, 0L)) {

                                    String plsql = new String(Files.readAllBytes(file.toPath()));

                                    connection = DriverManager.getConnection(persistenceDatabaseParameters.connectionString, superUser, superPassword);
                            
                                    connection.setAutoCommit(true);

                                    statement = connection.prepareStatement(plsql);

                                    statement.executeUpdate();

                                    // The file's own modification time is stored rather than the
                                    // current time, so the comparison above stays in the file's
                                    // time base.
                                    persistenceDatabaseParameters.lastTimestampPlsqlUpdate.put(path, file.lastModified());

                                }
                                
                            } catch(Exception exception) {
                                
                                Shared.traceError(name, "Updating", path, exception);
                                
                            }

                    } catch(Exception exception) {
                        
                        Shared.traceError(name, "Updating", path, exception);
                        
                    }

                    // When no statement or connection was opened they are still null, and the
                    // resulting exception is ignored here and below.
                    try {

                        statement.close();

                    } catch (Exception exception) {}

                    try {

                        connection.close();

                    } catch (Exception exception) {}

                }
            
        }
        
    }
    
    /**
     * The result of isConnected is not used; only a thrown exception leads to a trace under
     * "Connecting".
     */
    private void status(Persistence persistence) {

        try {
            
            persistence.isConnected();

        } catch (Exception exception) {

            Shared.traceError(name, "Connecting", persistence.getName(), exception);
            
        }

    }

    /**
     * Tries each Timeless persistence in order and returns the first answer. E.g. with two, if the
     * first throws and the second returns true the result is true; if both throw, the second's
     * exception is rethrown; with none, an exception carrying the localized "No timeless
     * persistence" message is thrown.
     */
    public boolean timeless_existObject(Object object) throws Exception {
        
        Exception exception = null;
        
        for (Persistence persistence : lpersistenceTimeless) 
            try {

                return persistence.existObject(object);

            } catch (Exception e) {
                
                exception = e;
                
            }

        throw exception != null ? exception : new Exception(Shared.getMessage("No timeless persistence"));

    }

    /**
     * Same first-success fallback, checking by class name and where clause.
     */
    public boolean timeless_existObject(String className, String where) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceTimeless) 
            try {

                return persistence.existObject(className, where);

            } catch (Exception e) {

                exception = e;
                
            }

        throw exception != null ? exception : new Exception(Shared.getMessage("No timeless persistence"));

    }

    /**
     * Adds to every Timeless persistence even after one fails; e.g. if the first throws, the
     * second still gets the object, and the last exception seen is thrown afterwards. An empty
     * list does nothing.
     */
    public void timeless_addObject(Object object) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceTimeless) 
            try {

                persistence.addObject(object);

            } catch (Exception e) {

                exception = e;
                
            }

        if (exception != null)
            throw exception;

    }

    /**
     * No catch here: the first failure propagates and the persistences after it are not updated;
     * an empty list does nothing.
     */
    public void timeless_updateObject(Object object) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.updateObject(object);

    }
    
    /**
     * Same stop-at-first-failure behavior as timeless_updateObject.
     */
    public void timeless_updateOrAddObject(Object object) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.updateOrAddObject(object);

    }
    
    /**
     * First-success fallback over the Timeless persistences, as in timeless_existObject.
     */
    public List<Object> timeless_getObject(String className) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceTimeless) 
            try {

                return persistence.getObject(className);

            } catch (Exception e) {

                exception = e;
                
            }

        throw exception != null ? exception : new Exception(Shared.getMessage("No timeless persistence"));

    }

    public List<Object> timeless_getObject(String className, String where) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceTimeless) 
            try {

                return persistence.getObject(className, where);

            } catch (Exception e) {

                // Each failure is also printed to standard error before the next persistence is
                // tried.
                e.printStackTrace();
                
                exception = e;
                
            }
        
        throw exception != null ? exception : new Exception(Shared.getMessage("No timeless persistence"));

    }

    /**
     * Deletes from each Timeless persistence in turn; the first exception stops the loop.
     */
    public void timeless_deleteObject(Object object) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.deleteObject(object);

    }

    public void timeless_deleteObject(String className, String where) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.deleteObject(className, where);

    }

    /**
     * Runs the SQL on each Timeless persistence in turn; the first exception stops the loop.
     */
    public void timeless_update(String sql) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.update(sql);

    }
    
    /**
     * Forwards to each Timeless persistence's asynchronous call; an exception thrown by a call
     * stops the loop, as in the other asynchronous methods.
     */
    public void timeless_addObject_asynchronous(Object object) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.addObject_asynchronous(object);

    }

    public void timeless_updateObject_asynchronous(Object object) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.updateObject_asynchronous(object);

    }
    
    public void timeless_updateOrAddObject_asynchronous(Object object) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.updateOrAddObject_asynchronous(object);

    }
    
    public void timeless_update_asynchronous(String sql) throws Exception {

        for (Persistence persistence : lpersistenceTimeless) 
            persistence.update_asynchronous(sql);

    }
    
    /**
     * Same first-success fallback as timeless_existObject, over the Historical persistences and
     * with "No historical persistence" as the empty-list message.
     */
    public boolean historical_existObject(Object object) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceHistorical) 
            try {

                return persistence.existObject(object);

            } catch (Exception e) {

                exception = e;
                
            }

        throw exception != null ? exception : new Exception(Shared.getMessage("No historical persistence"));

    }

    public boolean historical_existObject(String className, String where) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceHistorical) 
            try {

                return persistence.existObject(className, where);

            } catch (Exception e) {

                exception = e;
                
            }

        throw exception != null ? exception : new Exception(Shared.getMessage("No historical persistence"));

    }

    /**
     * Like timeless_addObject: every Historical persistence is tried and the last exception is
     * thrown afterwards.
     */
    public void historical_addObject(Object object) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceHistorical) 
            try {

                persistence.addObject(object);

            } catch (Exception e) {

                exception = e;
                
            }

        if (exception != null)
            throw exception;

    }

    /**
     * The first failure propagates and skips the remaining Historical persistences.
     */
    public void historical_updateObject(Object object) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.updateObject(object);

    }
    
    /**
     * Forwards to addOrUpdateObject, a different Persistence method from the updateOrAddObject
     * used below.
     */
    public void historical_addOrUpdateObject(Object object) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.addOrUpdateObject(object);

    }
    
    public void historical_updateOrAddObject(Object object) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.updateOrAddObject(object);

    }

    public List<Object> historical_getObject(String className) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceHistorical) 
            try {

                return persistence.getObject(className);

            } catch (Exception e) {

                exception = e;
                
            }

        throw exception != null ? exception : new Exception(Shared.getMessage("No historical persistence"));

    }

    /**
     * Delegates with top set to 0.
     */
    public List<Object> historical_getObject(String className, String where) throws Exception {

        return historical_getObject(className, where, 0);
    
    }

    /**
     * First-success fallback as in historical_getObject, passing top on to each persistence.
     */
    public List<Object> historical_getObject(String className, String where, int top) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceHistorical) 
            try {

                return persistence.getObject(className, where, top);

            } catch (Exception e) {

                exception = e;
                
            }

        throw exception != null ? exception : new Exception(Shared.getMessage("No historical persistence"));

    }
    
    /**
     * Delegates with top set to 0.
     */
    public List<Object> historical_getObject_Summary(String className, String where) throws Exception {

        return historical_getObject_Summary(className, where, 0);
    
    }

    /**
     * Same fallback, reading through getObjectSummary.
     */
    public List<Object> historical_getObject_Summary(String className, String where, int top) throws Exception {

        Exception exception = null;
        
        for (Persistence persistence : lpersistenceHistorical) 
            try {

                return persistence.getObjectSummary(className, where, top);

            } catch (Exception e) {

                exception = e;
                
            }

        throw exception != null ? exception : new Exception(Shared.getMessage("No historical persistence"));

    }

    /**
     * The first failure propagates and skips the remaining Historical persistences, here and in
     * the other historical delete, update and asynchronous methods.
     */
    public void historical_deleteObject(Object object) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.deleteObject(object);

    }

    public void historical_deleteObject(String className, String where) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.deleteObject(className, where);

    }

    public void historical_update(String sql) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.update(sql);

    }
    
    public void historical_addObject_asynchronous(Object object) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.addObject_asynchronous(object);

    }

    public void historical_updateObject_asynchronous(Object object) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.updateObject_asynchronous(object);

    }

    public void historical_addOrUpdateObject_asynchronous(Object object) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.addOrUpdateObject_asynchronous(object);

    }

    public void historical_updateOrAddObject_asynchronous(Object object) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.updateOrAddObject_asynchronous(object);

    }

    public void historical_update_asynchronous(String sql) throws Exception {

        for (Persistence persistence : lpersistenceHistorical) 
            persistence.update_asynchronous(sql);

    }
    
}
