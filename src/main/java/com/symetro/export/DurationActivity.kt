/*
 * Estimates how long an export will take and shows the estimate before the user continues. On each
 * resume, a background coroutine rescans the camera folders into the shared FileEnumeration list
 * while holding a lock on it. It then sums a cost in milliseconds for each item and formats the
 * total as hours, minutes and seconds. Next, the main thread hides the loading panel, enables the
 * process button and shows the text. If the scan found nothing, EndActivity is opened with code 2
 * instead.
 */
package com.symetro.export

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class DurationActivity : AppCompatActivity() {
    var totalDuration = 0
    val TAG: String = "DurationActivity"
    /**
     * Costs are in milliseconds: an item with no frames to convert counts 10, and a video with
     * frames counts 100 plus 41 per frame.
     */
    val perMove : Int = 10
    val videoBaseDuration : Int = 100
    val perVideoFrameDuration : Int = 41
    /**
     * Set by calculateDuration on the background thread and read in the posted UI runnable, which
     * is queued only after it is set.
     */
    lateinit var durationString: String
    fun calculateDuration() {
                val fileEnumeration = FileEnumeration.instance!!
                // The list lives in a singleton and keeps its contents between calls, so without
                // clearing, each resume would count earlier items again.
                fileEnumeration.clear()
                var path: String
                //video folder -- root videos
                path = Environment.getExternalStorageDirectory().toString() + "/DCIM/Xcamera/Video/ROOT VIDEOS"
                fileEnumeration.browseFiles(path)
                //picture folder
                path =
                    Environment.getExternalStorageDirectory().toString() + "/DCIM/Xcamera/Picture/"
                fileEnumeration.browseFiles(path)
                //story folder
                path =
                    Environment.getExternalStorageDirectory().toString() + "/DCIM/Xcamera/XStory/"
                fileEnumeration.browseFiles(path)
                //exported video folder
                path =
                    Environment.getExternalStorageDirectory().toString() + "/DCIM/Xcamera/Video/EXPORTED VIDEOS/"
                fileEnumeration.browseFiles(path)
                val msList = fileEnumeration.mediaList.iterator();
                var duration = 0
                while (msList.hasNext()) {
                    val m : FileEnumeration.MediaInfo = msList.next();
                    if (m.nbFrames > 0) {
                        // For example, 360 frames cost 360 * 41 + 100 = 14860 ms.
                        duration += m.nbFrames * perVideoFrameDuration + videoBaseDuration
                    }
                    else {
                        duration += perMove
                    }
                }
                // Integer division drops the leftover milliseconds, so 14860 ms shows as 14s.
                var seconds : Int = duration / 1000
                var h = 0
                var m = 0
                var result = ""
                // The comparisons are strict: exactly 3600 s gives 60m0s, exactly 60 s gives 60s,
                // and 3725 s gives 1h2m5s.
                if (seconds > 3600) {
                    h = seconds / 3600
                    seconds -= h * 3600
                    result += h.toString() + "h"
                }
                if (seconds > 60) {
                    m = seconds / 60
                    seconds -= m * 60
                    result += m.toString() + "m"
                }
                durationString = result + seconds.toString() + "s"
    }
    override fun onResume() {
        super.onResume();
        // async with no dispatcher given runs off the main thread, so the file scan does not block
        // the UI; views are touched only in the runnable posted to the main looper.
        GlobalScope.async {
            // One scan at a time: a resume during a running scan waits for it, since both fill
            // the same shared list, and the count is taken before another scan can clear it.
            val found = synchronized(FileEnumeration.instance!!) {
                calculateDuration()
                FileEnumeration.instance!!.mediaList.size
            }
            val mainThread = Handler(Looper.getMainLooper())
            mainThread.post(Runnable {
                val layout = findViewById<RelativeLayout>(R.id.loadingPanel);
                layout.setVisibility(View.INVISIBLE)
                val button = findViewById<Button>(R.id.ProcessButton)
                button.setEnabled(true)
                val view = findViewById<TextView>(R.id.DurationMsLabel);
                view.text = durationString
                if (found == 0) {
                    openEndDialog()
                }
            })
        }
    }
    internal fun openEndDialog() {
        val intent = Intent(this,EndActivity::class.java)
        intent.putExtra("cancelled", 2)
        // Clearing the task removes this activity and everything under it from the back stack, so
        // pressing back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_duration)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar));
        findViewById<TextView>(R.id.main_toolbar_title).setText(R.string.Duration)
    }
    fun continueButton(v: View) {
        val intent = Intent(this,ProcessActivity::class.java)
        startActivity(intent)
        finish()
    }
}
