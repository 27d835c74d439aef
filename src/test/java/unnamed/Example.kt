/*
 * Host sets up a Robolectric application with fine location permission, a shadow LocationManager
 * and an activity. It also builds one LocationProviderImpl over the platform and one over
 * PlayServicesStandIn. Example records one GPS fix, asks both providers for the last location, and
 * prints the outcomes.
 */
package unnamed

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

// The host's part: an activity, location permission granted, both providers, and GPS fixes.
@RunWith(RobolectricTestRunner::class)
abstract class Host {
  val app = getApplication()
  val manager = shadowOf(app.getSystemService(LocationManager::class.java))
  val activity = buildActivity(Activity::class.java).setup().get()
  internal val playServices = PlayServicesStandIn(app)
  internal val platform = LocationProviderImpl(ReactApplicationContext(app), null)
  /**
   * playServices serves as both the fused and the settings client; when the final lambda returns
   * false, the tests expect Disabled from every call.
   */
  internal val fused = LocationProviderImpl(playServices, playServices, null) { true }

  init {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
  }

  // Runs the call while the main looper runs for a second.
  fun <T> await (call: suspend () -> T): T = runBlocking {
    // Unconfined starts the call on this thread until it first suspends, so its requests are
    // queued before the looper advances; the call must finish within that simulated second.
    val result = async(Dispatchers.Unconfined) { call() }
    shadowOf(getMainLooper()).idleFor(1, SECONDS)
    result.await()
  }

  fun fix (latitude: Double, provider: String = "gps") {
    val location = Location(provider)
    location.latitude = latitude
    // Only latitude and elapsed realtime are set, so the fix counts as fresh now and maps to zero
    // longitude and time.
    location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    manager.simulateLocation(location)
  }
}

class Example : Host() {
  @Test
  fun run () {
    fix(52.37)
    val options = LocationRequestOptions(LocationAccuracy.High, 10.seconds, 5.seconds)
    for (provider in listOf(platform, fused)) println("${provider.name}: ${await { provider.requestLastLocation(options) }}")
  }
}
