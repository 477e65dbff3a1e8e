/*
 * Builds EndActivity with a given "cancelled" code and checks the text each code shows and what
 * Quit does. After code 0, Quit clears notifications and disables MainActivity through the package
 * manager; after code 1, MainActivity keeps its default state. Both cases finish the activity.
 */
package com.symetro.export

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EndActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The intent carries only the "cancelled" extra; setup() drives the activity through create,
     * start and resume.
     */
    private fun end(code: Int) = Robolectric.buildActivity(
        EndActivity::class.java, Intent(app, EndActivity::class.java).putExtra("cancelled", code)
    ).setup().get()

    private fun mainActivityState() =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, MainActivity::class.java))

    @Test
    fun eachCodeShowsItsText() {
        mapOf(0 to R.string.MigrationDoneDescription, 1 to R.string.MigrationCancelledDescription, 2 to R.string.EmptyFolder)
            .forEach { (code, text) ->
                assertEquals(app.getString(text), end(code).findViewById<TextView>(R.id.textView2).text.toString())
            }
    }

    @Test
    fun quitAfterADoneRunClearsNotificationsAndDisablesMainActivity() {
        NotificationManagement.instance!!.init(app)
        // Posts a notification first, so the empty list checked after Quit shows that Quit removed
        // it.
        NotificationManagement.instance!!.set(app.getString(R.string.MigrationEnd), "", -1)
        val activity = end(0)
        activity.clickButton(R.string.Quit)
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mainActivityState())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun quitAfterACancelledRunKeepsMainActivity() {
        val activity = end(1)
        activity.clickButton(R.string.Quit)
        // DEFAULT means the setting was never changed, not merely that the component is enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, mainActivityState())
        assertTrue(activity.isFinishing)
    }
}
