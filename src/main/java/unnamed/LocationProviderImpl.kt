/*
 * Supplies location data to the React bridge in one of two modes, chosen by the constructor: the
 * platform LocationManager (kind 0) or a fused client with a settings client (kind 1). Each public
 * method branches on kind and uses only the fields its constructor filled, reaching them with !!,
 * while the other mode's fields stay null. In mode 1, any settings check, location request or
 * watch returns Disabled whenever isGmsBetaEnabled returns false. Suspending methods turn task
 * listeners or platform callbacks into coroutine results, and every answer comes back as a
 * LocationOutcome.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.SystemClock
import android.os.WorkSource
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CancellationException

/**
 * Location provider backed either by the platform LocationManager or by Google Play services,
 * depending on which constructor created it.
 */
internal class LocationProviderImpl : LocationProvider {

  // 0 when backed by the platform LocationManager, 1 when backed by Google Play services.
  private val kind: Int

  // The OS-location-manager adapter.
  private val context: ReactApplicationContext?
  private val locationManager: LocationManager?
  internal val logger: LocationLogger?

  // The fused adapter.
  private val isGmsBetaEnabled: (() -> Boolean)?
  private val fusedClient: FusedClient?
  private val settingsClient: SettingsApiClient?

  override val name: String
    get() = if (kind == 0) "Android" else "GMS"

  constructor(context: ReactApplicationContext, logger: LocationLogger?) {
    kind = 0
    this.context = context
    this.logger = logger
    // The non-null cast throws if the system returns no location service.
    locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    isGmsBetaEnabled = null
    fusedClient = null
    settingsClient = null
  }

  constructor(
    fusedClient: FusedClient,
    settingsClient: SettingsApiClient,
    logger: LocationLogger?,
    isGmsBetaEnabled: () -> Boolean
  ) {
    kind = 1
    this.isGmsBetaEnabled = isGmsBetaEnabled
    this.fusedClient = fusedClient
    this.settingsClient = settingsClient
    this.logger = logger
    this.context = null
    locationManager = null
  }

