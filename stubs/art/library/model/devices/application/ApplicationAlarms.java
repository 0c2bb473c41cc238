// Stand-in for the maker's library, written for this project: each alarm holds the time it became active, 0 when inactive.
package art.library.model.devices.application;

public class ApplicationAlarms {

    public long alarm_offline;
    public long alarm_threads_warning;
    public long alarm_threads_error;
    public long alarm_memory_warning;
    public long alarm_memory_error;
    public long alarm_processCpuLoad_warning;
    public long alarm_processCpuLoad_error;
    public long alarm_systemCpuLoad_warning;
    public long alarm_systemCpuLoad_error;
}
