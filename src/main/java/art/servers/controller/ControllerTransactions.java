/*
 * Controller subclass with no members of its own.
 */
package art.servers.controller;

public class ControllerTransactions extends Controller {

}
