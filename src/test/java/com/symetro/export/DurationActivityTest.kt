/*
 * Robolectric tests of the duration screen. Files are laid out under DCIM/Xcamera with the
 * TestSupport helpers, and the screen's background scan fills FileEnumeration and posts a time
 * estimate. The tests then read the label, the list and the next started activity. In one test
 * HoldingMediaMetadataRetriever replaces the media framework, so two overlapping scans can be held
 * and released in a chosen order.
 */
package com.symetro.export

import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DurationActivityTest {
    @Test
    fun scanShowsTheEstimateAndContinueOpensProcessing() {
        video("Video/ROOT VIDEOS/done.mp4", 30, 10_000_000)
        video("Video/EXPORTED VIDEOS/done.mp4", 30, 10_000_000)
        video("Video/ROOT VIDEOS/2024/raw.mp4", 30, 3_000_500_000)
        video("XStory/story.mp4", 30, 5_000_000)
        picture("Picture/a.jpg")
        picture("Picture/2024/b.jpg")

        val activity = scanned()
        // raw.mp4 alone is converted: 3000 whole seconds at 30 fps, 90000 * 41 + 100 ms; the five
        // others are moved, 10 ms each: 3690150 ms in all.
        assertEquals("1h1m30s", activity.findViewById<TextView>(R.id.DurationMsLabel).text.toString())
        val media = FileEnumeration.instance!!.mediaList
        // Only the ROOT VIDEOS file gets a frame count above zero; the exported and XStory videos
        // are counted as moves.
        assertEquals(listOf(90000), media.map { it.nbFrames }.filter { it > 0 })
        // A picture in a subfolder is listed with the 4x3 size read from the JPEG that picture()
        // wrote.
        assertTrue(media.any { it.path.endsWith("/b.jpg") && it.resX == 4 && it.resY == 3 })
        assertTrue(activity.findViewById<View>(R.id.ProcessButton).isEnabled)

        activity.clickButton(R.string.Continue)
        assertEquals(ProcessActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [HoldingMediaMetadataRetriever::class])
    fun resumingDuringTheScanCountsEachFileOnce() {
        video("Video/ROOT VIDEOS/raw.mp4", 30, 10_000_000)
        picture("Picture/a.jpg")
        val controller = Robolectric.buildActivity(DurationActivity::class.java).setup()
        val label = controller.get().findViewById<TextView>(R.id.DurationMsLabel)
        // Blocks until the first scan is inside setDataSource for the video, so the pause and
        // resume below land mid-scan.
        assertTrue(HoldingMediaMetadataRetriever.entered[0].await(10, TimeUnit.SECONDS))
        controller.pause().resume()
        // The second scan reaches the video at once only if it does not wait for the first.
        HoldingMediaMetadataRetriever.entered[1].await(1, TimeUnit.SECONDS)
        HoldingMediaMetadataRetriever.gates[0].countDown()
        runMainLooperUntil("the first scan") { controller.get().findViewById<View>(R.id.loadingPanel).visibility != View.VISIBLE }
        // Cleared so that the wait below passes only when the second scan posts its estimate.
        label.text = ""
        HoldingMediaMetadataRetriever.gates[1].countDown()
        runMainLooperUntil("the second scan") { label.text.isNotEmpty() }
        // 300 frames * 41 + 100 ms and 10 ms for the picture: 12410 ms.
        assertEquals("12s", label.text.toString())
        // Two entries, one per file, although two scans walked the same files.
        assertEquals(2, FileEnumeration.instance!!.mediaList.size)
    }

    @Test
    fun emptyFoldersEndOnTheEmptyFolderText() {
        // A plain file where a folder is looked for holds nothing to export.
        File(xcamera, "XStory").apply { parentFile!!.mkdirs() }.writeText("")
        val activity = scanned()
        // The empty scan goes straight to EndActivity; its intent is handed to EndActivity below,
        // so the text shown is the one that intent selects.
        val end = shadowOf(activity).nextStartedActivity
        assertEquals(EndActivity::class.java.name, end.component!!.className)
        val endActivity = Robolectric.buildActivity(EndActivity::class.java, end).setup().get()
        assertEquals(activity.getString(R.string.EmptyFolder), endActivity.findViewById<TextView>(R.id.textView2).text.toString())
    }
}

/** The media framework, holding the first and second video reads until each gate opens. */
@Implements(MediaMetadataRetriever::class)
class HoldingMediaMetadataRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        // Numbers each call. The first two video reads signal their latch and then block for up to
        // 10 s on their gate; later reads go straight through.
        val call = calls++
        if (call < 2) {
            entered[call].countDown()
            gates[call].await(10, TimeUnit.SECONDS)
        }
        super.setDataSource(path)
    }

    companion object {
        /**
         * Kept in the companion so the count and latches span every retriever the scans create,
         * and the test reaches them through the class.
         */
        @Volatile private var calls = 0
        val entered = listOf(CountDownLatch(1), CountDownLatch(1))
        val gates = listOf(CountDownLatch(1), CountDownLatch(1))
    }
}
