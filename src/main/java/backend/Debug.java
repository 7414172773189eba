/*
 * Prints debug messages to standard output only when debug_enabled is true.
 */
package backend;

public class Debug {

	private static boolean debug_enabled = false;
	
	public static void println(String s) {
		if (debug_enabled) {
			System.out.println(s);
		}
	}
	
}
