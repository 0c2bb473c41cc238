// Stand-in for the maker's library, written for this project: an application's memory, thread, runtime and system figures.
package art.library.model.devices.application;

import art.library.model.devices.application.status.ApplicationStatusMemory;
import art.library.model.devices.application.status.ApplicationStatusOperatingSystem;
import art.library.model.devices.application.status.ApplicationStatusRuntime;
import art.library.model.devices.application.status.ApplicationStatusThread;

public class ApplicationStatus {

    public long started;
    public ApplicationStatusMemory memory;
    public ApplicationStatusThread thread;
    public ApplicationStatusRuntime runtime;
    public ApplicationStatusOperatingSystem system;
}
