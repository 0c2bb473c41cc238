// Stand-in for the maker's library, written for this project: operating system figures.
package art.library.model.devices.application.status;

public class ApplicationStatusOperatingSystem {

    public long timestamp;
    public String name;
    public String version;
    public String arch;
    public int availableProcessors;
    public long committedVirtualMemorySize;
    public long freePhysicalMemorySize;
    public long totalPhysicalMemorySize;
    public long freeSwapSpaceSize;
    public long totalSwapSpaceSize;
    public double processCpuLoad;
    public long processCpuTime;
    public double systemCpuLoad;
    public double systemLoadAverage;
}
