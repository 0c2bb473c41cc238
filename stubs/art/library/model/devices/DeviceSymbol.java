// Stand-in for the maker's library, written for this project: the SVG of a device symbol at one zoom level.
package art.library.model.devices;

public class DeviceSymbol {

    public String type;
    public String name;
    public float zoom;
    public byte[] dataSVG;
}
