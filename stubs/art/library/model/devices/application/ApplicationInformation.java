// Stand-in for the maker's library, written for this project: an application's heartbeat and alarm thresholds.
package art.library.model.devices.application;

import art.library.model.devices.DeviceInformation;

public class ApplicationInformation extends DeviceInformation {

    public long hearbeat = 5000;
    public int threshold_threads_warning;
    public int threshold_threads_error;
    public float threshold_memory_warning;
    public float threshold_memory_error;
    public double threshold_processCpuLoad_warning;
    public double threshold_processCpuLoad_error;
    public double threshold_systemCpuLoad_warning;
    public double threshold_systemCpuLoad_error;
}
