// Stand-in for the maker's library, written for this project: JVM memory figures in bytes.
package art.library.model.devices.application.status;

public class ApplicationStatusMemory {

    public long timestamp;
    public long heapMemoryUsage_init;
    public long heapMemoryUsage_max;
    public long heapMemoryUsage_used;
    public long heapMemoryUsage_committed;
    public long nonheapMemoryUsage_init;
    public long nonheapMemoryUsage_max;
    public long nonheapMemoryUsage_used;
    public long nonheapMemoryUsage_committed;
    public long usedMemory;
}
