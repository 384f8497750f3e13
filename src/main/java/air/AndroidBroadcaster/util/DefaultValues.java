/*
 * Public mutable static defaults for capture size, frame rate and bitrate.
 */
package air.AndroidBroadcaster.util;

public class DefaultValues {

	public static Integer width = 1280;
	public static Integer height = 720;
	public static Integer fps = 25;
	public static Integer bitrate = 2000000;

}
