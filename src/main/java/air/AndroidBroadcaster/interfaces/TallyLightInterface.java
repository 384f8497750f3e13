/*
 * Lifecycle calls for a tally light: initialize, start, stop and destroy.
 */
package air.AndroidBroadcaster.interfaces;

public interface TallyLightInterface {

	public void initializeTallyLight ( ) ;
	
	public void startTallyLight ( ) ;
	
	public void stopTallyLight ( ) ;
	
	public void destroyTallyLight ( ) ;
}
