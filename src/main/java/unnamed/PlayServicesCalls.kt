/*
 * Maps LocationAccuracy to Play services priorities, packs remote requests into ApiCall values,
 * and carries their answers in ApiTask. An ApiTask settles once, as success or failure, and its
 * listeners fire whether they were added before or after that point. The Task*Listener classes
 * turn each outcome into a resumed or cancelled coroutine continuation. TaskErrorListener and
 * TaskCancelListener map failure and cancellation to a null location instead of an exception.
 */
package unnamed

import android.location.Location
import android.os.WorkSource
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority.*
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

typealias ResolvableError = com.google.android.gms.common.api.ResolvableApiException

/**
 * High and Highest share one priority; Lowest maps to passive.
 */
internal fun accuracyToPriority (accuracy: LocationAccuracy): Int = when (accuracy) {
  LocationAccuracy.Lowest -> PRIORITY_PASSIVE
  LocationAccuracy.Low -> PRIORITY_LOW_POWER
  LocationAccuracy.Balanced -> PRIORITY_BALANCED_POWER_ACCURACY
  LocationAccuracy.High, LocationAccuracy.Highest -> PRIORITY_HIGH_ACCURACY
}

internal object Priorities {
  /**
   * Throws IllegalArgumentException for any value other than the four priorities
   * accuracyToPriority can return.
   */
  fun validate (priority: Int) = Checks.require(
    "Invalid priority: $priority",
    priority in listOf(PRIORITY_PASSIVE, PRIORITY_LOW_POWER, PRIORITY_BALANCED_POWER_ACCURACY, PRIORITY_HIGH_ACCURACY)
  )
}

internal object Checks {
  fun require (message: String, condition: Boolean) {
    if (!condition) throw IllegalArgumentException(message)
  }
}

internal class ApiCall(val operation: RemoteOperation, val methodKey: Int)

internal class ApiCallBuilder {
  var operation: RemoteOperation? = null
  var methodKey: Int = 0

  /**
   * operation must be set first, because the !! throws NullPointerException on null; methodKey
   * stays 0 unless assigned.
   */
  fun build (): ApiCall = ApiCall(operation!!, methodKey)

  companion object {
    fun create (): ApiCallBuilder = ApiCallBuilder()
  }
}

internal open class RemoteOperation(val code: Int, val argument: Any?)

/**
 * The params object is also passed up as argument, so both fields reference the same instance.
 */
internal class CurrentLocationOperation(code: Int, val params: CurrentLocationParams) : RemoteOperation(code, params)

internal object RemoteOperations {
  val LAST_LOCATION = RemoteOperation(4, null)
}

internal data class CurrentLocationParams(
  val maxUpdateAgeMillis: Long,
  val granularity: Int,
  val priority: Int,
  val durationMillis: Long,
  val bypass: Boolean,
  val throttleBehavior: Int,
  val moduleId: String?,
  val workSource: WorkSource,
  val impersonation: Any?
)

internal data class SettingsCheckRequest(val locationRequests: List<LocationRequest>, val alwaysShow: Boolean, val needBle: Boolean)

internal fun interface FusedClient {
  fun runApiCall (kind: Int, call: ApiCall): ApiTask
}

internal fun interface SettingsApiClient {
  fun runApiCall (kind: Int, call: ApiCall): ApiTask
}

@OptIn(ExperimentalCoroutinesApi::class)
internal class ApiTask {
  /**
   * The first complete or fail settles the result; later calls return false and change nothing.
   */
  private val result = CompletableDeferred<Any?>()

  fun complete (value: Any?) = result.complete(value)

  fun fail (error: Exception) = result.completeExceptionally(error)

  /**
   * invokeOnCompletion runs the handler at once when the result is already settled, so the order
   * of completion and registration does not matter. getCompleted cannot throw here because the
   * cause is null.
   */
  fun addSuccessListener (listener: (Any?) -> Unit) =
    result.invokeOnCompletion { if (it == null) listener(result.getCompleted()) }

  /**
   * CancellationException is excluded so that a cancelled result reaches only the cancel listener;
   * every outcome triggers exactly one of the three kinds.
   */
  fun addFailureListener (listener: (Exception) -> Unit) =
    result.invokeOnCompletion { if (it is Exception && it !is CancellationException) listener(it) }

  fun addCancelListener (listener: () -> Unit) =
    result.invokeOnCompletion { if (it is CancellationException) listener() }
}

internal class TaskListenerAdapter<T>(private val continuation: CancellableContinuation<T>) {
  @Suppress("UNCHECKED_CAST")
  fun onResult (result: Any?) = continuation.resume(result as T)
}

internal class TaskSuccessListener(private val adapter: TaskListenerAdapter<*>) : (Any?) -> Unit {
  override fun invoke (result: Any?) = adapter.onResult(result)
}

internal class TaskFailureListener<T>(private val continuation: CancellableContinuation<T>) : (Exception) -> Unit {
  override fun invoke (error: Exception) = continuation.resumeWithException(error)
}

internal class TaskCanceledListener<T>(private val continuation: CancellableContinuation<T>) : () -> Unit {
  override fun invoke () {
    continuation.cancel()
  }
}

internal class TaskErrorListener(
  private val provider: LocationProviderImpl,
  private val continuation: CancellableContinuation<Location?>
) : (Exception) -> Unit {
  override fun invoke (error: Exception) {
    // The failure is logged at Warn through the provider's logger, if there is one, and becomes a
    // null location rather than an exception in the caller.
    provider.logger?.log(LocationLogLevel.Warn, "Play services could not give a location", error)
    continuation.resume(null)
  }
}

internal class TaskCancelListener(private val continuation: CancellableContinuation<Location?>) : () -> Unit {
  override fun invoke () = continuation.resume(null)
}
