/*
 * Lifecycle calls for an intercom, plus one call that sets it green.
 */
package air.AndroidBroadcaster.interfaces;

public interface IntercomInterface {

    void initializeIntercom ( ) ;

    void startIntercom ( ) ;

    void stopIntercom ( ) ;

    void destroyIntercom ( ) ;

    void setIntercomGreen ( ) ;

}
