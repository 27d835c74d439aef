/*
 * Checks both providers from Host against the shadow LocationManager. It covers settings
 * resolution, the last location under permission and age rules, and watching with trackers. It
 * also covers the Play services path's validation, disabled and failure cases.
 */
package unnamed

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Handler
import android.os.Looper.getMainLooper
import expo.modules.location.next.Position
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LocationProviderTest : Host() {
  /**
   * Matches what fix produces: zero longitude and time, with no altitude or accuracy.
   */
  private fun success (latitude: Double) = LocationSuccess(Position(latitude, 0.0, null, null, 0L))

  /**
   * Advances the main looper clock by a minute, so earlier fixes become 60 s old.
   */
  private fun age () = shadowOf(getMainLooper()).idleFor(60, SECONDS)

  private fun last (provider: LocationProvider, maximumAge: Duration, timeout: Duration = 1.seconds) =
    await { provider.requestLastLocation(LocationRequestOptions(LocationAccuracy.High, maximumAge, timeout)) }

  @Test
  fun resolveLocationSettings () {
    for (provider in listOf(platform, fused)) assertEquals(LocationSuccess(SettingsOk), await { provider.resolveLocationSettings(activity) })
    // With location on, the fused check needs no resolution, so this activity started for result
    // comes from the platform provider.
    assertEquals(1492, shadowOf(activity).nextStartedActivityForResult.requestCode)
    manager.setLocationEnabled(false)
    assertEquals(LocationSuccess(SettingsOk), await { fused.resolveLocationSettings(activity) })
    // With location off, the fused check needs resolution: an intent sender is started, and the
    // outcome is still SettingsOk.
    assertEquals(1492, shadowOf(activity).lastIntentSenderRequest.requestCode)
  }

  @Test
  fun requestLastLocation () {
    fix(1.0)
    assertEquals(listOf(success(1.0), success(1.0)), listOf(last(platform, Duration.ZERO), last(fused, Duration.ZERO)))
  }

  @Test
  fun watchLocation () {
    val positions = ArrayList<Double>()
    val tracker = (platform.watchLocation() as LocationSuccess<LocationUpdateTracker>).value
    val fusedTracker = (fused.watchLocation() as LocationSuccess<FusedLocationUpdateTracker>).value
    tracker.start { positions.add(it.latitude) }
    fusedTracker.start { positions.add(-it.latitude) }
    fix(1.0)
    age()
    tracker.stop()
    fusedTracker.stop()
    fix(2.0)
    age()
    // Each tracker records one sign, so the test expects one fix from each and nothing from the
    // fix made after stop.
    assertEquals(listOf(-1.0, 1.0), positions.sorted())
  }

  @Test
  fun platformRules () {
    fix(1.0, "network")
    age()
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
    // The network fix is 60 s old, beyond the 30 s maximum age, yet coarse permission alone is
    // still expected to return it.
    assertEquals(success(1.0), last(platform, 30.seconds))
    shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
    assertEquals(List(2) { LocationStatus.Unavailable }, listOf(last(platform, 30.seconds), platform.watchLocation()))
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    assertEquals(success(1.0), last(platform, 120.seconds))
    for (timeout in listOf(0.seconds, 1.seconds)) assertEquals(success(1.0), last(platform, 30.seconds, timeout))
    // The posted fix runs while await idles the looper, and the test expects the newer 2.0 over
    // the stored 1.0.
    Handler(getMainLooper()).post { fix(2.0) }
    assertEquals(success(2.0), last(platform, 30.seconds))
  }

  @Test
  fun playServicesRules () {
    fix(1.0)
    age()
    // Duration.ZERO still returns the 60 s old fix on this path.
    assertEquals(success(1.0), last(fused, Duration.ZERO))
    manager.setLastKnownLocation("gps", null)
    assertEquals(LocationStatus.Unavailable, last(fused, Duration.ZERO))
    // The exception thrown for a 500 µs timeout escapes through await to the test.
    assertThrows(IllegalArgumentException::class.java) { last(fused, Duration.ZERO, 500.microseconds) }
    val off = LocationProviderImpl(playServices, playServices, null) { false }
    assertEquals(List(3) { LocationStatus.Disabled }, listOf(await { off.resolveLocationSettings(activity) }, last(off, Duration.ZERO), off.watchLocation()))
    val logs = ArrayList<LocationLogLevel>()
    // The settings client returns an already failed task; the failure becomes Unavailable and one
    // Warn log.
    val failing = LocationProviderImpl(playServices, { _, _ -> ApiTask().apply { fail(IllegalStateException()) } }, { level, _, _ -> logs.add(level) }) { true }
    assertEquals(LocationStatus.Unavailable, await { failing.resolveLocationSettings(activity) })
    assertEquals(listOf(LocationLogLevel.Warn), logs)
  }
}
