// Stand-in for the maker's library, written for this project: one page of trolley events with the request that asked for it.
package art.library.model.devices.colors.controller.RTZ32.types.eventstrolley;

import java.util.List;

public class EventTrolleyResult {

    public long timestampfrom;
    public long timestampto;
    public int limit;
    public int offset;
    public int type;
    public long total;
    public List<EventTrolley> events;
}
