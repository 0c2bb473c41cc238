// Stand-in for the maker's library, written for this project: a console note, never stored. Types as in Trace.
package art.library.model.transactions.traces;

public class Note {

    public long timestamp = System.currentTimeMillis();
    public int type;
    public String service;
    public String message;

    public Note(int type, String message) {
        this.type = type;
        this.message = message;
    }
}
