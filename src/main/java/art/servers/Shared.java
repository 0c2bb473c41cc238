/*
 * Holds process-wide static state for a server: its configuration and model, the controller
 * factory and named controllers, the list of running controllers, and a user-permission map
 * guarded by a read/write mutex. Device controllers are found by a linear scan of lcontroller that
 * keeps only ControllerDevice entries and matches them by identifier or by class name plus number.
 * The print and trace helpers build Note or Trace objects, localise text through the configuration
 * and hand everything to controllerListenerDEBUG. exit closes every controller, then schedules
 * process termination. Most methods swallow exceptions, so failures show up as null, false, an
 * empty string, a ServerException or silence.
 */
package art.servers;

import art.library.model.devices.Device;
import art.library.model.devices.user.UserPermission;
import art.library.model.transactions.traces.Note;
import art.library.model.transactions.traces.Trace;
import art.library.utils.licence.Licence;
import art.library.utils.mail.MailMessage;
import art.library.utils.mail.SMTP;
import art.library.utils.mail.SMTPConfiguration;
import art.library.utils.resources.Resources;
import art.library.utils.synchro.Mutex;
import art.servers.configuration.Configuration;
import art.servers.controller.Controller;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerListenerDebug;
import art.servers.controller.ControllerListenerHttp;
import art.servers.controller.ControllerListenerHttps;
import art.servers.controller.ControllerNtpHttp;
import art.servers.controller.ControllerProcessInformation;
import art.servers.controller.ControllerStatus;
import art.servers.controller.ControllerTransactions;
import art.servers.controller.ControllerUserPermissions;
import art.servers.controller.FactoryController;
import art.servers.gui.ArticWindow;
import art.servers.types.HttpAuthentication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Shared {
	
	/**
	 * Set only through the setters below; applicationName is also stamped on every Trace as the
	 * application and, in getTrace, as the username.
	 */
	private static String applicationCode = null;
	private static String applicationName = null;
	
	public static boolean debug = false;
	public static boolean reloadDevices = false;
	public static boolean restoreDevices = false;
	
	public static Configuration configuration = null;
	public static Model model = null;
	public static FactoryController factory = null;
	public static ControllerStatus controllerStatus = null;
	public static ControllerDatabase controllerDatabase = null;
	public static ControllerListener controllerListener = null;
	public static ControllerTransactions controllerTransactions = null;
	public static ControllerListenerHttp controllerListenerHttp = null;
	public static ControllerListenerHttps controllerListenerHttps = null;
	public static ControllerUserPermissions controllerUserPermissions = null;
	public static ControllerProcessInformation controllerProcessInformation = null;
	public static ControllerNtpHttp controllerNtpHttp = null;
	
	/**
	 * Searched in list order by every lookup and by exit, so if two device controllers share an
	 * identifier, the first one added is the one returned.
	 */
	public static List<Controller> lcontroller = new ArrayList<Controller>();
	
	/**
	 * Keyed by user code; read and written only through getUserPermission and setUserPermission,
	 * under mutexUserPermissions.
	 */
	private static HashMap<String, UserPermission> usersPermissions = new HashMap<String, UserPermission>();
	
	public static ArticWindow window = null;
	public static ControllerListenerDebug controllerListenerDEBUG = null;
	
	/**
	 * getUserPermission takes the read side and setUserPermission the write side, each released in
	 * a finally block, so the lock is freed even on early return.
	 */
	private static Mutex mutexUserPermissions = new Mutex();

	public static int RESULT_OK = 0;
	public static int ERROR_WRONG_PASSWORD = 1;
	public static int ERROR_FIRST_ACCESS = 2;
	public static int ERROR_BLOCKED_USER = 3;
	public static int ERROR_BLOCKED_ADDRESS = 4;
	
	/*Settings*/
	public static void setApplicationCode(final String applicationCode) {
		Shared.applicationCode = applicationCode;
	}
	public static void setApplicationName(final String applicationName) {
		Shared.applicationName = applicationName;
	}
	
	public static String getApplicationName() {
		return Shared.applicationName;
	}
	public static String getApplicationCode() {
		return Shared.applicationCode;
	}
	/**
	 * Unlike getMessage, this reads the configuration directly and throws NullPointerException if
	 * configuration is still null.
	 */
	public static String getLanguage() {
		return configuration.general.language;
	}
	/**
	 * Any exception from the configuration, including a null configuration, is dropped, so the
	 * caller gets no signal that the language was not applied.
	 */
	public static void setLanguage(String language) {
		try {
			Shared.configuration.setLanguage(language);
		} catch(Exception exception) {
			
		}
	}
	/**
	 * Before a configuration exists the key comes back unchanged, e.g. getMessage("es", "Success")
	 * returns "Success".
	 */
	public static String getMessage(String language, String message) {
		if(Shared.configuration == null) {
			return message;
		}
		return Shared.configuration.getMessage(language, message);
	}
	/**
	 * Returns the stored permission, or null when the code is absent or the lookup fails.
	 */
	public static UserPermission getUserPermission(String code) {
		try {
			Shared.mutexUserPermissions.lockRead();
			return Shared.usersPermissions.get(code);
		} catch(Exception exception) {
			
		} finally {
			Shared.mutexUserPermissions.releaseRead();
		}
		return null;
	}
	/**
	 * A second call with the same code replaces the earlier permission.
	 */
	public static void setUserPermission(String code, UserPermission permission) {
		try {
			Shared.mutexUserPermissions.lockWrite();
			Shared.usersPermissions.put(code, permission);
		} catch(Exception exception) {
			
		} finally {
			Shared.mutexUserPermissions.releaseWrite();
		}
	}
	/**
	 * Uses the configuration's own default language; a null configuration raises
	 * NullPointerException, which is caught so the key itself is returned.
	 */
	public static String getMessage(String message) {
		try {
			return Shared.configuration.getMessage(message);
		} catch(Exception exception) {
			return message;
		}
	}
	
	/*Collections*/
	@SuppressWarnings("unchecked")
	public static <T> T getDeviceController(Device device) throws ServerException {
		// device.getIdentifier() runs outside any try, so a null device throws
		// NullPointerException rather than ServerException.
		return Shared.getDeviceController(device.getIdentifier());
	}
	@SuppressWarnings("unchecked")
	public static <T> T getDeviceController(String deviceIdentifier) throws ServerException {
		try {
			for(Controller controller : Shared.lcontroller) {
				if(controller instanceof ControllerDevice) {
					ControllerDevice controllerDevice = (ControllerDevice)controller;
					if(controllerDevice.getDevice().getIdentifier().equals(deviceIdentifier)) {
						return (T)controller;
					}
				}
			}
		} catch(Exception exception) {
			
		}
		throw new ServerException("Device controller does not exists");
	}
	@SuppressWarnings("unchecked")
	public static <T> T getDeviceController(String deviceClassname, int deviceNumber) throws ServerException {
		try {
			for(Controller controller : Shared.lcontroller) {
				if(controller instanceof ControllerDevice) {
					ControllerDevice controllerDevice = (ControllerDevice)controller;
					Device device = controllerDevice.getDevice();
					if(device.getClassName().equalsIgnoreCase(deviceClassname) && device.getDeviceInformation().number == deviceNumber) {
						return (T)controller;
					}
				}
			}
		} catch(Exception exception) {
			
		}
		throw new ServerException("Device controller does not exists");
	}
	@SuppressWarnings("unchecked")
	public static List<ControllerDevice> getDeviceControllers() throws ServerException {
		List<ControllerDevice> result = new ArrayList<ControllerDevice>();
		try {
			for(Controller controller : Shared.lcontroller) {
				if(controller instanceof ControllerDevice) {
					result.add((ControllerDevice)controller);
				}
			}
		} catch(Exception exception) {
			
		}
		return result;
	}
	public static boolean existsDeviceController(Device device) {
		return Shared.existsDeviceController(device.getIdentifier());
	}
	/**
	 * Same scan as getDeviceController(String), but it reports absence, or any failure during the
	 * scan, as false instead of throwing.
	 */
	public static boolean existsDeviceController(String deviceIdentifier) {
		try {
			for(Controller controller : Shared.lcontroller) {
				if(controller instanceof ControllerDevice) {
					ControllerDevice controllerDevice = (ControllerDevice)controller;
					if(controllerDevice.getDevice().getIdentifier().equals(deviceIdentifier)) {
						return true;
					}
				}
			}
		} catch(Exception exception) {
			return false;
		}
		return false;
	}
	
	/*Servers*/
	public static boolean mailNotificacion(Device device, MailMessage mailMessage) {
		boolean result = true;
		for(SMTPConfiguration smtpConfiguration : Shared.configuration.lsmtp) {
			try {
				smtpConfiguration.smtpPassword = Licence.decrypt(smtpConfiguration.smtpPassword);
			} catch(Exception exception) {
				
			}
			try {
				SMTP smtp = null;
				try {
					smtp = new SMTP(smtpConfiguration);
					smtp.send(mailMessage);
				} catch(Exception exception) {
					result = false;
				}
			} catch(Exception exception) {
				
			}
		}
		return result;
	}
	
	/*Print*/
	public static boolean isServerEnabled() {
		return true;
	}
	public static String version() {
		String message = "";
		try {
			String data = new String(Resources.getResourceData("version.properties"));
			// Drop blank lines and the trailing line break
			data = data.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "");
			// Splitting on an optional \r handles both Windows and Unix line endings.
			String lines[] = data.split("\\r?\\n");
			message += lines[2].replace("major=", "") + "." + lines[3].replace("minor=", "") + "." + lines[4].replace("revision=", "") + " " + lines[5].replace("=", " ") + ", " +  lines[1].replace("date=", "");
		} catch(Exception exception) {
			
		}
		return message;
	}
	/**
	 * Same parsing as version but from any named resource, prefixed with "Version: " and printed
	 * through println; on failure nothing is printed.
	 */
	public static void printVersion(String applicationName, String resourceName) {
		try {
			String data = new String(Resources.getResourceData(resourceName));
			data = data.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "");
			String lines[] = data.split("\\r?\\n");
			println(applicationName, "Version: " + lines[2].replace("major=", "") + "." + lines[3].replace("minor=", "") + "." + lines[4].replace("revision=", "") + " " + lines[5].replace("=", " ") + ", " +  lines[1].replace("date=", ""));
		} catch(Exception exception) {
			;
		}
	}
	/**
	 * Both username and application are the application name, and source and destination are the
	 * local host name; if the host lookup fails, those two fields keep the Trace defaults.
	 */
	public static Trace getTrace() {
		Trace trace = new Trace();
		trace.timestamp = System.currentTimeMillis();
		trace.username = Shared.getApplicationName();
		trace.application = Shared.getApplicationName();
		try {
			trace.sourceComputer = InetAddress.getLocalHost().getHostName();
			trace.destinationComputer = trace.sourceComputer;
		} catch(Exception exception) {
			
		}
		return trace;
	}
	/**
	 * Controllers are closed in list order, and a failing close does not stop the rest. The method
	 * returns at once; the Timer thread is not a daemon, so the JVM stays alive until System.exit
	 * runs 5000 ms later.
	 */
	public static void exit() {
		for(Controller controller : Shared.lcontroller) {
			try {
				controller.close();
			} catch(Exception exception) {
				
			}
		}
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				System.exit(0);
			}
		}, 5000);
	}
	/**
	 * parseBoolean is true only for "true" in any case, so an unset property (null) gives false.
	 */
	public static boolean getPropertyValueBoolean(String name) {
		try {
			return Boolean.parseBoolean(System.getProperty(name));
		} catch(Exception exception) {
			return false;
		}
	}
	/**
	 * Returns null for an unset property and also when the lookup throws, for example a
	 * SecurityException.
	 */
	public static String getPropertyValueString(String name) {
		try {
			return System.getProperty(name);
		} catch(Exception exception) {
			return null;
		}
	}
	
	/*********/
	/* PRINT */
	/*********/
	public static void println(Trace trace, boolean save) {
		try {
			Shared.controllerListenerDEBUG.println(trace, save);
		} catch(Exception exception) {
			
		}
	}
	/**
	 * Messages are formatted as "path | text" and sent with save=false; the note level is 1 here,
	 * 2 in printwarning, 3 in the error and exception variants, and 4 in printcorrect.
	 */
	public static void println(String applicationPath, String string) {
		try {
			Shared.controllerListenerDEBUG.println(new Note(1, applicationPath + " | " + string), false);
		} catch(Exception exception) {
			
		}
	}
	public static void println(String applicationPath, Exception exception) {
		try {
			Shared.controllerListenerDEBUG.println(new Note(3, applicationPath + " | " + exception.toString()), false);
		} catch(Exception exception2) {
			
		}
	}
	public static void printerr(String applicationPath, String string) {
		try {
			Shared.controllerListenerDEBUG.println(new Note(3, applicationPath + " | " + string), false);
		} catch(Exception exception) {
			
		}
	}
	/**
	 * The whole stack trace, with its line breaks, becomes the text of a single level-3 note.
	 */
	public static void printstack(String applicationPath, Exception exception) {
		try {
			StringWriter sw = new StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
			Shared.controllerListenerDEBUG.println(new Note(3, applicationPath + " | " + sw.toString()), false);
		} catch(Exception exception2) {
			
		}
	}
	public static void printcorrect(String applicationPath, String string) {
		try {
			Shared.controllerListenerDEBUG.println(new Note(4, applicationPath + " | " + string), false);
		} catch(Exception exception) {
			
		}
	}
	public static void printwarning(String applicationPath, String string) {
		try {
			Shared.controllerListenerDEBUG.println(new Note(2, applicationPath + " | " + string), false);
		} catch(Exception exception) {
			
		}
	}
	
	/**********/
	/* TRACES */
	/**********/	
	//--------------------------------------
	// traceInformation
	//--------------------------------------
	public static Trace traceInformation(String applicationPath, String description) {
		// Description and the "Success" result are localised in the configuration's default
		// language, and the trace is printed with save=true.
		Trace trace = Trace.getTraceInformation(getApplicationName(), applicationPath, getMessage(description), getMessage("Success"));
		println(trace, true);
		return trace;
	}	
	public static Trace traceInformation(String applicationPath, String description, String resource) {
		Trace trace = Trace.getTraceInformation(getApplicationName(), applicationPath, getMessage(description), getMessage("Success"));
		trace.resource = resource;
		println(trace, true);
		return trace;
	}
	/**
	 * A non-null authentication overrides username and sourceComputer with the caller's name and
	 * address; null keeps the application name and the Trace defaults.
	 */
	public static Trace traceInformation(String applicationPath, String description, HttpAuthentication authentication, String language) {
		Trace trace = Trace.getTraceInformation(getApplicationName(), applicationPath, getMessage(language, description), getMessage(language, "Success"));
		if(authentication != null) {
			trace.username = authentication.username;
			trace.sourceComputer = authentication.address;
		}
		println(trace, true);
		return trace;
	}	
	public static Trace traceInformation(String applicationPath, String description, String resource, HttpAuthentication authentication, String language) {
		Trace trace = Trace.getTraceInformation(getApplicationName(), applicationPath, getMessage(language, description), getMessage(language, "Success"));
		if(authentication != null) {
			trace.username = authentication.username;
			trace.sourceComputer = authentication.address;
		}
		trace.resource = resource;
		println(trace, true);
		return trace;
	}
	
	//--------------------------------------
	//traceError
	//--------------------------------------
	public static Trace traceError(String applicationPath, String description, Exception exception, HttpAuthentication authentication, String language) {
		// Error traces carry the exception object itself, and only the description is localised,
		// in the requested language.
		Trace trace = Trace.getTraceError(getApplicationName(), applicationPath, getMessage(language, description), exception);
		if(authentication != null) {
			trace.username = authentication.username;
			trace.sourceComputer = authentication.address;
		}
		println(trace, true);
		return trace;
	}
	public static Trace traceError(String applicationPath, String description, String resource, Exception exception, HttpAuthentication authentication, String language) {
		Trace trace = Trace.getTraceError(getApplicationName(), applicationPath, getMessage(language, description), exception);
		if(authentication != null) {
			trace.username = authentication.username;
			trace.sourceComputer = authentication.address;
		}
		trace.resource = resource;
		println(trace, true);
		return trace;
	}
	public static Trace traceError(String applicationPath, String description, Exception exception) {
		Trace trace = Trace.getTraceError(getApplicationName(), applicationPath, getMessage(description), exception);
		println(trace, true);
		return trace;
	}
	public static Trace traceError(String applicationPath, String description, String resource, Exception exception) {
		Trace trace = Trace.getTraceError(getApplicationName(), applicationPath, getMessage(description), exception);
		trace.resource = resource;
		println(trace, true);
		return trace;
	}
	/**
	 * Takes the error text as a plain string for callers that have no Exception object.
	 */
	public static Trace traceError(String applicationPath, String description, String resource, String exception) {
		Trace trace = Trace.getTraceError(getApplicationName(), applicationPath, getMessage(description), exception);
		trace.resource = resource;
		println(trace, true);
		return trace;
	}
	
	//--------------------------------------
	//traceWarning
	//--------------------------------------
	public static Trace traceWarning(String applicationPath, String description, String resource) {
		// Unlike the information and error variants, the resource here is also passed through
		// getMessage, so a resource key is replaced by its localised text.
		Trace trace = Trace.getTraceWarning(getApplicationName(), applicationPath, getMessage(description), getMessage("Success"));
		trace.resource = getMessage(resource);
		println(trace, true);
		return trace;
	}
	public static Trace traceWarning(String applicationPath, String description, String resource, String exception) {
		// The result text comes from the localised exception string instead of "Success".
		Trace trace = Trace.getTraceWarning(getApplicationName(), applicationPath, getMessage(description), getMessage(exception));
		trace.resource = getMessage(resource);
		println(trace, true);
		return trace;
	}
	
}
