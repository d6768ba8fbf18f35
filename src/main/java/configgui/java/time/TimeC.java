package configgui.java.time;

/**
 * This class is used to invoke the native function gettingCTime() which gets the time in C language and returns it.
 */
public class TimeC {

	/**
	 * This loads the C library which contains the native function.
	 */
	static {
		
		System.loadLibrary( "BA_getTime" );
		
	}

	/**
	 * Invokes the native C function via the Java Native Interface (JNI).
	 * Gets the time from the system that the Command and Control 
	 * GUI is running on.
	 * 
	 * @return a long array, containing seconds and nanoseconds.
	 */
	public native long[] gettingCTime();
	
}
