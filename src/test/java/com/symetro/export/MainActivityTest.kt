/*
 * Starts MainActivity from the manifest's launch intent and checks the intro screen. It covers the
 * texts, a storage request made only when storage is not already granted, and OK leading to
 * DurationActivity. It also checks that when the package manager no longer knows the app, the
 * store page opens and the activity finishes. EmptyActivityLifecycleCallbacks lets a test hook a
 * single lifecycle step.
 */
package com.symetro.export

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Order matters, because the request is compared element by element with assertArrayEquals.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Starts the manifest's launcher activity with the intent the launcher sends. */
    private fun launch(): MainActivity {
        // Resolved through the package manager, so the test also fails if the manifest's launcher
        // entry is not MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun introShowsDisclaimerAsksForStorageAndOkOpensDuration() {
        val activity = launch()
        assertEquals(app.getString(R.string.Intro), activity.findViewById<TextView>(R.id.main_toolbar_title).text.toString())
        assertEquals(app.getString(R.string.Disclaimer), activity.findViewById<TextView>(R.id.textView2).text.toString())
        assertArrayEquals(storage, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        activity.clickButton(R.string.OK)
        assertEquals(DurationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // OK starts the next screen without finishing this one.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun grantedStorageIsNotAskedFor() {
        shadowOf(app).grantPermissions(*storage)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun unknownOwnPackageOpensTheStorePageAndFinishes() {
        // Removed once the activity is attached with its theme, just before its onCreate.
        app.registerActivityLifecycleCallbacks(object : EmptyActivityLifecycleCallbacks() {
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Runs after launch() has already resolved the launch intent, so only code from
                // onCreate onward sees the package as missing.
                shadowOf(app.packageManager).removePackage(app.packageName)
            }
        })
        val activity = launch()
        // The rest of onCreate still runs, and asks for storage after the store page is opened.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        val store = started.single { it.action == Intent.ACTION_VIEW }
        assertEquals("play.google.com", store.data!!.host)
        assertTrue(activity.isFinishing)
    }
}

/** Every callback empty, for a test to override the one it needs. */
open class EmptyActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * These seven are the interface's abstract callbacks. The pre- and post- ones, such as
     * onActivityPreCreated, already have empty default bodies, so they need none here.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
