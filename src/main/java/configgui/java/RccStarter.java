/*
 * Forwards the command-line arguments unchanged to Rcc.main, which launches the application.
 */
package configgui.java;

public class RccStarter {
	public static void main(String[] args) {
		Rcc.main(args);
	}
}
