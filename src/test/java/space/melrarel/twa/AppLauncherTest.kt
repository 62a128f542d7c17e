/*
 * Robolectric tests of the launcher and the bars link. Each launch builds AppLauncher through
 * setup(), takes back the Trusted Web Activity intent it started, and compares that intent's light
 * and dark bar colours with the app's colour resources. The bars look travels through the shared
 * preferences file named by AppLauncher.BARS_PREFS. BarsActivity and the launch extra write it,
 * and later launches read it, so later steps within one test depend on the value earlier steps
 * left stored. Finishing is checked against the paused main looper clock and against explicit
 * lifecycle calls.
 */
package space.melrarel.twa

import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppLauncherTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val prefs = context.getSharedPreferences(AppLauncher.BARS_PREFS, Context.MODE_PRIVATE)

  /**
   * This is the manifest's launcher entry. The !! fails the test outright if the package declares
   * none.
   */
  private fun launcherIntent() = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

  /** Starts AppLauncher and returns it with the TWA intent it handed the browser. */
  private fun launch(intent: Intent = launcherIntent()): Pair<AppLauncher, Intent> {
    // setup() runs create, start, post-create, resume and visible, so the launcher has already
    // handed over by the time it returns. nextStartedActivity removes and returns the first intent
    // it started, which is the TWA intent here.
    val launcher = Robolectric.buildActivity(AppLauncher::class.java, intent).setup().get()
    return launcher to shadowOf(launcher).nextStartedActivity
  }

  /** Status and navigation bar colours of the light and the dark scheme. */
  private fun bars(twa: Intent) = listOf(CustomTabsIntent.COLOR_SCHEME_LIGHT, CustomTabsIntent.COLOR_SCHEME_DARK)
    .flatMap { CustomTabsIntent.getColorSchemeParams(twa, it).let { p -> listOf(p.toolbarColor, p.navigationBarColor) } }

  /**
   * The order matches bars(): light toolbar, light navigation bar, dark toolbar, dark navigation
   * bar. Passing one id for both light and dark therefore means both schemes carry a single
   * colour.
   */
  private fun colors(light: Int, dark: Int) =
    listOf(context.getColor(light), context.getColor(light), context.getColor(dark), context.getColor(dark))

  @Test
  fun launchOpensTheWebAppAsTwaAndHoldsFinishUntilTheBrowserCoversIt() {
    val (launcher, twa) = launch()
    assertEquals(Uri.parse("https://app.vitals.example/"), twa.data)
    assertTrue(twa.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false))
    assertEquals(colors(R.color.bar_light, R.color.bar_dark), bars(twa))
    // The resume that follows the launch itself comes before any pause: still held.
    assertFalse(launcher.isFinishing)
    // Idling moves the paused looper clock. The launcher is not finished at 7 s but is finished by
    // 8 s, so its own finish timer has to fire in the window (7 s, 8 s] after launch.
    ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
    assertFalse(launcher.isFinishing)
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertTrue(launcher.isFinishing)

    val paused = Robolectric.buildActivity(AppLauncher::class.java, launcherIntent()).setup()
    // A pause followed by a resume stands for the user coming back after the browser covered the
    // launcher, and that second resume must finish it.
    paused.pause().resume()
    assertTrue(paused.get().isFinishing)

    val stopped = Robolectric.buildActivity(AppLauncher::class.java, launcherIntent()).setup()
    // A stop without a resume also finishes it, so a launcher left under the browser does not
    // linger.
    stopped.pause().stop()
    assertTrue(stopped.get().isFinishing)
  }

  /**
   * Passes the look as an extra on the launcher intent and keeps only the resulting TWA intent.
   */
  private fun launchWithBars(value: String) = launch(launcherIntent().putExtra("melrarel_bars", value)).second

  @Test
  fun barsExtraIsStoredAndColoursTheTwaByMode() {
    // A look reads name.mode. The modes dark and light force one colour onto both schemes, while
    // system keeps a light and dark pair. A value on the pattern is also saved.
    assertEquals(colors(R.color.bar_material_plum_dark, R.color.bar_material_plum_dark), bars(launchWithBars("material-plum.dark")))
    assertEquals("material-plum.dark", prefs.getString("bars", null))
    assertEquals(colors(R.color.bar_clay_light, R.color.bar_clay_light), bars(launchWithBars("clay.light")))
    assertEquals(colors(R.color.bar_harbor_light, R.color.bar_harbor_dark), bars(launchWithBars("harbor.system")))

    // Off the pattern: the stored look stays, and so do its colours.
    assertEquals(colors(R.color.bar_harbor_light, R.color.bar_harbor_dark), bars(launchWithBars("Bad!")))
    assertEquals("harbor.system", prefs.getString("bars", null))
    // A look with no colours leaves the manifest's defaults.
    assertEquals(colors(R.color.bar_light, R.color.bar_dark), bars(launchWithBars("nolook.dark")))
  }

  /**
   * Opens BarsActivity as a VIEW of a custom-scheme URI. The query carries bars and, optionally,
   * to, the page to reopen.
   */
  private fun openBarsLink(query: String) =
    Robolectric.buildActivity(BarsActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("patientdot://bars?$query")))
      .setup().get()

  @Test
  fun barsLinkStoresTheLookAndRelaunchesTheLauncherInAFreshTask() {
    val bars = openBarsLink("bars=clay.light&to=https://app.vitals.example/visits")
    assertTrue(bars.isFinishing)
    assertEquals("clay.light", prefs.getString("bars", null))
    val relaunch = shadowOf(bars).nextStartedActivity
    assertEquals(AppLauncher::class.java.name, relaunch.component!!.className)
    // The mask checks that both NEW_TASK and CLEAR_TASK are set while allowing any other flags, so
    // the relaunch replaces whatever task held the old TWA.
    val fresh = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    assertEquals(fresh, relaunch.flags and fresh)

    // Feeding the relaunch back into the launcher shows that the to page becomes its data and that
    // the just-stored clay look colours it.
    val twa = launch(relaunch).second
    assertEquals(Uri.parse("https://app.vitals.example/visits"), twa.data)
    assertEquals(colors(R.color.bar_clay_light, R.color.bar_clay_light), bars(twa))
  }

  @Test
  fun barsLinkPassesOnlyHttpsPagesOnTheAppHostAndStoresNothingOffThePattern() {
    // Both the plain-http URL and the other host are dropped, leaving the relaunch with no data.
    for (to in listOf("http://app.vitals.example/visits", "https://elsewhere.example/visits")) {
      val relaunch = shadowOf(openBarsLink("bars=mono.dark&to=$to")).nextStartedActivity
      assertNull(relaunch.data)
    }
    // A look off the pattern finishes the activity without starting anything.
    val bad = openBarsLink("bars=Bad!")
    assertTrue(bad.isFinishing)
    assertNull(shadowOf(bad).nextStartedActivity)
    // mono.dark was stored by the loop above even though its to pages were refused, so the look is
    // saved independently of the page check.
    assertEquals("mono.dark", prefs.getString("bars", null))
  }

  @Test
  @Config(qualifiers = "w1080dp-h2400dp-mdpi")
  fun splashIsCentredOnTheDisplay() {
    val (launcher, _) = launch()
    // getValues fills the 3x3 matrix row by row. At mdpi one pixel is one dp, so centring 400x400
    // gives ((1080-400)/2, (2400-400)/2) = (340, 1000).
    val values = FloatArray(9).also { launcher.getSplashImageTransformationMatrix().getValues(it) }
    // 1080x2400 display, no insets here, 400x400 splash.
    assertArrayEquals(floatArrayOf(340f, 1000f), floatArrayOf(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]), 0f)
  }
}
