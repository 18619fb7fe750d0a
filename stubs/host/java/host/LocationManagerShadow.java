/*
 * Host stand-in (Robolectric): Robolectric refuses GpsStatus calls on every SDK above 30, while a
 * device still serves them to apps that target 30 or lower, as this one does. Here, as on such a
 * device, a GpsStatus.Listener hears the GNSS events (ShadowLocationManager.simulateGnssStatus and
 * the like) and getGpsStatus answers the last satellite status.
 */
package host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(LocationManager.class)
public class LocationManagerShadow extends ShadowLocationManager {
	private GnssStatus lastStatus;
	private int timeToFirstFix;

	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		registerGnssStatusCallback(new GnssStatus.Callback() {
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			public void onFirstFix(int ttffMillis) {
				timeToFirstFix = ttffMillis;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			public void onSatelliteStatusChanged(GnssStatus status) {
				lastStatus = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		}, new Handler(Looper.getMainLooper()));
		return true;
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		if (lastStatus == null)
			return ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
		return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
				ClassParameter.from(GnssStatus.class, lastStatus),
				ClassParameter.from(int.class, timeToFirstFix));
	}
}
