/*
 * Stand-in for Health Connect, the phone's health data store and its permission screen, which
 * Robolectric does not have. This Robolectric shadow of HealthConnectClient's companion (instrumented
 * through robolectric.properties) hands the app connect-testing's FakeHealthConnectClient, with its
 * FakePermissionController, wherever it calls getOrCreate or getSdkStatus. Runs play Health Connect's
 * part on [client]: they insert records, grant permissions and give aggregation results. Robolectric
 * resets no static state of a shadow of one's own, so a run starts with [reset].
 */
package space.melrarel.twa.stubs

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
  /**
   * Gives sdkStatus whatever the context and provider package, unlike the library, which checks
   * the provider installed on the device.
   */
  @Implementation
  fun getSdkStatus(context: Context, providerPackageName: String): Int = sdkStatus

  /**
   * Hands back the fake client even when sdkStatus says unavailable, unlike the library, which
   * throws then.
   */
  @Implementation
  fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
    return object : HealthConnectClient by client {
      /**
       * Only background reading can be available here, and only while backgroundReading is set;
       * every other feature reports unavailable.
       */
      override val features = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) =
          if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND && backgroundReading)
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
          else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
      }
    }
  }

  companion object {
    /** Health Connect's records, grants and aggregation results. */
    var client = phone()
    var sdkStatus = HealthConnectClient.SDK_AVAILABLE
    /** Whether this phone's Health Connect lets apps read in the background. */
    var backgroundReading = false

    val permissions get() = client.permissionController as FakePermissionController

    private fun phone() = FakeHealthConnectClient(permissionController = FakePermissionController(false))

    /** A phone whose Health Connect is there, holds nothing and grants nothing. */
    fun reset() {
      client = phone()
      sdkStatus = HealthConnectClient.SDK_AVAILABLE
      backgroundReading = false
    }

    /** Health Connect's permission screen: the user allows [granted] of what [activity] asked for. */
    fun answer(activity: ComponentActivity, granted: Set<String>) {
      val asked = shadowOf(activity).lastRequestedPermission
      val allowed = asked.requestedPermissions.filter { it in granted }
      permissions.grantPermissions(allowed.toSet())
      @Suppress("DEPRECATION")
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        IntArray(asked.requestedPermissions.size) { if (asked.requestedPermissions[it] in granted) 0 else -1 })
    }
  }
}
