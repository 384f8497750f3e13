/*
 * Declares shadows for TabHost and TabSpec that implement no methods, so calls reach the real
 * framework code.
 */
package air.AndroidBroadcaster;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep the tabs in a list and show none of them;
 * with these two in a test's shadows the real TabHost builds its tab widget and switches the
 * contents.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
