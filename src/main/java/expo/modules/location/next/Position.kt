/*
 * One location fix; altitude and accuracy are null when the fix lacks them.
 */
package expo.modules.location.next

data class Position(val latitude: Double, val longitude: Double, val altitude: Double?, val accuracy: Float?, val timestamp: Long)
