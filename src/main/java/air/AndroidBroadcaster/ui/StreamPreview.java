/*
 * Only the two-argument constructor exists, which is the one the layout inflater calls for a view
 * declared in XML.
 */
package air.AndroidBroadcaster.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The camera preview; its holder goes to the streaming library.
 */
public class StreamPreview extends SurfaceView {

	public StreamPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
