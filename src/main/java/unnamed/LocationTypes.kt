/*
 * Turns platform and fused location sources into Position values for the LocationProvider
 * contract, whose calls report either LocationSuccess or a LocationStatus. getEnabledProviders
 * cuts the enabled provider list down to what the granted permissions allow, and findProvider
 * picks from that list by accuracy. LocationUpdateTracker registers one listener on the remaining
 * platform providers, while FusedLocationUpdateTracker sends its listener to a FusedClient inside
 * RemoteOperations. In both trackers, stop removes the listener that start saved.
 */
package unnamed

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.*
import android.os.Looper
import expo.modules.location.next.Position
import kotlin.time.Duration

internal sealed interface LocationOutcome

/**
 * T is erased at run time, so callers cast the outcome back to the type they expect, as the tests
 * do with the trackers.
 */
internal data class LocationSuccess<T>(val value: T) : LocationOutcome

internal enum class LocationStatus : LocationOutcome { Disabled, Unavailable }

internal sealed class SettingsResult

internal object SettingsOk : SettingsResult()

internal object SettingsFailed : SettingsResult()

internal interface LocationProvider {
  val name: String

  suspend fun resolveLocationSettings (activity: Activity): LocationOutcome

  suspend fun requestLastLocation (request: LocationRequestOptions): LocationOutcome

  fun requestPermission (permission: String): LocationOutcome

  fun watchLocation (): LocationOutcome
}

internal enum class LocationLogLevel { Warn }

internal fun interface LocationLogger {
  fun log (level: LocationLogLevel, message: String, cause: Throwable?)
}

internal enum class LocationAccuracy { Lowest, Low, Balanced, High, Highest }

internal data class LocationRequestOptions(val accuracy: LocationAccuracy, val maximumAge: Duration, val timeout: Duration)

internal object LocationMapper {
  /**
   * Missing altitude or accuracy become null instead of the zero a Location reports; a Location
   * with only latitude set maps to Position(latitude, 0.0, null, null, 0).
   */
  fun toPosition (location: Location): Position = Position(
    location.latitude,
    location.longitude,
    if (location.hasAltitude()) location.altitude else null,
    if (location.hasAccuracy()) location.accuracy else null,
    location.time
  )
}

/**
 * Fine permission keeps every enabled provider, coarse alone drops GPS, and neither empties the
 * list; for example, enabled [gps, network, passive] with only coarse gives [network, passive].
 * The ArrayList copy is what allows remove and clear.
 */
internal fun getEnabledProviders (context: Context, locationManager: LocationManager): ArrayList<String> {
  val providers = ArrayList(locationManager.getProviders(true))
  if (context.checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
    if (context.checkSelfPermission(ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) providers.remove(GPS_PROVIDER) else providers.clear()
  }
  return providers
}

/**
 * Returns the first candidate that is still enabled, or null; for example, High with only coarse
 * permission gives null because GPS was removed, while Balanced gives network.
 */
internal fun findProvider (accuracy: LocationAccuracy, context: Context, locationManager: LocationManager): String? {
  val candidates = when (accuracy) {
    LocationAccuracy.Lowest, LocationAccuracy.Low -> listOf(NETWORK_PROVIDER, PASSIVE_PROVIDER)
    LocationAccuracy.Balanced -> listOf(NETWORK_PROVIDER, GPS_PROVIDER)
    LocationAccuracy.High, LocationAccuracy.Highest -> listOf(GPS_PROVIDER)
  }
  val enabledProviders = getEnabledProviders(context, locationManager)
  return candidates.firstOrNull { it in enabledProviders }
}

internal class LocationUpdateTracker(
  private val context: Context,
  private val locationManager: LocationManager,
  private val logger: LocationLogger?
) {
  private var listener: LocationListener? = null

  fun start (onPosition: (Position) -> Unit) {
    val listener = LocationListener { onPosition(LocationMapper.toPosition(it)) }
    this.listener = listener
    // For example, [gps, network, passive] registers gps and network, [passive] registers passive,
    // and an empty list registers nothing, so start returns quietly.
    val providers = getEnabledProviders(context, locationManager)
    // The passive provider relays the other providers' fixes, so it is used only when alone.
    for (provider in providers.filter { it != PASSIVE_PROVIDER }.ifEmpty { providers }) {
      try {
        // At most one update per second per provider, with no minimum distance, delivered on the
        // main looper; a provider that throws is logged and skipped so the others still register.
        locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
      } catch (e: RuntimeException) {
        logger?.log(LocationLogLevel.Warn, "Could not request location updates from $provider", e)
      }
    }
  }

  fun stop () {
    listener?.let { locationManager.removeUpdates(it) }
  }
}

internal class FusedLocationUpdateTracker(private val fusedClient: FusedClient) {
  private var listener: LocationListener? = null

  fun start (onPosition: (Position) -> Unit) {
    val listener = LocationListener { onPosition(LocationMapper.toPosition(it)) }
    this.listener = listener
    runOperation(RemoteOperation(6, listener))
  }

  fun stop () {
    // Start and stop carry the same listener object, so the client can match the removal to the
    // registration.
    listener?.let { runOperation(RemoteOperation(7, it)) }
  }

  private fun runOperation (operation: RemoteOperation) {
    val builder = ApiCallBuilder.create()
    builder.operation = operation
    fusedClient.runApiCall(0, builder.build())
  }
}
