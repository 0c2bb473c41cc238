// Stand-in for the maker's library, written for this project: the Windows process list, read here from the JVM's ProcessHandle list.
package art.library.utils.windows;

import java.time.Duration;
import java.util.Hashtable;

public class System32 {

    // The JVM gives only the total CPU time, which is counted as user time.
    public static Hashtable<Integer, SystemProcess> listProcessesHashtable() {
        Hashtable<Integer, SystemProcess> result = new Hashtable<>();
        ProcessHandle.allProcesses().forEach(handle -> {
            SystemProcess process = new SystemProcess();
            process.pid = handle.pid();
            process.lpUserTime = handle.info().totalCpuDuration().map(Duration::toMillis).orElse(0L);
            result.put((int) handle.pid(), process);
        });
        return result;
    }
}
