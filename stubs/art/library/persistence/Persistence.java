// Stand-in for the maker's library, written for this project: stores row objects over JDBC on PostgreSQL.
// A row class names its table with @JsonRootName; its public String and number fields are columns of the
// same name, and the column "value" holds the whole row as JSON. The table's primary key identifies a row.
package art.library.persistence;

import art.library.interop.serialization.Serialization;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Persistence {

    public PersistenceDatabaseParameters parameters;

    private Connection connection = null;
    private final Map<String, List<String>> keys = new HashMap<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Persistence");
        thread.setDaemon(true);
        return thread;
    });

    public Persistence(PersistenceDatabaseParameters parameters) {
        this.parameters = parameters;
    }

    public String getName() {
        return parameters.area + " (" + parameters.connectionString + ")";
    }

    // Reconnects when the connection is missing or broken, or throws.
    public synchronized boolean isConnected() throws Exception {
        if (connection == null || !connection.isValid(5)) {
            close();
            connection = DriverManager.getConnection(parameters.connectionString, parameters.user, parameters.password);
        }
        return true;
    }

    public synchronized void close() {
        try {
            connection.close();
        } catch (Exception exception) {
        }
        connection = null;
    }

    private synchronized Connection connection() throws Exception {
        if (connection == null) {
            isConnected();
        }
        return connection;
    }

    // The caller closes the result set's statement.
    public ResultSet executeQuery(String sql) throws Exception {
        return connection().createStatement().executeQuery(sql);
    }

    public void update(String sql) throws Exception {
        try (Statement statement = connection().createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    public List<Object> getObject(String className) throws Exception {
        return getObject(className, null);
    }

    public List<Object> getObject(String className, String where) throws Exception {
        return getObject(className, where, 0);
    }

    // A top of 0 or less returns every row.
    public List<Object> getObject(String className, String where, int top) throws Exception {
        Class<?> clazz = Class.forName(className);
        List<Object> result = new ArrayList<>();
        try (Statement statement = connection().createStatement();
                ResultSet resultset = statement.executeQuery("SELECT value FROM " + table(clazz) + (where == null ? "" : " WHERE " + where) + (top > 0 ? " LIMIT " + top : ""))) {
            while (resultset.next()) {
                result.add(Serialization.deserialize(clazz, resultset.getString(1)));
            }
        }
        return result;
    }

    public List<Object> getObjectSummary(String className, String where, int top) throws Exception {
        return getObject(className, where, top);
    }

    public boolean existObject(String className, String where) throws Exception {
        try (Statement statement = connection().createStatement();
                ResultSet resultset = statement.executeQuery("SELECT 1 FROM " + table(Class.forName(className)) + " WHERE " + where + " LIMIT 1")) {
            return resultset.next();
        }
    }

    public boolean existObject(Object object) throws Exception {
        try (PreparedStatement statement = prepare("SELECT 1 FROM " + table(object.getClass()) + " WHERE " + keyCondition(object.getClass()) + " LIMIT 1", keyValues(object, fields(object)));
                ResultSet resultset = statement.executeQuery()) {
            return resultset.next();
        }
    }

    public void addObject(Object object) throws Exception {
        insertRow(object, columns(object));
    }

    // Inserts, or updates the row with the same key.
    public void addOrUpdateObject(Object object) throws Exception {
        Map<String, Object> columns = columns(object);
        List<String> key = keys(object.getClass());
        String sql = insert(object, columns);
        if (!key.isEmpty()) {
            List<String> assignments = new ArrayList<>();
            for (String column : columns.keySet()) {
                assignments.add(column + " = EXCLUDED." + column);
            }
            sql += " ON CONFLICT (" + String.join(", ", key) + ") DO UPDATE SET " + String.join(", ", assignments);
        }
        execute(sql, new ArrayList<>(columns.values()));
    }

    public void updateObject(Object object) throws Exception {
        updateRow(object, columns(object));
    }

    // Updates the row with the same key, or inserts it when there is none.
    public void updateOrAddObject(Object object) throws Exception {
        Map<String, Object> columns = columns(object);
        if (updateRow(object, columns) == 0) {
            insertRow(object, columns);
        }
    }

    public void deleteObject(Object object) throws Exception {
        execute("DELETE FROM " + table(object.getClass()) + " WHERE " + keyCondition(object.getClass()), keyValues(object, fields(object)));
    }

    public void deleteObject(String className, String where) throws Exception {
        update("DELETE FROM " + table(Class.forName(className)) + " WHERE " + where);
    }

    public void addObject_asynchronous(Object object) {
        background(() -> addObject(object));
    }

    public void updateObject_asynchronous(Object object) {
        background(() -> updateObject(object));
    }

    public void addOrUpdateObject_asynchronous(Object object) {
        background(() -> addOrUpdateObject(object));
    }

    public void updateOrAddObject_asynchronous(Object object) {
        background(() -> updateOrAddObject(object));
    }

    public void update_asynchronous(String sql) {
        background(() -> update(sql));
    }

    private interface Work {
        void run() throws Exception;
    }

    // Runs the work on this persistence's background thread, in the order it was handed in.
    private void background(Work work) {
        background.execute(() -> {
            try {
                work.run();
            } catch (Exception exception) {
                System.err.println(getName() + ": " + exception);
            }
        });
    }

    private int updateRow(Object object, Map<String, Object> columns) throws Exception {
        List<String> assignments = new ArrayList<>();
        for (String column : columns.keySet()) {
            assignments.add(column + " = ?");
        }
        List<Object> values = new ArrayList<>(columns.values());
        values.addAll(keyValues(object, columns));
        return execute("UPDATE " + table(object.getClass()) + " SET " + String.join(", ", assignments) + " WHERE " + keyCondition(object.getClass()), values);
    }

    private void insertRow(Object object, Map<String, Object> columns) throws Exception {
        execute(insert(object, columns), new ArrayList<>(columns.values()));
    }

    private static String insert(Object object, Map<String, Object> columns) {
        return "INSERT INTO " + table(object.getClass()) + " (" + String.join(", ", columns.keySet()) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
    }

    private int execute(String sql, List<Object> values) throws Exception {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, List<Object> values) throws Exception {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }

    private static String table(Class<?> clazz) {
        return clazz.getAnnotation(JsonRootName.class).value();
    }

    // The public String and number fields.
    private static Map<String, Object> fields(Object object) throws Exception {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && (field.getType().isPrimitive() || field.getType() == String.class)) {
                fields.put(field.getName().toLowerCase(), field.get(object));
            }
        }
        return fields;
    }

    // The fields, then the row as JSON in "value".
    private static Map<String, Object> columns(Object object) throws Exception {
        Map<String, Object> columns = fields(object);
        columns.put("value", Serialization.toPrettyString(object));
        return columns;
    }

    // A table without a primary key has no row to find: its key condition is FALSE.
    private String keyCondition(Class<?> clazz) throws Exception {
        List<String> conditions = new ArrayList<>();
        for (String column : keys(clazz)) {
            conditions.add(column + " = ?");
        }
        return conditions.isEmpty() ? "FALSE" : String.join(" AND ", conditions);
    }

    private List<Object> keyValues(Object object, Map<String, Object> columns) throws Exception {
        List<Object> values = new ArrayList<>();
        for (String column : keys(object.getClass())) {
            values.add(columns.get(column));
        }
        return values;
    }

    private synchronized List<String> keys(Class<?> clazz) throws Exception {
        String table = table(clazz);
        if (!keys.containsKey(table)) {
            List<String> key = new ArrayList<>();
            try (PreparedStatement statement = prepare("SELECT a.attname FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY(i.indkey) WHERE i.indrelid = CAST(? AS regclass) AND i.indisprimary", List.of(table));
                    ResultSet resultset = statement.executeQuery()) {
                while (resultset.next()) {
                    key.add(resultset.getString(1));
                }
            }
            keys.put(table, key);
        }
        return keys.get(table);
    }
}
