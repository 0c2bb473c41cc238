// Stand-in for the maker's library, written for this project: a device with its information, configuration and timestamps.
package art.library.model.devices;

import art.library.interop.serialization.Serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class Device {

    public String identifier;
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    public DeviceInformation information;
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    public Object configuration;
    @JsonIgnore
    public DeviceRealtime realtime = new DeviceRealtime();

    public long lastTimestampInformationUpdate;
    public long lastTimestampConfigurationUpdate;
    public long lastTimestampStatusUpdate;
    public long lastTimestampUpdate;

    public Device() {
    }

    public Device(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getClassName() {
        return getClass().getName();
    }

    public DeviceInformation getDeviceInformation() {
        return information;
    }

    public Object getDeviceConfiguration() {
        return configuration;
    }

    public DeviceRealtime getDeviceRealtime() {
        return realtime;
    }

    public long getLastTimestampInformationUpdate() {
        return lastTimestampInformationUpdate;
    }

    public void setLastTimestampInformationUpdate(long timestamp) {
        lastTimestampInformationUpdate = timestamp;
        setLastTimestampUpdate(Math.max(lastTimestampUpdate, timestamp));
    }

    public void setLastTimestampConfigurationUpdate(long timestamp) {
        lastTimestampConfigurationUpdate = timestamp;
        setLastTimestampUpdate(Math.max(lastTimestampUpdate, timestamp));
    }

    public long getLastTimestampStatusUpdate() {
        return lastTimestampStatusUpdate;
    }

    public void setLastTimestampStatusUpdate(long timestamp) {
        lastTimestampStatusUpdate = timestamp;
        setLastTimestampUpdate(Math.max(lastTimestampUpdate, timestamp));
    }

    // Sets the status time even when it goes back; the newest update time stays.
    public void forceLastTimestampStatusUpdate(long timestamp) {
        lastTimestampStatusUpdate = timestamp;
    }

    // The newest of all the update times.
    public long getLastTimestampUpdate() {
        return lastTimestampUpdate;
    }

    public void setLastTimestampUpdate(long timestamp) {
        lastTimestampUpdate = timestamp;
    }

    // Takes each part of the other device that differs, stamps it with the newer of its time and now, and says whether any did.
    public boolean updateDevice(Device device) {
        long now = System.currentTimeMillis();
        boolean informationChanged = device.information != null && !Serialization.equals(information, device.information);
        boolean configurationChanged = device.configuration != null && !Serialization.equals(configuration, device.configuration);
        if (informationChanged) {
            information = device.information;
            setLastTimestampInformationUpdate(Math.max(now, device.lastTimestampInformationUpdate));
        }
        if (configurationChanged) {
            configuration = device.configuration;
            setLastTimestampConfigurationUpdate(Math.max(now, device.lastTimestampConfigurationUpdate));
        }
        boolean statusChanged = updateStatus(device);
        if (statusChanged) {
            setLastTimestampStatusUpdate(Math.max(now, device.lastTimestampStatusUpdate));
        }
        return informationChanged || configurationChanged || statusChanged;
    }

    // Devices with a status of their own take the other device's status here.
    protected boolean updateStatus(Device device) {
        return false;
    }
}
