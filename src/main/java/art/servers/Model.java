/*
 * Keeps the in-memory registry of devices of one configured device class, with their map symbols,
 * and mirrors every change into a timeless store (current state per device) and a historical store
 * (time-stamped rows) through Shared.controllerDatabase. The full constructor reads symbols first,
 * then loads devices from a local JSON snapshot or the database, merged with a JSON configuration
 * file. Afterwards callers read devices under mutexListDevices and change single devices under a
 * per-identifier Mutex from getMutex. Historical writes recover from a missing monthly partition
 * by creating it, tuning its autovacuum settings and retrying once. Trace, trolley event and
 * action queries read from the first historical persistence with SQL built from the arguments.
 */
package art.servers;

import art.library.gui.flat.FlatDialog;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.DevicePersistenceAction;
import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.DeviceSymbol;
import art.library.model.devices.application.Application;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolley;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolleyResult;
import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TracePersistance;
import art.library.model.transactions.traces.TraceResult;
import art.library.persistence.Persistence;
import art.library.utils.resources.Resources;
import art.library.utils.synchro.Mutex;
import art.servers.configuration.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.postgresql.util.PSQLException;

/**
 * Subclasses pass the device class names in. Every method that adds or removes devices changes
 * ldevice and mdevice together, so a device found in one is expected in the other.
 */
public abstract class Model {

    /**
     * Base name of two files in the working directory: <application>.<filename>.database.json
     * holds the device snapshot and <application>.<filename>.json the device configuration. Null
     * makes readDevices return at once.
     */
    public String filename = null;
    /**
     * Fully qualified class loaded by reflection to build devices, and also used as the type value
     * in database queries, so it must equal the type stored for these devices.
     */
    public String deviceClassName = null;
    /**
     * Element class used to deserialize the configuration file into an array of DeviceInformation
     * entries.
     */
    public String deviceInformationClassName = null;
    /**
     * Devices ordered by information.number after each load or bulk add; the same Device objects
     * are indexed by identifier in mdevice.
     */
    protected List<Device> ldevice = new ArrayList<>();
    /**
     * Filled by readSymbols with one entry per symbol name and zoom level whose SVG data was
     * found; entries are appended and never cleared.
     */
    protected List<DeviceSymbol> lsymbols = new ArrayList<>();
    protected HashMap<String, Device> mdevice = new HashMap<>();
    /**
     * Set right after readSymbols in the full constructor and compared with client timestamps in
     * getSymbols(long). It stays 0 with the empty constructor, so clients passing 0 or more then
     * get no symbols.
     */
    protected long configurationSymbolsTimestamp = 0;

    /**
     * Guards ldevice and mdevice as a pair: lookups take the read side, loads, bulk adds and
     * removals take the write side.
     */
    protected Mutex mutexListDevices = new Mutex();
    /**
     * Guards lsymbols: readSymbols holds the write side while filling it, the getters hold the
     * read side.
     */
    protected Mutex mutexListSymbols = new Mutex();
    /**
     * One Mutex per device identifier, created on first request by getMutex and never removed, so
     * deleted identifiers keep their entry.
     */
    protected HashMap<String, Mutex> mmutex = new HashMap<>();

    /**
     * Leaves filename and class names null, so nothing is loaded here and a later readDevices
     * returns without doing anything.
     */
    public Model(Configuration configuration)
            throws Exception {

    }

    /**
     * Order matters: readSymbols stamps each symbol with deviceClassName, so the names are set
     * first; the symbol timestamp is taken once the symbols exist, and devices load last.
     */
    public Model(Configuration configuration, String filename,
            String deviceClassName, String deviceInformationClassName)
            throws Exception {
        this.filename = filename;
        this.deviceClassName = deviceClassName;
        this.deviceInformationClassName = deviceInformationClassName;

        readSymbols();
        configurationSymbolsTimestamp = System.currentTimeMillis();
        readDevices();
    }

    /**
     * Empties list and map together under the write lock; files and database rows are left as they
     * are.
     */
    public void clearDevices() {
        mutexListDevices.lockWrite();
        ldevice.clear();
        mdevice.clear();
        mutexListDevices.releaseWrite();
    }

    /**
     * Loads in two phases under one write lock. Phase one takes devices from the snapshot file
     * (restore mode) or the timeless store; phase two adds configuration entries not yet loaded.
     * The result gets the service name, is sorted by number and, outside restore mode, is written
     * back as the new snapshot.
     */
    public void readDevices() {
        if (this.filename == null) {
            return;
        }

        mutexListDevices.lockWrite();
        try {
            this.ldevice.clear();
            mdevice.clear();
            // Restore mode: devices come only from the snapshot file a previous run wrote, and
            // only those recorded for this listener's address and port are kept, with their
            // external address and port replaced by the current listener values.
            if (Shared.restoreDevices) {
                Class clazzDevice = Class.forName(deviceClassName);
                // A zero-length array of the device class supplies the array type, so the
                // deserializer builds elements of the concrete subclass rather than plain Device.
                Class clazzArray = Array.newInstance(clazzDevice, 0).getClass();
                // The local name ldevice shadows the field inside this block; kept devices are
                // added to this.ldevice explicitly.
                List<Device> ldevice = Arrays.asList((Device[]) Serialization.deserialize(clazzArray, new File(Shared.getApplicationName() + "." + this.filename + ".database.json")));
                for (Device device : ldevice) {
                    // Ports must be equal and addresses equal ignoring case; a stored address in
                    // different letter case still matches and is then rewritten with the
                    // configured spelling.
                    if ((device instanceof Device) && device.information.serverPort == Shared.configuration.listener.port && device.information.serverAddress.equalsIgnoreCase(Shared.configuration.listener.address)) {
                        device.information.serverAddress = Shared.configuration.listener.address;
                        device.information.serverPort = Shared.configuration.listener.port;
                        device.information.serverAddressExternal = Shared.configuration.listener.addressExternal;
                        device.information.serverPortExternal = Shared.configuration.listener.portExternal;
                        this.ldevice.add(device);
                        mdevice.put(device.getIdentifier(), device);
                    }
                }
            } else {
                // Database mode: without a database controller, or with reloadDevices set, nothing
                // comes from the timeless store and the configuration file alone supplies devices.
                if (Shared.controllerDatabase != null) {
                    if (!Shared.reloadDevices) {
                        Class clazzDevice = Class.forName(deviceClassName);
                        // Timeless rows are selected by the type column equal to the name of the
                        // loaded device class.
                        List<Device> ldevice = DevicePersistenceTimeless.getDevices(Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), "type = '" + clazzDevice.getName() + "'"));
                        for (Device device : ldevice) {
                            // A device whose check throws is reported with its identifier and
                            // skipped, so one bad row does not stop the rest from loading.
                            try {

                                if ((device instanceof Device) && device.information.serverPort == Shared.configuration.listener.port && device.information.serverAddress.equalsIgnoreCase(Shared.configuration.listener.address)) {

                                    device.information.serverAddress = Shared.configuration.listener.address;
                                    device.information.serverPort = Shared.configuration.listener.port;
                                    device.information.serverAddressExternal = Shared.configuration.listener.addressExternal;
                                    device.information.serverPortExternal = Shared.configuration.listener.portExternal;
                                    this.ldevice.add(device);
                                    mdevice.put(device.getIdentifier(), device);
                                }
                            } catch (Exception exception) {
                                Shared.println(device.getIdentifier(), exception.getMessage());
                            }
                        }
                    }
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();

            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            FlatDialog.showDialog(null, Shared.getMessage("Error"), exception.getMessage() + "\n\n" + sw.toString(), true, (byte) 0);
            System.exit(0);
        }

        // Phase two: each configuration entry whose identifier is not yet in mdevice becomes a new
        // device through addDevice, which relies on the write lock held here. Entries already
        // loaded keep their restored or stored information.
        try {
            Class clazzDevice = Class.forName(deviceClassName);
            Class clazzInformation = Class.forName(deviceInformationClassName);

            DeviceInformation[] ldeviceInformation = new DeviceInformation[0];
            // The configuration file is read only when it exists; otherwise there is no entry to
            // add.
            if (new File(Shared.getApplicationName() + "." + this.filename + ".json").exists()) {
                Class clazzArray = Array.newInstance(clazzInformation, 0).getClass();
                ldeviceInformation = (DeviceInformation[]) Serialization.deserialize(clazzArray, new File(Shared.getApplicationName() + "." + this.filename + ".json"));
            }
            for (DeviceInformation deviceInformation : ldeviceInformation) {
                if (!mdevice.containsKey(deviceInformation.getIdentifier())) {
                    addDevice(clazzDevice, deviceInformation);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            FlatDialog.showDialog(null, Shared.getMessage("Error"), exception.getMessage() + "\n\n" + sw.toString(), true, (byte) 0);
            System.exit(0);
        }
        // Every loaded device takes the service name of the running application from
        // controllerStatus.
        for (Device device : this.ldevice) {
            device.information.serverServiceName = Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;
        }
        // Ascending by information.number; numbers 10, 2 and 7 end up as 2, 7, 10.
        Collections.sort(ldevice, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                return (Integer.valueOf(device1.information.number)).compareTo(device2.information.number);
            }
        });
        // Outside restore mode the merged list is written as the snapshot that restore mode reads
        // next time, so the file always reflects the last non-restore load.
        if (!Shared.restoreDevices) {
            try {
                FileOutputStream fos = new FileOutputStream(new File(Shared.getApplicationName() + "." + this.filename + ".database.json"));
                fos.write("[\n".getBytes());
                for (Device device : ldevice) {
                    fos.write(Serialization.toPrettyString(device).getBytes());
                    // The comma goes after every device except the last, compared by identity, so
                    // three devices give an opening bracket, device, comma, device, comma, device
                    // and a closing bracket, which is a JSON array. Write errors are ignored.
                    if (device != ldevice.get(ldevice.size() - 1)) {
                        fos.write(",".getBytes());
                    }
                }
                fos.write("]\n".getBytes());
                fos.close();
            } catch (Exception exception) {

            }
        }
        // The lock taken at the start is released only here, after loading, sorting and writing
        // are done.
        mutexListDevices.releaseWrite();
    }