  // Prompt the user to enable location services.
  override suspend fun resolveLocationSettings (activity: Activity): LocationOutcome {
    // The platform mode only opens the system settings screen. It reports SettingsOk as long as
    // the launch does not throw and SettingsFailed otherwise, without waiting for what the user
    // chooses.
    if (kind == 0) {
      return runCatching {
        activity.startActivityForResult(Intent(ACTION_LOCATION_SOURCE_SETTINGS), 1492)
      }.fold(
        onSuccess = { LocationSuccess(SettingsOk) },
        onFailure = { LocationSuccess(SettingsFailed) }
      )
    }
    if (!isGmsBetaEnabled!!.invoke()) {
      return LocationStatus.Disabled
    }

    // A single balanced-power request with a 1000 ms interval, used only to describe what the
    // settings check must allow.
    val locations: ArrayList<LocationRequest> = ArrayList()
    locations.add(LocationRequest.Builder(PRIORITY_BALANCED_POWER_ACCURACY, 1000L).build())

    val settingsRequest = SettingsCheckRequest(locations, true, false)

    // A ResolvableError is handed to the user-facing resolution, and any other failure is logged
    // and reported as Unavailable.
    try {
      val settingsResult: SettingsResult =
        suspendCancellableCoroutine { continuation ->
          val builder = ApiCallBuilder.create()
          builder.operation = RemoteOperation(10, settingsRequest)
          builder.methodKey = 2426
          // The listeners added on this task are what resume the continuation, so the coroutine
          // stays suspended until the task succeeds, fails or is cancelled.
          val task: ApiTask = settingsClient!!.runApiCall(0, builder.build())
          task.addSuccessListener(TaskSuccessListener(TaskListenerAdapter(continuation)))
          task.addFailureListener(TaskFailureListener(continuation))
          task.addCancelListener(TaskCanceledListener(continuation))
        }
      return LocationSuccess(settingsResult)
    } catch (e: ResolvableError) {
      return resolveWithPendingIntent(activity, e)
    } catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation propagates instead of being caught by the
      // Throwable branch and reported as Unavailable.
      throw e
    } catch (e: Throwable) {
      logger?.log(LocationLogLevel.Warn, "[expo-location] Could not check the location settings", e)
      return LocationStatus.Unavailable
    }
  }

  // Starts the resolution carried by the error, if there is one.
  private fun resolveWithPendingIntent (activity: Activity, error: ResolvableError): LocationOutcome {
    // If the error carries no resolution intent, nothing is launched, yet the result is still
    // SettingsOk.
    return runCatching {
      val pendingIntent = error.status.resolution
      if (pendingIntent != null) {
        activity.startIntentSenderForResult(
          pendingIntent.getIntentSender(),
          1492,
          null,
          0,
          0,
          0
        )
      }
    }.fold(
      onSuccess = { LocationSuccess(SettingsOk) },
      onFailure = { LocationSuccess(SettingsFailed) }
    )
  }

  override suspend fun requestLastLocation (request: LocationRequestOptions): LocationOutcome {
    if (kind == 0) {
      val context: ReactApplicationContext = this.context!!
      val locationManager: LocationManager = this.locationManager!!
      val enabledProviders: ArrayList<String> = getEnabledProviders(context, locationManager)
      val locations: ArrayList<Location> = ArrayList()

      // Providers with no cached fix are skipped, so locations may end up empty.
      for (provider in enabledProviders) {
        val location: Location? = locationManager.getLastKnownLocation(provider)
        if (location != null) locations.add(location)
      }
      // The newest fix is the one with the largest elapsed-realtime timestamp, which makes fixes
      // from different providers comparable.
      val bestLocation: Location? = locations.maxByOrNull { it.getElapsedRealtimeNanos() }
      val lastKnown: LocationOutcome =
        if (bestLocation != null) LocationSuccess(LocationMapper.toPosition(bestLocation)) else LocationStatus.Unavailable

      // The cached fix is refreshed when missing or too old. For example, with maximumAge 5 s, a
      // fix 3 s old is returned as is, while one 7 s old, or exactly 5 s old because the test is
      // >=, triggers a fresh request.
      if (bestLocation == null ||
        (SystemClock.elapsedRealtimeNanos() - bestLocation.getElapsedRealtimeNanos() >= request.maximumAge.inWholeNanoseconds)
      ) {
        // A zero timeout skips the fresh request and returns the cached result, which may be
        // Unavailable.
        if (request.timeout != Duration.ZERO) {
          val provider: String = findProvider(request.accuracy, context, locationManager) ?: return lastKnown

          // The result is null both when the timeout expires and when the platform delivers a null
          // fix, and either way the code falls back to lastKnown.
          val currentLocation: Location? = withTimeoutOrNull(request.timeout) {
            suspendCancellableCoroutine<Location?> { continuation ->
              val cancellationSignal = CancellationSignal()
              // Cancelling the coroutine, including when the timeout expires, cancels the pending
              // platform request through the signal.
              continuation.invokeOnCancellation { cancellationSignal.cancel() }
              locationManager.getCurrentLocation(provider, cancellationSignal, context.mainExecutor) { location ->
                continuation.resume(location)
              }
            }
          }
          if (currentLocation != null) {
            return LocationSuccess(LocationMapper.toPosition(currentLocation))
          }
        }
      }

      return lastKnown
    }

    if (!isGmsBetaEnabled!!.invoke()) {
      return LocationStatus.Disabled
    }
    val fusedClient: FusedClient = this.fusedClient!!
    var location: Location? = null
    // Only a positive timeout asks for a current fix. A zero or negative timeout goes straight to
    // the last known location.
    if (request.timeout > Duration.ZERO) {
      val priority: Int = accuracyToPriority(request.accuracy)
      Priorities.validate(priority)
      // The timeout is truncated to whole milliseconds, so a positive timeout of 500 µs becomes 0
      // and fails the check below.
      val durationMillis: Long = request.timeout.inWholeMilliseconds
      Checks.require("durationMillis must be greater than 0", durationMillis > 0L)
      val maxUpdateAgeMillis: Long = request.maximumAge.inWholeMilliseconds
      Checks.require("maxUpdateAgeMillis must be greater than or equal to 0", maxUpdateAgeMillis >= 0L)
      val params = CurrentLocationParams(
        maxUpdateAgeMillis, 0, priority, durationMillis, false, 0, null, WorkSource(null), null
      )
      val builder = ApiCallBuilder.create()
      builder.operation = CurrentLocationOperation(5, params)
      builder.methodKey = 2415
      val task: ApiTask = fusedClient.runApiCall(0, builder.build())
      location = awaitTask(task)
    }
    // Fall back to the last known location.
    if (location == null) {
      val builder = ApiCallBuilder.create()
      builder.operation = RemoteOperations.LAST_LOCATION
      builder.methodKey = 2414
      val task: ApiTask = fusedClient.runApiCall(0, builder.build())
      location = awaitTask(task)
    }
    return if (location != null) LocationSuccess(LocationMapper.toPosition(location)) else LocationStatus.Unavailable
  }

  override fun requestPermission (permission: String): LocationOutcome {
    throw NullPointerException()
  }

  override fun watchLocation (): LocationOutcome {
    if (kind == 0) {
      val context: ReactApplicationContext = this.context!!
      val locationManager: LocationManager = this.locationManager!!
      val enabledProviders: ArrayList<String> = getEnabledProviders(context, locationManager)
      // With no enabled provider, Unavailable is returned before any tracker is created.
      if (enabledProviders.isEmpty()) {
        return LocationStatus.Unavailable
      }

      return LocationSuccess(LocationUpdateTracker(context, locationManager, logger))
    }
    // The fused tracker is created without any provider check because the fused client chooses the
    // source.
    return if (!isGmsBetaEnabled!!.invoke()) LocationStatus.Disabled else LocationSuccess(FusedLocationUpdateTracker(fusedClient!!))
  }

  /**
   * Suspends until the success, failure or cancel listener on the task resumes the continuation.
   * The failure listener also receives this instance.
   */
  suspend fun awaitTask (task: ApiTask): Location? =
    suspendCancellableCoroutine { continuation ->
      val adapter = TaskListenerAdapter(continuation)
      task.addSuccessListener(TaskSuccessListener(adapter))
      task.addFailureListener(TaskErrorListener(this, continuation))
      task.addCancelListener(TaskCancelListener(continuation))
    }
}
