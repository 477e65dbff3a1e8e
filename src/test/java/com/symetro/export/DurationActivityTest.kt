package com.symetro.export

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        assertEquals(listOf(90000), media.map { it.nbFrames }.filter { it > 0 })
        assertTrue(media.any { it.path.endsWith("/b.jpg") && it.resX == 4 && it.resY == 3 })
        assertTrue(activity.findViewById<View>(R.id.ProcessButton).isEnabled)

        activity.clickButton(R.string.Continue)
        assertEquals(ProcessActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyFoldersEndOnTheEmptyFolderText() {
        val activity = scanned()
        val end = shadowOf(activity).nextStartedActivity
        assertEquals(EndActivity::class.java.name, end.component!!.className)
        val endActivity = Robolectric.buildActivity(EndActivity::class.java, end).setup().get()
        assertEquals(activity.getString(R.string.EmptyFolder), endActivity.findViewById<TextView>(R.id.textView2).text.toString())
    }
}
