// Stand-in for the maker's library, written for this project: an error that a remote caller is told of.
package art.library.interop.serialization;

public class SerializationException extends Exception {

    public SerializationException(String message) {
        super(message);
    }

    // No remote stack is ever attached here, so the caller falls back to the message.
    public String getStackMessage() {
        return "";
    }
}
