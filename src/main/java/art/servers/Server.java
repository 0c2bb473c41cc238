/*
 * Starts one server process from a single command-line argument, which serves as both the
 * application code and name and picks the <argument>.json configuration file. main fills the
 * static fields of Shared in a fixed order: the configuration first, then the controllers, each
 * added to Shared.lcontroller, then the model, the factory and, when a display exists, the window.
 * The steps after deserialization read Shared.configuration, so it must be assigned before any
 * controller or the model is built. The debug listener start, the database controller and the NTP
 * over HTTP controller each depend on whether their configuration section is non-null.
 */
package art.servers;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationInformation;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerListenerDebug;
import art.servers.controller.ControllerNtpHttp;
import art.servers.controller.ControllerProcessInformation;
import art.servers.controller.ControllerStatus;
import art.servers.controller.ControllerUserPermissions;
import art.servers.controller.FactoryController;
import art.servers.gui.ArticWindow;

import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * Starts the server of the application named by the first argument, configured by <name>.json in
 * the working directory.
 */
public class Server {

	public static void main(String[] args) throws Exception {
		// With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything is set
		// up.
		Shared.setApplicationCode(args[0]);
		Shared.setApplicationName(args[0]);
		Shared.reloadDevices = Shared.getPropertyValueBoolean("reloadDevices");
		Shared.restoreDevices = Shared.getPropertyValueBoolean("restoreDevices");
		Shared.configuration = (Configuration)Serialization.deserialize(Configuration.class, new File(args[0] + ".json"));
		Shared.configuration.sortMessages();

		// The debug listener object is created even without a debug section, so
		// Shared.controllerListenerDEBUG is set either way; it is only started when the section
		// exists.
		Shared.controllerListenerDEBUG = new ControllerListenerDebug(Shared.configuration.debug);
		if (Shared.configuration.debug != null) {
			Shared.controllerListenerDEBUG.start();
		}
		Shared.printVersion(args[0], "version.properties");

		if (Shared.configuration.database != null) {
			Shared.controllerDatabase = new ControllerDatabase(Shared.configuration);
			Shared.lcontroller.add(Shared.controllerDatabase);
		}

		Application application = new Application(Shared.configuration.application.identifier);
		application.information = Shared.configuration.application;
		Shared.controllerStatus = new ControllerStatus(application);
		Shared.lcontroller.add(Shared.controllerStatus);

		// The empty braces create an anonymous subclass of Model, built after the database and
		// status controllers are registered.
		Shared.model = new Model(Shared.configuration, "devices", Application.class.getName(), ApplicationInformation.class.getName()) {};
		Shared.controllerStatus.start();

		Shared.controllerProcessInformation = new ControllerProcessInformation();
		Shared.lcontroller.add(Shared.controllerProcessInformation);
		Shared.controllerUserPermissions = new ControllerUserPermissions();
		Shared.lcontroller.add(Shared.controllerUserPermissions);
		Shared.controllerListener = new ControllerListener(Shared.configuration.listener);
		Shared.lcontroller.add(Shared.controllerListener);
		if (Shared.configuration.controllerNTPHTTP != null) {
			Shared.controllerNtpHttp = new ControllerNtpHttp(Shared.configuration.controllerNTPHTTP);
			Shared.lcontroller.add(Shared.controllerNtpHttp);
		}

		Shared.factory = new FactoryController();
		Shared.factory.start();

		// On a headless JVM no window is built and main returns right after starting the factory.
		if (!GraphicsEnvironment.isHeadless()) {
			Shared.window = new ArticWindow();
			Shared.window.startGUI();
		}
	}
}
