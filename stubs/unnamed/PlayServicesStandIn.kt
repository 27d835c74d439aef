// Stand-in for Google Play services, the app on the phone that the fused and settings clients talk
// to: it answers each call by its operation's code from the platform LocationManager.
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

internal class PlayServicesStandIn(private val context: Context) : FusedClient, SettingsApiClient {
  private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  override fun runApiCall (kind: Int, call: ApiCall): ApiTask {
    val task = ApiTask()
    val operation = call.operation
    // Every call is answered from the GPS provider alone and kind is ignored, whereas Play
    // services fuses sources by priority; an unlisted code leaves the task unsettled.
    when (operation.code) {
      5 -> {
        val signal = CancellationSignal()
        locationManager.getCurrentLocation(GPS_PROVIDER, signal, context.mainExecutor) { task.complete(it) }
        val durationMillis = (operation as CurrentLocationOperation).params.durationMillis
        Handler(Looper.getMainLooper()).postDelayed({ signal.cancel(); task.complete(null) }, durationMillis)
      }
      RemoteOperations.LAST_LOCATION.code -> task.complete(locationManager.getLastKnownLocation(GPS_PROVIDER))
      10 -> if (locationManager.isLocationEnabled) {
        task.complete(SettingsOk)
      } else {
        val intent = PendingIntent.getActivity(context, 0, Intent(ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        task.fail(ResolvableError(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", intent)))
      }
      6 -> {
        locationManager.requestLocationUpdates(GPS_PROVIDER, 1000L, 0f, operation.argument as LocationListener, Looper.getMainLooper())
        task.complete(null)
      }
      7 -> {
        locationManager.removeUpdates(operation.argument as LocationListener)
        task.complete(null)
      }
    }
    return task
  }
}
