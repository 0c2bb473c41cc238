// Stand-in for the maker's library, written for this project: a running application as a device, with its status and alarms.
package art.library.model.devices.application;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;

public class Application extends Device {

    public ApplicationStatus status = new ApplicationStatus();
    public ApplicationAlarms alarms = new ApplicationAlarms();

    public Application() {
        realtime = new ApplicationRealtime();
    }

    public Application(String identifier) {
        super(identifier);
        realtime = new ApplicationRealtime();
    }

    @Override
    public ApplicationInformation getDeviceInformation() {
        return (ApplicationInformation) information;
    }

    public ApplicationStatus getDeviceStatus() {
        return status;
    }

    public ApplicationAlarms getDeviceAlarms() {
        return alarms;
    }

    public void setAlarm(String name, boolean active) {
        setAlarm(name, active, System.currentTimeMillis());
    }

    // An active alarm keeps the time it became active; an inactive one is 0.
    public void setAlarm(String name, boolean active, long timestamp) {
        try {
            java.lang.reflect.Field field = ApplicationAlarms.class.getField(name);
            long since = field.getLong(alarms);
            field.setLong(alarms, active ? (since == 0 ? timestamp : since) : 0);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException(name, exception);
        }
    }

    @Override
    protected boolean updateStatus(Device device) {
        Application application = (Application) device;
        boolean changed = false;
        if (application.status != null && !Serialization.equals(status, application.status)) {
            status = application.status;
            changed = true;
        }
        if (application.alarms != null && !Serialization.equals(alarms, application.alarms)) {
            alarms = application.alarms;
            changed = true;
        }
        return changed;
    }
}
