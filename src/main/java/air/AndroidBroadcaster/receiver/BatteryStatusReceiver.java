package air.AndroidBroadcaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

/**
 * The BatteryStatusReceiver listens for changes to the battery level
 * and is used to display the battery level of the device
 *
 *
 */
public class BatteryStatusReceiver extends BroadcastReceiver{
	
	/**
	 * Owned by the caller and rewritten on every battery broadcast.
	 */
	private TextView batteryTxt;

	/**
	 * Create a new BatteryStatusReceiver that gets a reference
	 * to a TextView in order to display the battery level
	 * @param batteryTxt
	 */
	public BatteryStatusReceiver(TextView batteryTxt){
		this.batteryTxt = batteryTxt;
	}

	/**
	 * Listen for android.intent.action.BATTERY_CHANGED and
	 * update the battery TextView
	 */
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		// The raw level is shown with a percent sign and is not divided by EXTRA_SCALE. A missing
		// extra shows 0%.
		int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		batteryTxt.setText(String.valueOf(batteryLevel) + "%");
	}
}
