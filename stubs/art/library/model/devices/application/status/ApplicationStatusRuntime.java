// Stand-in for the maker's library, written for this project: JVM runtime figures.
package art.library.model.devices.application.status;

public class ApplicationStatusRuntime {

    public long timestamp;
    public long startTime;
    public long upTime;
    public String userTimeZone;
    public String javaVmSpecificationVersion;
    public String javaRuntimeVersion;
    public String javaClassVersion;
    public String userCountry;
    public String userLanguage;
}
