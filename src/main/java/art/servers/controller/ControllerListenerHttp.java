/*
 * Controller subclass adding no members, so it behaves exactly as Controller.
 */
package art.servers.controller;

public class ControllerListenerHttp extends Controller {

}
