/*
 * Thread base whose close() sets a volatile exit flag for subclass run loops to poll, and whose
 * pause() sleeps while ignoring any exception.
 */
package art.servers.controller;

public class Controller extends Thread {

    protected volatile boolean exit = false;
    
    public void close() {
        
        exit = true;
        
    }

    public void pause(long timemillis) {

        try {
            
            sleep(timemillis);
            
        } catch(Exception exception) {}
        
    }
    
}