    /**
     * Caller must hold the write side of mutexListDevices, because ldevice and mdevice are changed
     * here without locking. A new identifier builds a device; a known identifier whose information
     * differs by Serialization.equals gets the new information and is stored again; identical
     * information changes nothing. The list is not re-sorted here, so callers sort afterwards.
     */
    protected void addDevice(Class clazzDevice, DeviceInformation information)
            throws Exception {

        Device device = mdevice.get(information.getIdentifier());
        long timestamp = System.currentTimeMillis();

        if (device == null) {
            // The device class needs a public constructor taking the identifier string, or
            // getConstructor throws and the caller's error handling applies.
            Constructor constructor = clazzDevice.getConstructor(String.class);
            device = (Device) constructor.newInstance(information.getIdentifier());
            device.information = information;
            // Creation time and information-update time share the same now value.
            device.information.setCreationTimestamp(timestamp);
            device.information.serverAddress = Shared.configuration.listener.address;
            device.information.serverPort = Shared.configuration.listener.port;
            device.information.serverAddressExternal = Shared.configuration.listener.addressExternal;
            device.information.serverPortExternal = Shared.configuration.listener.portExternal;

            device.setLastTimestampInformationUpdate(timestamp);
            if (Shared.controllerDatabase != null) {
                // The timeless row is written before the historical one, so the current state is
                // stored even if the historical insert fails.
                Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(device));
                DevicePersistenceHistorical deviceHistorical = new DevicePersistenceHistorical(device);
                // A PSQLException whose upper-cased message contains either partition-missing text
                // starts the recovery below; any other PSQLException is dropped without a message.
                try {
                    Shared.controllerDatabase.historical_addOrUpdateObject(deviceHistorical);
                } catch (PSQLException exception) {
                    // The monthly partition is missing: create it and retry
                    if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                        // Example: a last update on the 17th at 14:05 becomes day 1 at
                        // 00:00:00.000 of that month in the default time zone; the table name
                        // takes the yyyy_MM of that instant and the range runs from it to the same
                        // instant one month later, the upper bound being exclusive for PostgreSQL
                        // range partitions.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(device.getLastTimestampUpdate());
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                        String tablename = "devices_" + dateFormat.format(calendar.getTimeInMillis());
                        long startdate = calendar.getTimeInMillis();
                        calendar.add(Calendar.MONTH, 1);
                        long enddate = calendar.getTimeInMillis();
                        // IF NOT EXISTS lets this succeed when the partition already exists; a
                        // failure here is ignored and the retry below reports its own error.
                        String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                        try {
                            Shared.controllerDatabase.historical_update(query);
                        } catch (Exception exception2) {

                        }
                        // The new partition gets the devices autovacuum settings before the insert
                        // is tried once more; a second failure is only logged.
                        executeAlterTableDevicesVacuum(true, tablename);
                        try {
                            Shared.controllerDatabase.historical_addOrUpdateObject(deviceHistorical);
                        } catch (Exception exception2) {
                            Shared.println(Shared.getMessage("Model"), exception2);
                        }

                    }
                }
            }
            // The device joins map and list only after the database writes, and also when they
            // failed.
            mdevice.put(device.getIdentifier(), device);
            ldevice.add(device);
        } else if (!Serialization.equals(device.information, information)) {
            device.information = information;
            device.setLastTimestampInformationUpdate(timestamp);
            // As for a new device, nothing is stored without a database controller
            if (Shared.controllerDatabase == null) {
                return;
            }
            Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(device));
            try {
                Shared.controllerDatabase.historical_addOrUpdateObject(new DevicePersistenceHistorical(device));
            } catch (PSQLException exception) {
                // Same partition recovery as for a new device, choosing the month from the
                // device's last update time.
                if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(device.getLastTimestampUpdate());
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                    String tablename = "devices_" + dateFormat.format(calendar.getTimeInMillis());
                    long startdate = calendar.getTimeInMillis();
                    calendar.add(Calendar.MONTH, 1);
                    long enddate = calendar.getTimeInMillis();
                    String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                    try {
                        Shared.controllerDatabase.historical_update(query);
                    } catch (Exception exception2) {

                    }
                    executeAlterTableDevicesVacuum(true, tablename);
                    try {
                        Shared.controllerDatabase.historical_addOrUpdateObject(new DevicePersistenceHistorical(device));
                    } catch (Exception exception2) {
                        Shared.println(Shared.getMessage("Model"), exception2);
                    }

                }
            }
        }
    }

    /**
     * Takes the write lock itself, so the locking precondition of addDevice holds. The list is
     * re-sorted by number afterwards, and the lock is released even when an entry throws, while
     * entries processed before the failure stay added.
     */
    public void addDevices(DeviceInformation[] linformation)
            throws Exception {
        mutexListDevices.lockWrite();
        try {

            for (DeviceInformation information : linformation) {
                addDevice(Class.forName(deviceClassName), information);
            }
            Collections.sort(ldevice, new Comparator<Device>() {
                @Override
                public int compare(Device device1, Device device2) {
                    return (Integer.valueOf(device1.information.number)).compareTo(device2.information.number);
                }
            });
        } finally {
            mutexListDevices.releaseWrite();
        }
    }

    /**
     * Checks only the in-memory map, not the database.
     */
    public boolean existsDevice(String identifier) {
        mutexListDevices.lockRead();
        try {
            return mdevice.containsKey(identifier);
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Linear scan returning the first device whose class name matches ignoring case and whose
     * information number is equal, or null when none matches.
     */
    public Device getDevice(String classname, int number) {
        for (Device device : ldevice) {
            if (device.getClassName().equalsIgnoreCase(classname) && device.getDeviceInformation().number == number) {
                return device;
            }
        }
        return null;
    }

    /**
     * Never returns null: a missing identifier throws java.rmi.ServerException, which
     * getDevicesFromIdentifier and cloneDevice catch to skip the entry or return null.
     */
    public Device getDevice(String identifier)
            throws java.rmi.ServerException {
        mutexListDevices.lockRead();
        try {
            Device device = mdevice.get(identifier);
            if (device == null) {
                throw new java.rmi.ServerException("Device does not exists");
            }
            return device;
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * A new array holding the registry's own Device objects, so changes made through its elements
     * reach the registry.
     */
    public Device[] getDevices() {
        mutexListDevices.lockRead();
        try {
            return ldevice.toArray(new Device[ldevice.size()]);
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Each element is a Serialization.clone of a registered device, with its realtime field then
     * set from getDeviceRealtime() of the original instead of the cloned value.
     */
    public Device[] getDevicesCopy() {
        mutexListDevices.lockRead();
        try {
            List<Device> result = new ArrayList<>();
            for (Device device : ldevice) {
                Device clone = (Device) Serialization.clone(device);
                clone.realtime = device.getDeviceRealtime();
                result.add(clone);
            }
            return result.toArray(new Device[result.size()]);
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Group match ignores case; a device whose information or group is null throws inside the
     * check and is left out without a message.
     */
    public List<Device> getDevices(String group) {
        mutexListDevices.lockRead();
        try {
            List<Device> result = new ArrayList<>();
            for (Device device : ldevice) {
                try {
                    if (device.getDeviceInformation().group.equalsIgnoreCase(group)) {
                        result.add(device);
                    }
                } catch (Exception e) {

                }
            }
            return result;
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Null or empty input returns an empty array without locking. Results are concatenated group
     * by group, so a device whose group is named twice, even in different letter case, appears
     * twice.
     */
    public Device[] getDevices(String[] lgroup) {
        if (lgroup == null) {
            return new Device[0];
        }
        if (lgroup.length == 0) {
            return new Device[0];
        }
        mutexListDevices.lockRead();
        try {
            List<Device> result = new ArrayList<>();
            for (String group : lgroup) {
                result.addAll(getDevices(group));
            }
            return result.toArray(new Device[result.size()]);
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Unknown identifiers are skipped because getDevice throws for them; the result follows the
     * input order and a repeated identifier repeats its device.
     */
    public List<Device> getDevicesFromIdentifier(String[] lidentifier) {
        mutexListDevices.lockRead();
        try {
            List<Device> result = new ArrayList<>();
            for (String identifier : lidentifier) {
                try {
                    Device device = getDevice(identifier);
                    if (device != null) {
                        result.add(device);
                    }
                } catch (Exception e) {

                }
            }
            return result;
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Strictly newer than timestamp: a device last updated at 500 is returned for 499 but not for
     * 500, so a client that passes the time of its last answer receives only later changes.
     */
    public Device[] getDevices(long timestamp) {
        mutexListDevices.lockRead();
        try {
            List<Device> result = new ArrayList<>();
            for (Device device : ldevice) {
                if (device.getLastTimestampUpdate() > timestamp) {
                    result.add(device);
                }
            }
            return result.toArray(new Device[result.size()]);
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Null identifier falls back to all devices changed after timestamp; otherwise at most one
     * device, matched case-sensitively.
     */
    public Device[] getDevices(String identifier, long timestamp) {
        if (identifier == null) {
            return getDevices(timestamp);
        }
        mutexListDevices.lockRead();
        try {
            List<Device> result = new ArrayList<>();
            for (Device device : ldevice) {
                if (device.getIdentifier().equals(identifier) && device.getLastTimestampUpdate() > timestamp) {
                    result.add(device);
                }
            }
            return result.toArray(new Device[result.size()]);
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * History over a range: the start is moved back by getLastTimestamp to the newest stored row
     * at or before timestamp1, so the state already valid at timestamp1 is included; the end bound
     * is exclusive. An empty identifier, like null, covers every device of this type.
     */
    public Device[] getDevices(String identifier, long timestamp1, long timestamp2)
            throws Exception {

        timestamp1 = getLastTimestamp(identifier, timestamp1);
        String where = "type = '" + deviceClassName + "' AND timestamp >= " + timestamp1 + " AND timestamp < " + timestamp2;

        if (identifier != null) {
            if (identifier.length() > 0) {
                where += " AND identifier = '" + escape(identifier) + "'";
            }
        }
        List<Device> result = DevicePersistenceHistorical.getDevices(Shared.controllerDatabase.historical_getObject(DevicePersistenceHistorical.class.getName(), where));
        Collections.sort(result, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                return (Integer.valueOf(device1.information.number)).compareTo(device2.information.number);
            }
        });
        return result.toArray(new Device[result.size()]);
    }

    /**
     * The state in effect at timestamp: the newest historical row at or before it for the
     * identifier, so zero or one device. Null identifier asks every in-memory device in turn.
     */
    public Device[] getDevicesWhen(String identifier, long timestamp)
            throws Exception {

        if (identifier == null) {
            return getDevicesWhen(timestamp);
        }

        String where = "type = '" + deviceClassName + "' AND timestamp <= " + timestamp + " AND identifier = '" + escape(identifier) + "' ORDER BY timestamp DESC limit 1";
        List<Device> result = DevicePersistenceHistorical.getDevices(Shared.controllerDatabase.historical_getObject(DevicePersistenceHistorical.class.getName(), where));
        Collections.sort(result, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                return (Integer.valueOf(device1.information.number)).compareTo(device2.information.number);
            }
        });
        return result.toArray(new Device[result.size()]);
    }

    /**
     * The first historical row strictly after timestamp for the identifier, at most one device.
     * Null identifier asks every in-memory device in turn.
     */
    public Device[] getDevicesNext(String identifier, long timestamp)
            throws Exception {

        if (identifier == null) {
            return getDevicesNext(timestamp);
        }

        String where = "type = '" + deviceClassName + "' AND timestamp > " + timestamp + " AND identifier = '" + escape(identifier) + "' ORDER BY timestamp ASC limit 1";
        List<Device> result = DevicePersistenceHistorical.getDevices(Shared.controllerDatabase.historical_getObject(DevicePersistenceHistorical.class.getName(), where));
        Collections.sort(result, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                return (Integer.valueOf(device1.information.number)).compareTo(device2.information.number);
            }
        });
        return result.toArray(new Device[result.size()]);
    }

    /**
     * One database query per device currently in memory; a device with no row after timestamp
     * adds nothing. The combined result is sorted by number.
     */
    public Device[] getDevicesNext(long timestamp)
            throws Exception {

        List<Device> result = new ArrayList<>();

        for (Device device : getDevices()) {
            result.addAll(Arrays.asList(getDevicesNext(device.getIdentifier(), timestamp)));
        }
        Collections.sort(result, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                return (Integer.valueOf(device1.information.number)).compareTo(device2.information.number);
            }
        });
        return result.toArray(new Device[result.size()]);
    }

    /**
     * One database query per device currently in memory; a device with no row at or before
     * timestamp adds nothing. The combined result is sorted by number.
     */
    public Device[] getDevicesWhen(long timestamp)
            throws Exception {

        List<Device> result = new ArrayList<>();

        for (Device device : getDevices()) {
            result.addAll(Arrays.asList(getDevicesWhen(device.getIdentifier(), timestamp)));
        }
        Collections.sort(result, new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                return (Integer.valueOf(device1.information.number)).compareTo(device2.information.number);
            }
        });
        return result.toArray(new Device[result.size()]);
    }

    /**
     * Reads the timeless store by identifier across all types; with no matching row, get(0) on the
     * empty list throws IndexOutOfBoundsException.
     */
    public Device getDeviceExternal(String identifier)
            throws Exception {
        mutexListDevices.lockRead();
        try {

            String where = "identifier = '" + escape(identifier) + "'";
            List<Device> result = DevicePersistenceTimeless.getDevices(Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), where));
            return result.get(0);
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Devices stored in the timeless store under the given type, not limited to this model's
     * in-memory list, sorted by number.
     */
    public Device[] getDevicesExternal(String type)
            throws Exception {
        mutexListDevices.lockRead();
        try {

            String where = "type = '" + escape(type) + "'";
            List<Device> result = DevicePersistenceTimeless.getDevices(Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), where));
            Collections.sort(result, new Comparator<Device>() {
                @Override
                public int compare(Device device1, Device device2) {
                    return (Integer.valueOf(device1.information.number)).compareTo(device2.information.number);
                }
            });
            return result.toArray(new Device[result.size()]);
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * Merges newdevice into the registered currentdevice under that device's Mutex and returns
     * whether anything changed. The timeless row is written while the lock is held, the historical
     * row of newdevice only after it is released. Errors inside the locked part are swallowed and
     * leave different as computed so far.
     */
    public boolean updateDevice(Device currentdevice, Device newdevice) {
        getMutex(currentdevice).lockWrite();
        boolean different = false;
        try {
            // The incoming device is stamped with this server's listener values and service name
            // before merging, so the merged information reports this server.
            newdevice.getDeviceInformation().serverAddress = Shared.configuration.listener.address;
            newdevice.getDeviceInformation().serverPort = Shared.configuration.listener.port;
            newdevice.getDeviceInformation().serverAddressExternal = Shared.configuration.listener.addressExternal;
            newdevice.getDeviceInformation().serverPortExternal = Shared.configuration.listener.portExternal;
            newdevice.getDeviceInformation().serverServiceName = Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;

            // currentdevice.updateDevice decides whether the merge changed anything; nothing is
            // stored when it reports no change.
            different = currentdevice.updateDevice(newdevice);
            if (different && Shared.configuration.database != null) {
                Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(currentdevice));
            }
        } catch (Exception exception) {

        } finally {
            getMutex(currentdevice).releaseWrite();
        }

        try {

            // Rows are written only when a database is configured and the merge reported a change.
            if (different && Shared.configuration.database != null) {
                Shared.controllerDatabase.historical_addObject(new DevicePersistenceHistorical(newdevice));

            }
        } catch (PSQLException exception) {
            if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                Calendar calendar = Calendar.getInstance();
                // Partition recovery here picks the month from newdevice's last update time.
                calendar.setTimeInMillis(newdevice.getLastTimestampUpdate());
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                String tablename = "devices_" + dateFormat.format(calendar.getTimeInMillis());
                long startdate = calendar.getTimeInMillis();
                calendar.add(Calendar.MONTH, 1);
                long enddate = calendar.getTimeInMillis();
                String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                try {
                    Shared.controllerDatabase.historical_update(query);
                } catch (Exception exception2) {

                }
                executeAlterTableDevicesVacuum(true, tablename);
                try {
                    Shared.controllerDatabase.historical_addObject(new DevicePersistenceHistorical(newdevice));
                } catch (Exception exception2) {
                    Shared.println(Shared.getMessage("Model"), exception2);
                }

            }
        } catch (Exception exception) {

        }
        return different;
    }

    /**
     * Uses the current time as creation time if the device turns out to be new.
     */
    public void updateDevice(Device device) {
        updateDevice(device, System.currentTimeMillis());
    }

    /**
     * Unknown identifier: the given object itself joins the registry, with creation, information
     * and (when it has a configuration) configuration timestamps set to timestamp and its server
     * address and port set to the listener's, and is stored when a database is configured. Known
     * identifier: the registered device merges it and, on a change, rows are written from the
     * given object. Runs under the per-identifier Mutex and swallows every exception.
     */
    public void updateDevice(Device device, long timestamp) {
        getMutex(device).lockWrite();
        try {
            Device currentDevice = mdevice.get(device.getIdentifier());
            if (currentDevice == null) {
                device.getDeviceInformation().setCreationTimestamp(timestamp);
                device.setLastTimestampInformationUpdate(timestamp);
                // The configuration timestamp is set only for devices that carry a configuration.
                if (device.getDeviceConfiguration() != null) {
                    device.setLastTimestampConfigurationUpdate(timestamp);
                }
                device.information.serverAddress = Shared.configuration.listener.address;
                device.information.serverPort = Shared.configuration.listener.port;
                if (Shared.configuration.database != null) {
                    Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(device));
                    try {
                        Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                    } catch (PSQLException exception) {
                        if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(device.getLastTimestampUpdate());
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                            String tablename = "devices_" + dateFormat.format(calendar.getTimeInMillis());
                            long startdate = calendar.getTimeInMillis();
                            calendar.add(Calendar.MONTH, 1);
                            long enddate = calendar.getTimeInMillis();
                            String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                            try {
                                Shared.controllerDatabase.historical_update(query);
                            } catch (Exception exception2) {

                            }
                            executeAlterTableDevicesVacuum(true, tablename);
                            try {
                                Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                            } catch (Exception exception2) {
                                Shared.println(Shared.getMessage("Model"), exception2);
                            }

                        }
                    }
                }
                mutexListDevices.lockWrite();
                mdevice.put(device.getIdentifier(), device);
                ldevice.add(device);
                mutexListDevices.releaseWrite();
            } else {

                System.out.println("3.UpdateDevice: " + currentDevice);
                // Rows are written only when the merge reports a change.
                if (currentDevice.updateDevice(device)) {
                    System.out.println("4.UpdateDevice: " + currentDevice);
                    if (Shared.configuration.database != null) {
                        Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(device));
                        try {
                            Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                        } catch (PSQLException exception) {
                            if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(device.getLastTimestampUpdate());
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                                String tablename = "devices_" + dateFormat.format(calendar.getTimeInMillis());
                                long startdate = calendar.getTimeInMillis();
                                calendar.add(Calendar.MONTH, 1);
                                long enddate = calendar.getTimeInMillis();
                                String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                                try {
                                    Shared.controllerDatabase.historical_update(query);
                                } catch (Exception exception2) {

                                }
                                executeAlterTableDevicesVacuum(true, tablename);
                                try {
                                    Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                                } catch (Exception exception2) {
                                    Shared.println(Shared.getMessage("Model"), exception2);
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {

        } finally {
            getMutex(device).releaseWrite();
        }
    }

    /**
     * Keeps status timestamps strictly increasing: with a stored 1000, a timestamp of 900 or 1000
     * gives 1001 and one of 1200 gives 1200. A historical row is then written; partition-retry
     * failures and all other errors are swallowed.
     */
    public void updateDeviceStatus(Device device, long timestamp) {
        try {
            if (device.getLastTimestampStatusUpdate() >= timestamp) {
                device.setLastTimestampStatusUpdate(device.getLastTimestampStatusUpdate() + 1);
            } else {
                device.setLastTimestampStatusUpdate(timestamp);
            }
            if (Shared.configuration.database != null) {
                try {
                    Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                } catch (PSQLException exception) {
                    if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(device.getLastTimestampUpdate());
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                        String tablename = "devices_" + dateFormat.format(calendar.getTimeInMillis());
                        long startdate = calendar.getTimeInMillis();
                        calendar.add(Calendar.MONTH, 1);
                        long enddate = calendar.getTimeInMillis();
                        String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                        try {
                            Shared.controllerDatabase.historical_update(query);
                        } catch (Exception exception2) {

                        }
                        executeAlterTableDevicesVacuum(true, tablename);
                        try {
                            Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                        } catch (Exception exception2) {

                        }

                    }
                }
            }
        } catch (Exception exception) {

        }
    }

    /**
     * Unlike updateDeviceStatus, sets the status time through forceLastTimestampStatusUpdate with
     * no increasing-order check, then writes the historical row the same way.
     */
    public void forceUpdateDeviceStatus(Device device, long timestamp) {
        try {
            device.forceLastTimestampStatusUpdate(timestamp);
            if (Shared.configuration.database != null) {
                try {
                    Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                } catch (PSQLException exception) {
                    if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(device.getLastTimestampUpdate());
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                        String tablename = "devices_" + dateFormat.format(calendar.getTimeInMillis());
                        long startdate = calendar.getTimeInMillis();
                        calendar.add(Calendar.MONTH, 1);
                        long enddate = calendar.getTimeInMillis();
                        String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                        try {
                            Shared.controllerDatabase.historical_update(query);
                        } catch (Exception exception2) {

                        }
                        executeAlterTableDevicesVacuum(true, tablename);
                        try {
                            Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                        } catch (Exception exception2) {

                        }

                    }
                }
            }
        } catch (Exception exception) {

        }
    }

    /**
     * Holds the list write lock while each device goes through updateDevice(Device), which also
     * takes that device's own Mutex; an exception ends the loop and skips the remaining devices,
     * and the lock is released afterwards.
     */
    public void updateDevice(Device[] ldevice) {
        mutexListDevices.lockWrite();
        try {
            for (Device device : ldevice) {
                updateDevice(device);
            }
        } catch (Exception exception) {

        }
        mutexListDevices.releaseWrite();
    }

    /**
     * Each identifier is handled under its own Mutex: the timeless row of this type is deleted
     * first, then the device leaves map and list under the list lock. Only the timeless row goes;
     * historical rows stay. A failure is counted and the loop continues, and one ServerException
     * is thrown at the end if any identifier failed.
     */
    public void deleteDevices(String[] lidentifier)
            throws Exception {
        int errors = 0;
        for (String identifier : lidentifier) {
            getMutex(identifier).lockWrite();
            try {

                // If this delete throws, the device also stays in memory, because the removal
                // below is skipped.
                String where = "identifier = '" + escape(identifier) + "' AND type = '" + deviceClassName + "'";
                Shared.controllerDatabase.timeless_deleteObject(DevicePersistenceTimeless.class.getName(), where);
                mutexListDevices.lockWrite();
                // mdevice.remove returns the removed device or null and that object is removed
                // from the list, so an unknown identifier changes neither.
                ldevice.remove(mdevice.remove(identifier));
                mutexListDevices.releaseWrite();
            } catch (Exception exception) {
                errors++;
            } finally {
                getMutex(identifier).releaseWrite();
            }
        }
        if (errors > 0) {
            throw new java.rmi.ServerException(Shared.getMessage("Error deleting devices"));
        }
    }

    /**
     * Deep copy through serialization, with realtime cloned separately from getDeviceRealtime();
     * an unknown identifier yields null because the ServerException is caught.
     */
    public Device cloneDevice(String identifier) {
        Device clon = null;
        try {
            clon = (Device) Serialization.clone(getDevice(identifier));
        } catch (Exception exception) {
        }
        try {
            clon.realtime = (DeviceRealtime) Serialization.clone(getDevice(identifier).getDeviceRealtime());
        } catch (Exception exception) {
        }
        return clon;
    }

    public Device cloneDevice(Device device) {
        try {
            return cloneDevice(device.getIdentifier());
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Distinct non-null group names sorted ignoring case; the set itself is case-sensitive, so
     * names differing only in letter case stay separate entries.
     */
    public List<String> getGroups() {
        mutexListDevices.lockRead();
        try {
            Set<String> groups = new HashSet<>();
            for (Device device : ldevice) {
                try {
                    if (device.getDeviceInformation().group != null) {
                        groups.add(device.getDeviceInformation().group);
                    }
                } catch (Exception exception) {

                }
            }
            List<String> result = new ArrayList<>(groups);
            result.sort(String::compareToIgnoreCase);
            return result;
        } finally {
            mutexListDevices.releaseRead();
        }
    }

    /**
     * The field name goes through quoteIdentifier, so it is matched as a lower-cased quoted
     * column; a null application lists values over all traces. Statement and result set are closed
     * after reading and again in finally, where errors are ignored.
     */
    public List<String> getTraceValues(String field, String application)
            throws Exception {
        ResultSet resultset = null;
        Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
        List<String> result = new ArrayList<>();
        try {
            String column = quoteIdentifier(field);
            String command = "SELECT DISTINCT(" + column + ") FROM traces";
            if (application != null) {
                command = "SELECT DISTINCT(" + column + ") FROM traces WHERE application = '" + escape(application) + "'";
            }
            resultset = persistence.executeQuery(command);
            while (resultset.next()) {
                result.add(resultset.getString(1));
            }
            resultset.getStatement().close();
            resultset.close();
            return result;
        } catch (Exception exception) {
            throw exception;
        } finally {
            try {
                resultset.getStatement().close();
            } catch (Exception exception) {
            }
            try {
                resultset.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Half-open range, from <= timestamp < to, oldest first; a limit of 0 or less returns every
     * match. Each value column holds a serialized TracePersistance whose trace is returned.
     */
    public List<Trace> getTraces(String language, long timestampfrom, long timestampto, String application, int limit)
            throws Exception {
        ResultSet resultset = null;
        Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
        List<Trace> traces = new ArrayList<>();
        try {
            String command = "SELECT value FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;
            if (application != null) {
                command += " AND application = '" + escape(application) + "'";
            }

            command += " ORDER BY timestamp ASC";
            if (limit > 0) {
                command += " LIMIT " + limit;
            }
            resultset = persistence.executeQuery(command);

            while (resultset.next()) {
                TracePersistance tracePersistance = (TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1));
                traces.add(tracePersistance.trace);
            }

            return traces;
        } finally {
            try {
                resultset.getStatement().close();
            } catch (Exception exception) {
            }
            try {
                resultset.close();
            } catch (Exception exception) {
            }
        }
    }

    private String getFilterEventController(String filter) {
        return filter;
    }

    /**
     * Paged listing, newest first. total counts every trace in [from, to) of the type, ignoring
     * limit and offset, so a caller can work out pages; a type of -1 or lower means all types.
     * Example: total 250 with limit 50 and offset 100 returns the 101st to 150th newest.
     */
    public TraceResult getEventsController(String language, long timestampfrom, long timestampto, int type, int limit, int offset, String filter, boolean viewTrolleyEvents, boolean viewMasterSlaveEvents)
            throws Exception {
        ResultSet resultset = null;
        Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);

        TraceResult result = new TraceResult();

        result.timestampfrom = timestampfrom;
        result.timestampto = timestampto;
        result.limit = limit;
        result.offset = offset;
        result.type = type;
        result.traces = new ArrayList<>();

        try {
            String command = "SELECT COUNT(*) FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;
            if (type > -1) {
                command += " AND type = " + type;
            }
            resultset = persistence.executeQuery(command);
            if (resultset.next()) {
                result.total = resultset.getInt(1);
            }
            try {
                resultset.getStatement().close();
                resultset.close();
            } catch (Exception exception) {
            }

            command = "SELECT value FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;
            if (type > -1) {
                command += " AND type = " + type;
            }

            // Ordering is fixed to newest first here, whatever the caller wants.
            command += " ORDER BY timestamp DESC";
            if (limit > 0) {
                command += " LIMIT " + limit;
            }
            // An offset of 0 still adds OFFSET 0, which skips nothing; only negative offsets omit
            // the clause.
            if (offset > -1) {
                command += " OFFSET " + offset;
            }
            System.out.println(command);
            resultset = persistence.executeQuery(command);

            while (resultset.next()) {
                TracePersistance tracePersistance = (TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1));
                if (tracePersistance.trace != null) {
                    result.traces.add(tracePersistance.trace);
                } else {
                    // A row whose TracePersistance carries no trace is parsed again as a bare
                    // Trace and kept when that succeeds.
                    Trace trace = (Trace) Serialization.deserialize(Trace.class, resultset.getString(1));
                    if (trace != null) {
                        result.traces.add(trace);
                    }
                }
            }

            return result;
        } finally {
            try {
                resultset.getStatement().close();
            } catch (Exception exception) {
            }
            try {
                resultset.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Same counting and paging as getEventsController, with a caller-chosen order.
     */
    public TraceResult getTraces(String language, long timestampfrom, long timestampto, int type, int limit, int offset, int order, boolean viewTrolleyEvents, boolean viewMasterSlaveEvents)
            throws Exception {
        ResultSet resultset = null;
        Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);

        TraceResult result = new TraceResult();

        result.timestampfrom = timestampfrom;
        result.timestampto = timestampto;
        result.limit = limit;
        result.offset = offset;
        result.type = type;
        result.traces = new ArrayList<>();

        try {
            String command = "SELECT COUNT(*) FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;
            if (type > -1) {
                command += " AND type = " + type;
            }
            resultset = persistence.executeQuery(command);
            if (resultset.next()) {
                result.total = resultset.getInt(1);
            }
            try {
                resultset.getStatement().close();
                resultset.close();
            } catch (Exception exception) {
            }

            command = "SELECT value FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;
            if (type > -1) {
                command += " AND type = " + type;
            }
            // order 1 sorts ascending, -1 descending, and any other value adds no ORDER BY,
            // leaving row order to the database.
            if (order == 1) {
                command += " ORDER BY timestamp ASC";
            } else if (order == -1) {
                command += " ORDER BY timestamp DESC";
            }
            if (limit > 0) {
                command += " LIMIT " + limit;
            }
            if (offset > -1) {
                command += " OFFSET " + offset;
            }

            System.out.println(command);
            resultset = persistence.executeQuery(command);

            while (resultset.next()) {
                TracePersistance tracePersistance = (TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1));
                if (tracePersistance.trace != null) {
                    result.traces.add(tracePersistance.trace);
                } else {
                    Trace trace = (Trace) Serialization.deserialize(Trace.class, resultset.getString(1));
                    if (trace != null) {
                        result.traces.add(trace);
                    }
                }
            }

            return result;
        } finally {
            try {
                resultset.getStatement().close();
            } catch (Exception exception) {
            }
            try {
                resultset.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Fills the given request: both bounds are inclusive, type 0 and null username, application or
     * service turn those filters off, total comes from the count and matching traces are appended
     * to its existing traces list, which must already be non-null.
     */
    public TraceResult getTraces(TraceResult traceresult)
            throws Exception {
        ResultSet resultset = null;
        Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
        try {

            String command = "SELECT COUNT(*) FROM traces WHERE timestamp >= " + traceresult.timestampfrom + " AND timestamp <=  " + traceresult.timestampto;
            // The type is compared as a quoted literal here, unlike the numeric comparison in the
            // other trace queries.
            if (traceresult.type != 0) {
                command += " AND type = '" + traceresult.type + "'";
            }
            if (traceresult.username != null) {
                command += " AND username = '" + escape(traceresult.username) + "'";
            }
            if (traceresult.application != null) {
                command += " AND application = '" + escape(traceresult.application) + "'";
            }
            if (traceresult.service != null) {
                command += " AND service = '" + escape(traceresult.service) + "'";
            }
            resultset = persistence.executeQuery(command);
            // COUNT(*) always yields one row, so next() is not checked.
            resultset.next();
            traceresult.total = resultset.getLong(1);
            resultset.getStatement().close();
            resultset.close();

            command = "SELECT value FROM traces WHERE timestamp >= " + traceresult.timestampfrom + " AND timestamp <=  " + traceresult.timestampto;
            if (traceresult.type != 0) {
                command += " AND type = '" + traceresult.type + "'";
            }
            if (traceresult.username != null) {
                command += " AND username = '" + escape(traceresult.username) + "'";
            }
            if (traceresult.application != null) {
                command += " AND application = '" + escape(traceresult.application) + "'";
            }
            if (traceresult.service != null) {
                command += " AND service = '" + escape(traceresult.service) + "'";
            }
            // OFFSET and LIMIT are always added, so a limit of 0 returns no rows.
            command += " ORDER BY timestamp ASC OFFSET " + traceresult.offset + " LIMIT " + traceresult.limit;
            resultset = persistence.executeQuery(command);

            while (resultset.next()) {
                TracePersistance tracePersistance = (TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1));
                traceresult.traces.add(tracePersistance.trace);
            }
            resultset.getStatement().close();
            resultset.close();
            return traceresult;
        } finally {
            try {
                resultset.getStatement().close();
            } catch (Exception exception) {
            }
            try {
                resultset.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Newest first across all time; a limit of 0 or less returns every trace and a null
     * application includes every application.
     */
    public List<Trace> getLastTraces(String language, String application, int limit)
            throws Exception {
        ResultSet resultset = null;
        Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);
        List<Trace> traces = new ArrayList<>();
        try {

            String command = "SELECT value FROM traces ";
            if (application != null) {
                command += " WHERE application = '" + escape(application) + "'";
            }

            command += " ORDER BY timestamp DESC";
            if (limit > 0) {
                command += " LIMIT " + limit;
            }
            resultset = persistence.executeQuery(command);

            while (resultset.next()) {
                TracePersistance tracePersistance = (TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1));
                traces.add(tracePersistance.trace);
            }

            return traces;
        } finally {
            try {
                resultset.getStatement().close();
            } catch (Exception exception) {
            }
            try {
                resultset.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Trolley events are filtered and ordered on their activation time in [from, to); type, order,
     * limit and offset follow the rules of the trace query with order, and each value is
     * deserialized straight into an EventTrolley.
     */
    public EventTrolleyResult getEventsTrolley(String language, long timestampfrom, long timestampto, int type, int limit, int offset, int order)
            throws Exception {
        ResultSet resultset = null;
        Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);

        EventTrolleyResult result = new EventTrolleyResult();

        result.timestampfrom = timestampfrom;
        result.timestampto = timestampto;
        result.limit = limit;
        result.offset = offset;
        result.type = type;
        result.events = new ArrayList<>();

        try {
            String command = "SELECT COUNT(*) FROM eventstrolley WHERE activation >= " + timestampfrom + " AND activation <  " + timestampto;
            if (type > -1) {
                command += " AND type = " + type;
            }
            resultset = persistence.executeQuery(command);
            if (resultset.next()) {
                result.total = resultset.getInt(1);
            }
            try {
                resultset.getStatement().close();
                resultset.close();
            } catch (Exception exception) {
            }

            command = "SELECT value FROM eventstrolley WHERE activation >= " + timestampfrom + " AND activation <  " + timestampto;
            if (type > -1) {
                command += " AND type = " + type;
            }
            if (order == 1) {
                command += " ORDER BY activation ASC";
            } else if (order == -1) {
                command += " ORDER BY activation DESC";
            }
            if (limit > 0) {
                command += " LIMIT " + limit;
            }
            if (offset > -1) {
                command += " OFFSET " + offset;
            }
            System.out.println(command);
            resultset = persistence.executeQuery(command);

            while (resultset.next()) {
                result.events.add((EventTrolley) Serialization.deserialize(EventTrolley.class, resultset.getString(1)));
            }

            return result;
        } finally {
            try {
                resultset.getStatement().close();
            } catch (Exception exception) {
            }
            try {
                resultset.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Tries 64 zoom levels, 0 to 31.5 in steps of 0.5, for every configured symbol name. A file on
     * disk wins over a bundled resource at the same path, and symbols with empty data are dropped.
     * The first exception stops the scan, keeps the symbols found so far and is logged.
     */
    public void readSymbols() throws Exception {
        mutexListSymbols.lockWrite();
        try {
            for (float level = 0; level < 32; level = level + 0.5f) {
                for (String symbolName : Shared.configuration.symbols) {
                    DeviceSymbol symbol = new DeviceSymbol();
                    symbol.type = deviceClassName;
                    symbol.name = symbolName;
                    symbol.zoom = level;
                    int zoom = (int) level;
                    String resourceName = "data/" + Shared.getApplicationName() + "/symbols/" + level + "/" + symbolName + ".svg";
                    // Whole levels use an integer folder, so level 2.0 looks in symbols/2 while
                    // 2.5 looks in symbols/2.5; a float printed directly would give 2.0.
                    if (zoom == level) {
                        resourceName = "data/" + Shared.getApplicationName() + "/symbols/" + zoom + "/" + symbolName + ".svg";
                    }
                    File file = new File(resourceName);
                    if (file.exists()) {
                        symbol.dataSVG = Files.readAllBytes(file.toPath());
                    } else {
                        symbol.dataSVG = Resources.getResourceBytes(resourceName);
                    }
                    if (symbol.dataSVG.length > 0) {
                        lsymbols.add(symbol);
                    }
                }
            }
        } catch (Exception exception) {
            Shared.println(Shared.getMessage("Model"), exception);
        } finally {
            mutexListSymbols.releaseWrite();
        }
    }

    /**
     * A new array each call; the DeviceSymbol objects themselves are shared.
     */
    public DeviceSymbol[] getSymbols() {
        mutexListSymbols.lockRead();
        try {
            return lsymbols.toArray(new DeviceSymbol[lsymbols.size()]);
        } finally {
            mutexListSymbols.releaseRead();
        }
    }

    /**
     * A client passing the time it last fetched symbols gets them again only if they were loaded
     * later. Because readSymbols runs once in the constructor, a client passing 0 gets them all
     * and later calls get an empty array.
     */
    public DeviceSymbol[] getSymbols(long timestamp) {
        if (configurationSymbolsTimestamp > timestamp) {
            return getSymbols();
        } else {
            return new DeviceSymbol[0];
        }
    }

    /**
     * Starts with one blank entry ahead of the names of symbols of the type, matched ignoring
     * case. A name appears once for each zoom level it was found at, so the same name repeats.
     */
    public List<Object> getSymbolsNames(String type) {
        List<Object> result = new ArrayList<>();
        mutexListSymbols.lockRead();
        try {
            result.add("");
            for (DeviceSymbol symbol : lsymbols) {
                if (symbol.type.equalsIgnoreCase(type)) {
                    result.add(symbol.name);
                }
            }
            return result;
        } finally {
            mutexListSymbols.releaseRead();
        }
    }

    /**
     * Searches Application devices in the timeless store and returns the first whose
     * serverServiceName equals serviceName ignoring case; no match or any error gives null.
     */
    public Application getApplicationService(String serviceName) {
        try {
            Application application;
            Device[] devices = getDevicesExternal(Application.class.getName());
            for (Device device : devices) {
                if (device instanceof Application) {
                    application = (Application) device;
                    if (application.getDeviceInformation().serverServiceName.equalsIgnoreCase(serviceName)) {
                        return application;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The running application in a one-element array only when it changed after timestamp,
     * otherwise an empty array.
     */
    public Application[] getApplication(long timestamp)
            throws Exception {
        Application application = Shared.controllerStatus.getApplication();
        if (application.getLastTimestampUpdate() > timestamp) {
            return new Application[]{application};
        } else {
            return new Application[0];
        }
    }

    /**
     * Historical rows of this model's type for the running application's identifier, both bounds
     * exclusive; an empty identifier drops the identifier filter. Every row must be an Application
     * or toArray throws ArrayStoreException.
     */
    public Application[] getApplication(long timestamp1, long timestamp2)
            throws Exception {
        String identifier = Shared.controllerStatus.getApplication().getIdentifier();
        String where = "type = '" + deviceClassName + "' AND timestamp > " + timestamp1 + " AND timestamp < " + timestamp2;

        if (identifier != null) {
            if (identifier.length() > 0) {
                where += " AND identifier = '" + identifier + "'";
            }
        }

        List<Device> result = DevicePersistenceHistorical.getDevices(Shared.controllerDatabase.historical_getObject(DevicePersistenceHistorical.class.getName(), where));
        return result.toArray(new Application[result.size()]);
    }

    /**
     * A failed timeless write is ignored and does not stop the historical write, which recovers
     * from a missing partition like device writes; other errors are swallowed.
     */
    public void updateApplication(Application application) {
        if (Shared.configuration.database != null) {
            try {
                Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(application));
            } catch (Exception exception) {

            }
            try {
                Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(application));
            } catch (PSQLException exception) {
                if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(application.getLastTimestampUpdate());
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                    String tablename = "devices_" + dateFormat.format(calendar.getTimeInMillis());
                    long startdate = calendar.getTimeInMillis();
                    calendar.add(Calendar.MONTH, 1);
                    long enddate = calendar.getTimeInMillis();
                    String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                    try {
                        Shared.controllerDatabase.historical_update(query);
                    } catch (Exception exception2) {

                    }
                    executeAlterTableDevicesVacuum(true, tablename);
                    try {
                        Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(application));
                    } catch (Exception exception2) {
                        Shared.println(Shared.getMessage("Model"), exception2);
                    }

                }
            } catch (Exception exception) {

            }
        }
    }

    /**
     * Actions go only to the historical store. A missing monthly partition of actions is created
     * from the action's requestTimestamp, given the actions autovacuum settings, and the insert is
     * tried once more; all other errors are swallowed.
     */
    public void addAction(DeviceAction action) {
        if (Shared.configuration.database != null) {
            try {
                DevicePersistenceAction persistenceAction = new DevicePersistenceAction(action);
                try {
                    Shared.controllerDatabase.historical_addObject(persistenceAction);
                } catch (PSQLException exception) {
                    if ((exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1) || (exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1)) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(action.requestTimestamp);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM");
                        // Same month arithmetic as the devices partitions, but on the actions
                        // table with the actions_ prefix.
                        String tablename = "actions_" + dateFormat.format(calendar.getTimeInMillis());
                        long startdate = calendar.getTimeInMillis();
                        calendar.add(Calendar.MONTH, 1);
                        long enddate = calendar.getTimeInMillis();
                        String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF actions FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                        try {
                            Shared.controllerDatabase.historical_update(query);
                        } catch (Exception exception2) {

                        }
                        executeAlterTableActionsVacuum(true, tablename);
                        try {
                            Shared.controllerDatabase.historical_addObject(persistenceAction);
                        } catch (Exception exception2) {
                            Shared.println(Shared.getMessage("Model"), exception2);
                        }

                    }
                } catch (Exception exception) {
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * A null condition reads every action row.
     */
    public List<DeviceAction> getActions() {
        return getActions(null);
    }

    /**
     * Both bounds exclusive: with 100 and 200, rows at exactly 100 or 200 are left out.
     */
    public List<DeviceAction> getActions(long timestamp1, long timestamp2) {
        String where = "timestamp > " + timestamp1 + " AND timestamp < " + timestamp2;
        return getActions(where);
    }

    /**
     * The extra condition is appended after AND as given, so it must be a complete SQL condition.
     */
    public List<DeviceAction> getActions(long timestamp1, long timestamp2, String where) {
        return getActions("timestamp > " + timestamp1 + " AND timestamp < " + timestamp2 + " AND " + where);
    }

    /**
     * Returns null, not an empty list, when no database is configured or the query fails, so
     * callers must check for null.
     */
    public List<DeviceAction> getActions(String where) {
        List<DeviceAction> result = null;
        try {
            if (Shared.configuration.database != null) {
                if (where == null) {
                    result = DevicePersistenceAction.getActions(Shared.controllerDatabase.historical_getObject(DevicePersistenceAction.class.getName()));
                } else {
                    result = DevicePersistenceAction.getActions(Shared.controllerDatabase.historical_getObject(DevicePersistenceAction.class.getName(), where));
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Applies autovacuum storage parameters to a new devices partition, each taken from its
     * devices.autovacuum_* system property when set. By default vacuum chooses true or false for
     * autovacuum on the table and its TOAST table, and the remaining statements set scale factors
     * of 0.0 and thresholds of 1000, so vacuum and analyze become due after about 1000 + 0.0 ×
     * rows, roughly 1000 changed rows whatever the partition size.
     */
    public void executeAlterTableDevicesVacuum(boolean vacuum, String tablename) {
        try {
            String enabled = "true";
            if (!vacuum) {
                enabled = "false";
            }
            String autovacuum_enabled = Shared.getPropertyValueString("devices.autovacuum_enabled");
            String autovacuum_vacuum_scale_factor = Shared.getPropertyValueString("devices.autovacuum_vacuum_scale_factor");
            String autovacuum_vacuum_threshold = Shared.getPropertyValueString("devices.autovacuum_vacuum_threshold");
            String autovacuum_analyze_scale_factor = Shared.getPropertyValueString("devices.autovacuum_analyze_scale_factor");
            String autovacuum_analyze_threshold = Shared.getPropertyValueString("devices.autovacuum_analyze_threshold");
            if (autovacuum_enabled == null) {
                autovacuum_enabled = enabled;
            }
            if (autovacuum_vacuum_scale_factor == null) {
                autovacuum_vacuum_scale_factor = "0.0";
            }
            if (autovacuum_vacuum_threshold == null) {
                autovacuum_vacuum_threshold = "1000";
            }
            if (autovacuum_analyze_scale_factor == null) {
                autovacuum_analyze_scale_factor = "0.0";
            }
            if (autovacuum_analyze_threshold == null) {
                autovacuum_analyze_threshold = "1000";
            }

            try {
                // Each ALTER runs in its own try, so a failing statement does not keep the
                // following ones from running.
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_enabled = " + autovacuum_enabled + ", toast.autovacuum_enabled = " + autovacuum_enabled + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_scale_factor = " + autovacuum_vacuum_scale_factor + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_threshold = " + autovacuum_vacuum_threshold + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_scale_factor = " + autovacuum_analyze_scale_factor + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_threshold = " + autovacuum_analyze_threshold + ")");
            } catch (Exception e) {
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Same parameters as for devices partitions, from the actions.autovacuum_* properties, applied
     * to a new actions partition from addAction.
     */
    public void executeAlterTableActionsVacuum(boolean vacuum, String tablename) {
        try {
            String enabled = "true";
            if (!vacuum) {
                enabled = "false";
            }
            String autovacuum_enabled = Shared.getPropertyValueString("actions.autovacuum_enabled");
            String autovacuum_vacuum_scale_factor = Shared.getPropertyValueString("actions.autovacuum_vacuum_scale_factor");
            String autovacuum_vacuum_threshold = Shared.getPropertyValueString("actions.autovacuum_vacuum_threshold");
            String autovacuum_analyze_scale_factor = Shared.getPropertyValueString("actions.autovacuum_analyze_scale_factor");
            String autovacuum_analyze_threshold = Shared.getPropertyValueString("actions.autovacuum_analyze_threshold");
            if (autovacuum_enabled == null) {
                autovacuum_enabled = enabled;
            }
            if (autovacuum_vacuum_scale_factor == null) {
                autovacuum_vacuum_scale_factor = "0.0";
            }
            if (autovacuum_vacuum_threshold == null) {
                autovacuum_vacuum_threshold = "1000";
            }
            if (autovacuum_analyze_scale_factor == null) {
                autovacuum_analyze_scale_factor = "0.0";
            }
            if (autovacuum_analyze_threshold == null) {
                autovacuum_analyze_threshold = "1000";
            }

            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_enabled = " + autovacuum_enabled + ", toast.autovacuum_enabled = " + autovacuum_enabled + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_scale_factor = " + autovacuum_vacuum_scale_factor + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_threshold = " + autovacuum_vacuum_threshold + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_scale_factor = " + autovacuum_analyze_scale_factor + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_threshold = " + autovacuum_analyze_threshold + ")");
            } catch (Exception e) {
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Same parameters again, from the traces.autovacuum_* properties, for a traces table or
     * partition named by the caller.
     */
    public void executeAlterTableTracesVacuum(boolean vacuum, String tablename) {
        try {
            String enabled = "true";
            if (!vacuum) {
                enabled = "false";
            }
            String autovacuum_enabled = Shared.getPropertyValueString("traces.autovacuum_enabled");
            String autovacuum_vacuum_scale_factor = Shared.getPropertyValueString("traces.autovacuum_vacuum_scale_factor");
            String autovacuum_vacuum_threshold = Shared.getPropertyValueString("traces.autovacuum_vacuum_threshold");
            String autovacuum_analyze_scale_factor = Shared.getPropertyValueString("traces.autovacuum_analyze_scale_factor");
            String autovacuum_analyze_threshold = Shared.getPropertyValueString("traces.autovacuum_analyze_threshold");
            if (autovacuum_enabled == null) {
                autovacuum_enabled = enabled;
            }
            if (autovacuum_vacuum_scale_factor == null) {
                autovacuum_vacuum_scale_factor = "0.0";
            }
            if (autovacuum_vacuum_threshold == null) {
                autovacuum_vacuum_threshold = "1000";
            }
            if (autovacuum_analyze_scale_factor == null) {
                autovacuum_analyze_scale_factor = "0.0";
            }
            if (autovacuum_analyze_threshold == null) {
                autovacuum_analyze_threshold = "1000";
            }

            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_enabled = " + autovacuum_enabled + ", toast.autovacuum_enabled = " + autovacuum_enabled + ")");
            } catch (Exception e) {
            }

            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_scale_factor = " + autovacuum_vacuum_scale_factor + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_threshold = " + autovacuum_vacuum_threshold + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_scale_factor = " + autovacuum_analyze_scale_factor + ")");
            } catch (Exception e) {
            }
            try {
                Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_threshold = " + autovacuum_analyze_threshold + ")");
            } catch (Exception e) {
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Example: with stored rows at 100, 250 and 400 and timestamp1 300, the query returns 250.
     * With no row at or before timestamp1, next() is false, getLong throws and timestamp1 comes
     * back unchanged; any other query failure also falls back to timestamp1.
     */
    private long getLastTimestamp(String identifier, long timestamp1)
            throws java.rmi.ServerException, Exception {
        ResultSet result = null;
        try {

            String where = "type = '" + deviceClassName + "' AND timestamp <= " + timestamp1;
            if (identifier != null) {
                if (identifier.length() > 0) {
                    where += " AND identifier = '" + escape(identifier) + "'";
                }
            }
            String command = "SELECT timestamp FROM DEVICES WHERE " + where + " ORDER BY timestamp DESC limit 1";
            result = Shared.controllerDatabase.getHistoricalPersistance().get(0).executeQuery(command);
            result.next();
            return result.getLong(1);
        } catch (Exception exception) {
            return timestamp1;
        } finally {
            try {
                result.getStatement().close();
                result.close();
            } catch (Exception exception) {
            }
        }
    }

    // Wraps a column name in double quotes, lower-cased as unquoted names are folded
    private static String quoteIdentifier(String name) {
        // For example My"Col becomes "my""col", with the inner quote doubled.
        return "\"" + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        // For example a'b becomes a''b, which SQL reads back as a'b inside single quotes.
        return value.replace("'", "''");
    }

    protected Mutex getMutex(Device device) {
        return getMutex(device.getIdentifier());
    }

    /**
     * Creates and stores a Mutex the first time an identifier is asked for, so later calls for the
     * same identifier, including those passing a Device, get the same object.
     */
    protected synchronized Mutex getMutex(String identifier) {
        Mutex mutex = mmutex.get(identifier);
        if (mutex == null) {
            mutex = new Mutex();
            mmutex.put(identifier, mutex);
        }
        return mutex;
    }
}
