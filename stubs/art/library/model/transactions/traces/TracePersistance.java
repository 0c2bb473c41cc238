// Stand-in for the maker's library, written for this project: a trace as a row of the historical "traces" table.
package art.library.model.transactions.traces;

import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("traces")
public class TracePersistance {

    public long timestamp;
    public int type;
    public String username;
    public String application;
    public String service;
    public Trace trace;

    public TracePersistance() {
    }

    public TracePersistance(Trace trace) {
        this.timestamp = trace.timestamp;
        this.type = trace.type;
        this.username = trace.username;
        this.application = trace.application;
        this.service = trace.service;
        this.trace = trace;
    }
}
