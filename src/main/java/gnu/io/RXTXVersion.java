package gnu.io;

public class RXTXVersion
{
   private static String Version="RXTX-2.2pre2";
	/**
	 * Fixed in the Java class, independent of the loaded native library's nativeGetVersion.
	 */
	public static String getVersion()
	{
		return Version;
	}
	/**
	 * Returns the version string reported by the native library.
	 */
	public static native String nativeGetVersion();
}
