// Stand-in for the maker's library, written for this project: a trolley event, a row of the "eventstrolley" table.
package art.library.model.devices.colors.controller.RTZ32.types.eventstrolley;

public class EventTrolley {

    public long activation;
    public int type;
}
