/*
 * Runs the migration end to end under Robolectric, with /sdcard as external storage. Files are
 * laid out under DCIM/Xcamera, the duration screen scans them, and ProcessActivity binds to and
 * starts XCAMMigrationService. The tests check where files land, the media-scanner broadcasts, the
 * notification and the end code handed to EndActivity. startMigration plays the host's part in the
 * order binding needs, endCode waits for the run to finish, and HoldingNotificationManager freezes
 * the service's worker at a chosen progress text.
 */
package com.symetro.export

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdcard = File("/sdcard")
    private lateinit var existing: Set<File>

    @Before
    fun useSdcardAsExternalStorage() {
        // The service writes to /sdcard itself; on a device that is the external storage.
        existing = if (sdcard.exists()) sdcard.walk().toSet() else emptySet()
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        // Registers the two extensions the tests use in the shadow MIME map, so lookups by
        // extension return image/jpeg and video/mp4.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
    }

    @After
    fun removeWhatTheTestMade() {
        // Only files missing from the snapshot taken in @Before are deleted. Bottom-up order
        // removes a folder's contents before the folder itself, whose delete would fail while it
        // still holds files.
        sdcard.walkBottomUp().filter { it !in existing }.forEach { it.delete() }
    }

    /**
     * Scans as the duration screen does and opens the processing screen from its Continue; then
     * does the host's part: creates the service, hands its binder to bindService and delivers the
     * start intent.
     */
    private fun startMigration(): ProcessActivity {
        val duration = scanned()
        duration.clickButton(R.string.Continue)
        val service = Robolectric.buildService(XCAMMigrationService::class.java).create()
        // Registered before ProcessActivity is set up, so its bindService is answered with this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, XCAMMigrationService::class.java), service.get().onBind(null))
        val activity = Robolectric.buildActivity(ProcessActivity::class.java, shadowOf(duration).nextStartedActivity).setup().get()
        // Runs what setup posted to the main looper, such as the service connection, before the
        // start intent is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        // The intent ProcessActivity passed to startService, delivered by hand with start id 1.
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        return activity
    }

    /** The code that the processing screen hands the end screen when the run is over. */
    private fun endCode(activity: ProcessActivity): Int {
        runMainLooperUntil("the end of the run") { activity.isFinishing }
        // Runs anything still queued, so the EndActivity intent has been recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val end = shadowOf(activity).nextStartedActivity
        assertEquals(EndActivity::class.java.name, end.component!!.className)
        // -1 marks an intent with no "cancelled" extra, so such an intent fails the checks against
        // 0 and 1.
        return end.getIntExtra("cancelled", -1)
    }

    @Test
    fun migrationPutsEachFileInItsFolderAndEndsDone() {
        picture("Picture/2024/photo.jpg")
        video("XStory/story.mp4", 30, 5_000_000)
        video("Video/EXPORTED VIDEOS/exported.mp4", 30, 5_000_000)
        video("Video/ROOT VIDEOS/root.mp4", 30, 5_000_000)
        // Has the same name as the ROOT VIDEOS file; the text written here tells the two apart at
        // the destination.
        video("Video/EXPORTED VIDEOS/root.mp4", 30, 5_000_000).writeText("exported copy")

        val activity = startMigration()
        assertEquals(0, endCode(activity))
        val moved = listOf("DCIM/Camera/Photos/photo.jpg", "Movies/X-Story/story.mp4",
            "DCIM/Camera/Videos/exported.mp4", "DCIM/Camera/Videos/root.mp4").map { File(sdcard, it) }
        moved.forEach { assertTrue("$it", it.exists()) }
        // moved[3] holds the exported copy, not the ROOT VIDEOS file of the same name.
        assertEquals("exported copy", moved[3].readText())
        assertFalse(xcamera.exists())
        val announced = shadowOf(app).broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        // Compared as sets: every moved file is announced, nothing else is, and order does not
        // count.
        assertEquals(moved.map { it.path }.toSet(), announced.map { it.data!!.path }.toSet())

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.MigrationEnd), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(0, notification.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals(ProcessActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Five inputs, counting both root.mp4 files, although only four destinations exist.
        assertEquals("${app.getString(R.string.File)} 5/5", activity.findViewById<TextView>(R.id.fileIndex).text.toString())
        assertEquals(NotificationManagement.PROGRESS_MAX, activity.findViewById<ProgressBar>(R.id.progressbarTotal).progress)
        assertEquals("100%", activity.findViewById<TextView>(R.id.totalPct).text.toString())
    }

    @Test
    @Config(shadows = [HoldingNotificationManager::class])
    fun cancelStopsAfterTheCurrentFileAndLeavesTheRest() {
        listOf("a", "b", "c").forEach { picture("Picture/$it.jpg") }
        // Set before the service starts, so its worker blocks when it posts the "2/3" progress
        // text.
        HoldingNotificationManager.hold("${app.getString(R.string.File)} 2/3")

        val activity = startMigration()
        // The worker is now held inside notify for the "2/3" text, so Cancel arrives while the
        // second file is current.
        assertTrue(HoldingNotificationManager.reached.await(10, TimeUnit.SECONDS))
        activity.clickButton(R.string.Cancel)
        // super.notify ran before the hold, so the empty list shows that Cancel removed a posted
        // notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loadingPanel).visibility)
        HoldingNotificationManager.release.countDown()

        assertEquals(1, endCode(activity))
        val files = FileEnumeration.instance!!.mediaList.map { File(it.path) }
        // In mediaList order: a and b are gone from DCIM/Xcamera, and c is still there.
        assertEquals(listOf(false, false, true), files.map { it.exists() })
        files.take(2).forEach { assertTrue(File(sdcard, "DCIM/Camera/Photos/${it.name}").exists()) }
    }

    @Test
    fun rootVideosAreConvertedOneAtATimeBeforeTheEnd() {
        val roots = listOf("a", "b").map { video("Video/ROOT VIDEOS/$it.mp4", 30, 5_000_000) }
        val activity = startMigration()
        assertEquals(0, endCode(activity))
        // Checked after the end code, so both conversions had finished and removed their inputs by
        // then.
        roots.forEach { assertFalse("$it", it.exists()) }
        assertFalse(xcamera.exists())
    }

    @Test
    fun backBeforeTheServiceConnectsHidesTheWait() {
        picture("Picture/a.jpg")
        // Fills FileEnumeration, so ProcessActivity does not take the empty-list path back to
        // MainActivity.
        scanned()
        // bindService now fails, so the back press happens with no service ever connected.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, XCAMMigrationService::class.java))
        val activity = Robolectric.buildActivity(ProcessActivity::class.java).setup().get()
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loadingPanel).visibility)
    }

    @Test
    fun completedTranscodeDeletesItsInputAndFailedOneKeepsIt() {
        val root = video("Video/ROOT VIDEOS/root.mp4", 30, 5_000_000)
        val service = Robolectric.buildService(XCAMMigrationService::class.java).create().get()
        // Started for real from a thread with no looper: doTranscode returns once the
        // transcoder's report has run on the main looper.
        val worker = thread { service.doTranscode(root.path) }
        runMainLooperUntil("the transcoder's report") { !worker.isAlive }
        assertFalse(root.exists())
        // The toast names the destination under DCIM/Camera/Videos, built from /sdcard and the
        // input's file name.
        assertTrue(ShadowToast.showedToast("transcoded file placed on /sdcard/DCIM/Camera/Videos/root.mp4"))
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).broadcastIntents.last().action)

        // The same input again, failed as the device's codecs may fail it.
        root.writeText("again")
        // Called directly with no transcoder running; the looper is then idled so the posted toast
        // is shown.
        service.onTranscodeFailed(IllegalStateException("no codec"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(root.exists())
        assertTrue(ShadowToast.showedToast("Transcoder error occurred. no codec"))
    }

    @Test
    fun emptyListReturnsToTheIntroAndStartsNoService() {
        FileEnumeration.instance!!.clear()
        val activity = Robolectric.buildActivity(ProcessActivity::class.java).setup().get()
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Exact equality, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.isFinishing)
    }
}

/** The host's notification manager, holding the thread that posts the held text until released. */
@Implements(NotificationManager::class)
class HoldingNotificationManager : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        // Recorded first, so allNotifications already includes the held notification while its
        // thread waits.
        super.notify(tag, id, notification)
        if (notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == held) {
            reached.countDown()
            // Blocks the posting thread for at most 10 s, until the test counts down release.
            release.await(10, TimeUnit.SECONDS)
        }
    }

    companion object {
        private var held: String? = null
        lateinit var reached: CountDownLatch
        lateinit var release: CountDownLatch

        /**
         * Must run before the notification is posted; fresh latches on each call keep one test's
         * waits from carrying into another.
         */
        fun hold(text: String) {
            held = text
            reached = CountDownLatch(1)
            release = CountDownLatch(1)
        }
    }
}
