/*
 * Controller bound to one device and named after its identifier at construction; getDevice returns
 * that device, which is never replaced.
 */
package art.servers.controller;

import art.library.model.devices.Device;

public class ControllerDevice extends Controller {

    private Device device = null;

    public ControllerDevice(Device device) {
        
        this.device = device;
        // A null device throws NullPointerException here.
        setName(device.getIdentifier());
        
    }

    public Device getDevice() {
        
        return device;
        
    }
    
}
