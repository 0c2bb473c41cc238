/*
 * Controller subclass that adds no members to Controller.
 */
package art.servers.controller;

public class ControllerListenerHttps extends Controller {

}
