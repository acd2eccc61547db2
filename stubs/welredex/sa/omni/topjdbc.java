/*
 * Stand-in for the remote-access class that the worker runs for request 2005. The real class
 * serves remote data access and is not rebuilt: this one prints the two values it got.
 */
package welredex.sa.omni;

public class topjdbc {
	public topjdbc() {
	}

	public static void OmniRequest( int port , int timeout ) {
	    System.out.println( "OmniRequest port " + port + " timeout " + timeout );
	}
}
