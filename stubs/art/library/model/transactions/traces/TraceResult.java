// Stand-in for the maker's library, written for this project: a trace query with its filters, paging and the page found.
package art.library.model.transactions.traces;

import java.util.List;

public class TraceResult {

    public long timestampfrom;
    public long timestampto;
    public int type;
    public String username;
    public String application;
    public String service;
    public int limit;
    public int offset;
    public long total;
    public List<Trace> traces;
}
