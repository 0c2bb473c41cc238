// Stand-in for the maker's library, written for this project: the application's latest traces.
package art.library.model.devices.application;

import art.library.model.devices.DeviceRealtime;
import art.library.model.transactions.traces.Trace;

import java.util.ArrayList;
import java.util.List;

public class ApplicationRealtime extends DeviceRealtime {

    private static final int MAXIMUM_TRACES = 100;

    public List<Trace> traces = new ArrayList<>();

    public synchronized void addTrace(Trace trace) {
        traces.add(trace);
        if (traces.size() > MAXIMUM_TRACES) {
            traces.remove(0);
        }
    }
}
