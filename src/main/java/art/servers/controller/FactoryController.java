/*
 * Keeps the set of device controllers in step with the devices in the shared model, checking every
 * 5 seconds on a thread that never ends. Devices without a controller get a new ControllerDevice
 * added to the shared controller list, with the device's information timestamp recorded.
 * Controllers whose device has gone, or whose device's information timestamp has changed, are
 * closed and removed, so a changed device is given a fresh controller on a later pass.
 */
package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

import java.util.HashMap;

public class FactoryController extends Thread {

	/**
	 * Information-update timestamp of each device at the moment its controller was created, used
	 * to detect later changes.
	 */
	public HashMap<ControllerDevice, Long> timestamps = new HashMap<ControllerDevice, Long>();

	//Constructor.
	public FactoryController() {
		super();
		setName("Factory controller");
	}

	//Run.
	public void run() {
		while(true) {

			//Create.
			try {
				for (Device device : Shared.model.getDevices()) {
					if (!Shared.existsDeviceController(device)) {
						ControllerDevice controller = addController(device);
						// The stored timestamp is compared on later passes to decide when the
						// controller must be rebuilt.
						timestamps.put(controller, device.getLastTimestampInformationUpdate());
					}
				}
			} catch (Exception e) {
			}

			//Destroy.
			try {
				for (Controller controller : Shared.lcontroller) {
					if (controller instanceof ControllerDevice) {
						Device device = ((ControllerDevice)controller).getDevice();

						// A device that no longer exists, or whose information timestamp differs
						// from the stored one, loses its controller.
						if (!Shared.model.existsDevice(device.getIdentifier())) {
							removeController((ControllerDevice)controller);
						} else
						if (timestamps.get(controller).longValue() != device.getLastTimestampInformationUpdate()) {
							removeController((ControllerDevice)controller);
						}
					}
				}
			} catch (Exception e) {
			}

			try {
				sleep(5000);
			} catch (Exception e) {
			}
		}
	}

	//Create controller.
	public ControllerDevice addController(Device device) {
		ControllerDevice controller = new ControllerDevice(device);
		Shared.lcontroller.add(controller);
		return controller;
	}

	//Destroy controller.
	public void removeController(ControllerDevice controller) {
		// Removes the timestamp, closes the controller, drops it from the shared list and, when a
		// window exists, removes the tab named after the device.
		try {
			timestamps.remove(controller);
			controller.close();
			Shared.lcontroller.remove(controller);
			if (Shared.window != null) {
				Device device = controller.getDevice();
				Shared.window.getArticPanel().removeTab(Shared.getMessage(device.information.name));
			}
		} catch (Exception e) {
		}
	}

}
