/*
 * Tests of the delegation service that takes the browser's web notifications and reposts them on
 * the app's own high-importance channel with a raw-resource sound. Each test calls
 * onNotifyNotificationWithChannel directly on a service Robolectric has only created, then looks
 * the result up in the shadow NotificationManager by tag and id. A true return means the service
 * posted the notification itself. A false return, per the last test's name, leaves it to the
 * browser helper.
 */
package space.melrarel.twa

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoftBellDelegationServiceTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val manager = context.getSystemService(NotificationManager::class.java)!!
  /**
   * Only create() runs. The direct calls below need no binding.
   */
  private val service = Robolectric.buildService(SoftBellDelegationService::class.java).create().get()

  private fun webNotification() = Notification.Builder(context, "news_channel_id")
    .setSmallIcon(android.R.drawable.ic_dialog_info)
    .setContentTitle("New message")
    .setContentText("Your nurse replied")
    .build()

  @Test
  fun delegatedNotificationIsRepostedOnTheSoftBellChannel() {
    // Both channels exist beforehand so the test can see which ones the service removes and which
    // it keeps.
    manager.createNotificationChannel(NotificationChannel("news_channel_id", "News", NotificationManager.IMPORTANCE_DEFAULT))
    manager.createNotificationChannel(NotificationChannel("visits", "Visits", NotificationManager.IMPORTANCE_DEFAULT))

    // The repost is looked up under the same tag "chat" and id 7, so these pass through unchanged.
    assertTrue(service.onNotifyNotificationWithChannel("chat", 7, webNotification(), "News"))

    val channel = manager.getNotificationChannel("melrarel_soft_bell_v1")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    // The sound URI is built from the package name and R.raw.soft_bell's numeric id.
    assertEquals(Uri.parse("android.resource://space.melrarel.patientdot/" + R.raw.soft_bell), channel.sound)
    assertEquals(AudioAttributes.USAGE_NOTIFICATION, channel.audioAttributes.usage)
    assertTrue(channel.shouldVibrate() && channel.canShowBadge())
    // The web notification's own channel is gone after the repost, while the unrelated visits
    // channel stays.
    assertEquals(setOf("melrarel_soft_bell_v1", "visits"), manager.notificationChannels.map { it.id }.toSet())

    val posted = shadowOf(manager).getNotification("chat", 7)
    assertEquals("melrarel_soft_bell_v1", posted.channelId)
    // The small icon is replaced by the app's status icon, while the title and text carry over
    // unchanged.
    assertEquals(R.drawable.ic_stat_dot, posted.smallIcon.resId)
    assertEquals("New message", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Your nurse replied", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
  }

  @Test
  fun notificationWhoseBuilderCannotBeRecoveredIsRebuiltPlainly() {
    val open = PendingIntent.getActivity(context, 1, Intent("open"), PendingIntent.FLAG_IMMUTABLE)
    val dismiss = PendingIntent.getActivity(context, 2, Intent("dismiss"), PendingIntent.FLAG_IMMUTABLE)
    // The action has a null icon; only its title is compared later.
    val reply = Notification.Action.Builder(null, "Reply", open).build()
    val original = Notification.Builder(context, "news_channel_id")
      .setContentTitle("New message").setContentText("Your nurse replied")
      .setContentIntent(open).setDeleteIntent(dismiss).setWhen(1_234_000L).addAction(reply)
      .build()
    // A messaging style without a user: the recovered builder refuses to build it.
    original.extras.putString(Notification.EXTRA_TEMPLATE, Notification.MessagingStyle::class.java.name)

    // It still returns true. When the recovered builder fails, the service falls back to a
    // BigTextStyle notification that copies the title, text, content and delete intents, the when
    // time, and the actions.
    assertTrue(service.onNotifyNotificationWithChannel("chat", 8, original, "News"))

    val posted = shadowOf(manager).getNotification("chat", 8)
    assertEquals("melrarel_soft_bell_v1", posted.channelId)
    assertEquals(Notification.BigTextStyle::class.java.name, posted.extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals("New message", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Your nurse replied", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(open, posted.contentIntent)
    assertEquals(dismiss, posted.deleteIntent)
    assertEquals(1_234_000L, posted.`when`)
    assertEquals("Reply", posted.actions.single().title)
  }

  @Test
  fun withNotificationsOffTheBrowserHelperHandlesIt() {
    // With the app's notifications disabled, the service declines the notification, creates no
    // channel and posts nothing.
    shadowOf(manager).setNotificationsEnabled(false)
    assertFalse(service.onNotifyNotificationWithChannel("chat", 9, webNotification(), "News"))
    assertNull(manager.getNotificationChannel("melrarel_soft_bell_v1"))
    assertEquals(0, shadowOf(manager).size())
  }
}
