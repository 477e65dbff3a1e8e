/*
 * Helpers shared by the Robolectric tests. They lay out camera files under DCIM/Xcamera, register
 * video metadata with the media extractor shadow, press buttons by their text and pump the main
 * looper until background work has posted its result.
 */
package com.symetro.export

import android.app.Activity
import android.media.MediaFormat
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Clicks the button that shows the given text, as a person would. */
fun Activity.clickButton(text: Int) {
    val found = ArrayList<View>()
    // The match is on contained text and ignores case; single() then fails unless exactly one
    // match is a Button.
    window.decorView.findViewsWithText(found, getString(text), View.FIND_VIEWS_WITH_TEXT)
    (found.single { it is Button }).performClick()
}

/** The camera's folder under Robolectric's external storage. */
val xcamera: File
    get() = File(Environment.getExternalStorageDirectory(), "DCIM/Xcamera")

/** An .mp4 file under DCIM/Xcamera, with track 0 as the device's media framework would read it. */
fun video(path: String, frameRate: Int, durationUs: Long): File {
    val file = File(xcamera, path)
    file.parentFile!!.mkdirs()
    // Writing the path as content makes each file non-empty and distinct, which lets a test tell
    // copies apart.
    file.writeText(path)
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
    format.setLong(MediaFormat.KEY_DURATION, durationUs)
    // Registered under the canonical path with no sample data; track 0 is 1920x1080 AVC.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.canonicalPath), format, ByteArray(0))
    return file
}

/** A real 4x3 .jpg file under DCIM/Xcamera. */
fun picture(path: String): File {
    val file = File(xcamera, path)
    file.parentFile!!.mkdirs()
    ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", file)
    return file
}

/** Runs the main looper, as Android would, until the condition holds (10 s at most). */
fun runMainLooperUntil(what: String, condition: () -> Boolean) {
    // The deadline is 10 s after the first check; the assertion fails the test once it has passed.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("$what did not happen", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives background threads time to post between idles.
        Thread.sleep(5)
    }
}

/** Opens the duration screen and waits for its background scan to post its result. */
fun scanned(): DurationActivity {
    val activity = Robolectric.buildActivity(DurationActivity::class.java).setup().get()
    runMainLooperUntil("the scan") { activity.findViewById<View>(R.id.loadingPanel).visibility != View.VISIBLE }
    return activity
}
