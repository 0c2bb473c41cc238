package art.servers.controller;

import art.library.model.devices.user.User;
import art.library.model.devices.user.UserPermission;
import art.library.model.transactions.traces.Trace;
import art.library.utils.licence.Licence;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Controller with the user privileges.
 */
public class ControllerUserPermissions extends Controller {

	//Users permissions.
	private HashMap<String, UserPermission> permissions = new HashMap<String, UserPermission>();
	private Mutex mutexUserPermissions = new Mutex();

	private String name = null;

	/**
	 * Instantiates a new controller of user privileges.
	 */
	public ControllerUserPermissions() {
		super();

		//Controller.
		name = Shared.getMessage("Controller user permissions");
		this.setName(name);

		//Start.
		start();
	}

	/**
	 * Run.
	 */
	public void run() {

		//Trace.
		Shared.traceInformation(name, "Starting");

		//Loop
		long lastTimestamp = System.currentTimeMillis();
		while ((!this.isInterrupted()) && (!exit)) {

			//Server enabled.
			if (Shared.isServerEnabled()) {
				try {

					//Reload user permissions.
					lastTimestamp = System.currentTimeMillis();
					reload();

					//Wait until five minutes have passed since this reload started.
					long timesleep = (300000) - (System.currentTimeMillis() - lastTimestamp);
					if ((timesleep > 0) && (timesleep < 300000)) {
						sleep(timesleep);
					}

				} catch (InterruptedException e) {
					interrupt();
				} catch (Exception e) {
				}
			}

			//Standby.
			try {
				sleep(50L);
			} catch (InterruptedException e2) {
				interrupt();
			}
		}

		//Trace.
		Shared.println(Trace.getTraceInformation(Shared.getApplicationName(), name, Shared.getMessage("Finishing"), Shared.getMessage("Success")), true);
	}

	private void reload() {
		try {

			//Users.
			for (String username : getUsernames()) {
				try {
					//Search coincidences.
					User user = (User) Shared.model.getDeviceExternal(Licence.encrypt(username));

					//Set.
					setUserPermission(username, user.getDeviceConfiguration().permissions);

				} catch (Exception e2) {
					//Search coincidences; a user found under neither name keeps no permission.
					try {
						User user = (User) Shared.model.getDeviceExternal(username);

						//Set.
						setUserPermission(username, user.getDeviceConfiguration().permissions);
					} catch (Exception e3) {
						setUserPermission(username, null);
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Gets the user privilege of the specified profile.
	 *
	 * @param username the username
	 * @return the user privilege of the specified profile
	 */
	public UserPermission getUserPermission(String username) {

		//Look in HashMap.
		mutexUserPermissions.lockRead();
		UserPermission permission = permissions.get(username);
		mutexUserPermissions.releaseRead();

		//Return.
		try {
			//If not found, search in databases.
			if (permission == null) {

				//Search coincidences.
				try {

					//Search coincidences.
					User user = (User) Shared.model.getDeviceExternal(Licence.encrypt(username));

					//Set.
					permission = user.getDeviceConfiguration().permissions;
					setUserPermission(username, permission);

				} catch (Exception e) {
					//Search coincidences.
					User user = (User) Shared.model.getDeviceExternal(username);

					//Set.
					permission = user.getDeviceConfiguration().permissions;
					setUserPermission(username, permission);
				}

			}

			//Return.
			return permission;

		} catch (Exception e) {
			//Return.
			return null;
		}
	}

	/**
	 * Gets the user privilege of the specified profile.
	 *
	 * @param profile the profile
	 * @param username the username
	 * @return the user privilege of the specified profile
	 */
	public UserPermission getUserPermission(String profile, String username) {

		//Look in HashMap.
		mutexUserPermissions.lockRead();
		UserPermission permission = permissions.get(username);
		mutexUserPermissions.releaseRead();

		//Return.
		try {
			//If not found, search in databases.
			if (permission == null) {

				//Search coincidences.
				try {

					//Search coincidences.
					User user = (User) Shared.model.getDeviceExternal(Licence.encrypt(username));

					//Set.
					permission = user.getDeviceConfiguration().permissions;
					setUserPermission(username, permission);
				} catch (Exception e) {

					//Search coincidences.
					User user = (User) Shared.model.getDeviceExternal(username);

					//Set.
					permission = user.getDeviceConfiguration().permissions;
					setUserPermission(username, permission);
				}
			}

			//Return.
			if (permission != null) {
				return permission;
			}

		} catch (Exception e2) {
		}
		return this.getUserPermission(profile);
	}

	private List<String> getUsernames() {

		//Lock.
		mutexUserPermissions.lockRead();

		//Return.
		try {
			return new ArrayList<String>(permissions.keySet());

		} catch (Exception e) {
			return null;
		} finally {
			//Lock.
			mutexUserPermissions.releaseRead();
		}
	}

	private void setUserPermission(String username, UserPermission permission) {

		//Lock.
		mutexUserPermissions.lockWrite();

		//Save.
		try {
			permissions.put(username, permission);

		} catch (Exception e) {
		} finally {
			//Lock.
			mutexUserPermissions.releaseWrite();
		}
	}

}
