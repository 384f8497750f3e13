package air.AndroidBroadcaster.receiver;

import air.AndroidBroadcaster.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The NetworkChangeReceiver listens for changes in network connectivity and is
 * responsible for displaying the network condition
 * 
 * 
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	/* private fields */
	private TextView providerName;
	private ImageView imageView;
	/**
	 * Compared with the current connectivity status in onReceive. It starts as not connected.
	 */
	private int connectedNetwork = NetworkUtil.TYPE_NOT_CONNECTED;

	/**
	 * Create a new NetworkChangeReceiver by passing a reference to a TextView
	 * and a ImageView in order to display the network type (EDGE,3G,4G, etc)
	 * and the signal strength retrieved by the PhoneStateListener aswell as
	 * displaying the signal icon
	 * 
	 * @param providerName
	 * @param imageView
	 */
	public NetworkChangeReceiver(TextView providerName, ImageView imageView) {
		this.providerName = providerName;
		this.imageView = imageView;
	}

	/**
	 * Listen for changes of network connectivity
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// When receiving a change check if we are currently disconnected and
		// stop listening for signal strength changes if we are disconnected
		if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED) {

			Log.d("intercom network action", "Stopped by network change");
			providerName.setText("no connection");
			// LISTEN_NONE detaches phoneStateListener, so signal callbacks stop changing the icon
			// while offline.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		} else {

			// otherwise update the display if the network type changed
			if (NetworkUtil.getConnectivityStatus(context) != connectedNetwork) {

				// depending on the network, we get a different signal strength
				// to work with
				if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_WIFI) {

					providerName.setText("Wifi");
					// The cellular listener is detached on Wifi so its callbacks cannot replace
					// the Wifi icon.
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

					// getWifiSignalLevel returns 0 to 3, and each level has its own drawable.
					switch (getWifiSignalLevel(context)) {
					case 0:
						imageView.setImageResource(R.drawable.wifi);
						break;
					case 1:
						imageView.setImageResource(R.drawable.wifi_1);
						break;
					case 2:
						imageView.setImageResource(R.drawable.wifi_2);
						break;
					case 3:
						imageView.setImageResource(R.drawable.wifi_3);
						break;
					}

				} else {

					// network type codes from getNetworkType()
					switch (telephonyManager.getNetworkType()) {
					case TelephonyManager.NETWORK_TYPE_EDGE:
						providerName.setText("EDGE");
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						providerName.setText("HSDPA");
						break;
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						providerName.setText("HSUPA");
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						providerName.setText("HSPA");
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						providerName.setText("GPRS");
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						providerName.setText("CDMA");
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						providerName.setText("LTE");
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						providerName.setText("EVDO_A");
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						providerName.setText("EVDO_0");
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						providerName.setText("UMTS");
						break;
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						providerName.setText("UNKNOWN");
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						providerName.setText("EHRPD");
						break;
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						providerName.setText("HSPAP");
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						providerName.setText("EVDO_B");
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						providerName.setText("IDEN");
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						providerName.setText("1xRTT");
						break;
					default:
						providerName.setText("UNKNOWN");
					}

					// Listening again with the same listener replaces its event mask. Signal
					// strength events drive the icon through onSignalStrengthsChanged.
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
							| PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
							| PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR | PhoneStateListener.LISTEN_SERVICE_STATE);

				}

			}

		}
	}

	/**
	 * Get wifi signal strength
	 * 
	 * @param context
	 * @return
	 */
	public int getWifiSignalLevel(Context context) {
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// With 4 levels, calculateSignalLevel returns 0 to 3, matching the four cases in
		// onReceive.
		return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
	}

	/**
	 * Listen for change of signal strength and update the displayed
	 * ImageView accordingly
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {

		// Maps GSM or CDMA/EVDO readings onto one strength scale and picks one of the four signal
		// icons.
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			int strength = 0;
			if (signalStrength.isGsm()) {
				strength = signalStrength.getGsmSignalStrength();
			} else {
				int evdoDbm = signalStrength.getEvdoDbm();
				int cdmaDbm = signalStrength.getCdmaDbm();
				int dbm = -1;
				// The EVDO reading is preferred over CDMA, and a non-negative reading counts as
				// absent.
				if (evdoDbm < 0) {
					dbm = evdoDbm;
				} else if (cdmaDbm < 0) {
					dbm = cdmaDbm;
				}
				if (dbm < 0) {
					// Converts dBm to the GSM-style scale, e.g. -95 dBm gives (-95 + 113) / 2 = 9,
					// which shows wifi_2.
					strength = Math.round((dbm + 113.0F) / 2.0F);
				}
			}
			// Bands are 0-4, 5-7, 8-11 and 12 or more.
			if (strength >= 0 && strength < 5) {
				imageView.setImageResource(R.drawable.wifi);
			} else if (strength >= 5 && strength < 8) {
				imageView.setImageResource(R.drawable.wifi_1);
			} else if (strength >= 8 && strength < 12) {
				imageView.setImageResource(R.drawable.wifi_2);
			} else if (strength >= 12) {
				imageView.setImageResource(R.drawable.wifi_3);
			}
			super.onSignalStrengthsChanged(signalStrength);
		}

	};

}
