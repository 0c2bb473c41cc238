// Stand-in for the maker's library, written for this project: one trace of what a service did. Types: 1 information, 2 warning, 3 error, 4 correct.
package art.library.model.transactions.traces;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Trace {

    public long timestamp;
    public int type;
    public String sourceComputer;
    public String destinationComputer;
    public String username;
    public String application;
    public String service;
    public String action;
    public String resource;
    public String result;
    public String stack;

    private static Trace getTrace(int type, String application, String service, String action, String result) {
        Trace trace = new Trace();
        trace.timestamp = System.currentTimeMillis();
        trace.type = type;
        trace.application = application;
        trace.service = service;
        trace.action = action;
        trace.result = result;
        return trace;
    }

    public static Trace getTraceInformation(String application, String service, String action, String result) {
        return getTrace(1, application, service, action, result);
    }

    public static Trace getTraceWarning(String application, String service, String action, String result) {
        return getTrace(2, application, service, action, result);
    }

    public static Trace getTraceError(String application, String service, String action, String error) {
        return getTrace(3, application, service, action, error);
    }

    public static Trace getTraceError(String application, String service, String action, Exception exception) {
        Trace trace = getTrace(3, application, service, action, exception.toString());
        StringWriter stack = new StringWriter();
        exception.printStackTrace(new PrintWriter(stack));
        trace.stack = stack.toString();
        return trace;
    }
}
