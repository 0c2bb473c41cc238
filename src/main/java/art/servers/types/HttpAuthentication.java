/*
 * Holds a username and an address, both null until assigned.
 */
package art.servers.types;

public class HttpAuthentication {

	public String username = null;
	public String address = null;
}
