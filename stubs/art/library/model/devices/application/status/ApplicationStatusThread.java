// Stand-in for the maker's library, written for this project: JVM thread figures.
package art.library.model.devices.application.status;

public class ApplicationStatusThread {

    public long timestamp;
    public long totalStartedThreadCount;
    public int threadCount;
    public int peakThreadCount;
    public int daemonThreadCount;
}
