package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceSymbol;
import art.library.model.devices.application.Application;
import art.library.model.transactions.traces.TraceResult;
import art.servers.Shared;

/**
 * The methods a remote client calls through the listener, by name. A failure reaches the client as
 * the listener's error reply.
 */
public class ListenerImplementation {

	/**
	 * The running application when it changed after the "timestamp" parameter.
	 */
	public Application[] getApplication(InteropParameters parameters) throws Exception {
		return Shared.model.getApplication(getTimestamp(parameters));
	}

	/**
	 * Devices changed after the "timestamp" parameter, only the one of the "identifier" parameter when given.
	 */
	public Device[] getDevices(InteropParameters parameters) throws Exception {
		return Shared.model.getDevices((String)parameters.getParameterValue("identifier"), getTimestamp(parameters));
	}

	/**
	 * The symbols when they were loaded after the "timestamp" parameter.
	 */
	public DeviceSymbol[] getSymbols(InteropParameters parameters) throws Exception {
		return Shared.model.getSymbols(getTimestamp(parameters));
	}

	/**
	 * The traces the request asks for.
	 */
	public TraceResult getTraces(TraceResult traceresult) throws Exception {
		return Shared.model.getTraces(traceresult);
	}

	private static long getTimestamp(InteropParameters parameters) {
		return Long.parseLong(String.valueOf(parameters.getParameterValue("timestamp")));
	}
}
