/*
 * Two calls that set up and tear down a streaming library.
 */
package air.AndroidBroadcaster.interfaces;

public interface StreamingInterface {

	public void initializeStreamingLibrary ( ) ;
	
	public void destroyStreamingLibrary ( ) ;

}
