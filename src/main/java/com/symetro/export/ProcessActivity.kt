package com.symetro.export

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Shows export progress that XCAMMigrationService reports through ServiceCallbacks.
 */
class ProcessActivity : AppCompatActivity(), ServiceCallbacks {
    private var bound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_processing)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val title = findViewById<View>(R.id.main_toolbar_title) as TextView
        title.setText(R.string.Exportation)
        // Clears the shared instance so that only onServiceConnected of this binding sets it
        // again.
        XCAMMigrationService.instance = null
        (findViewById<View>(R.id.totalPct) as TextView).text = ""
        (findViewById<View>(R.id.progressbar) as ProgressBar).min = 0
        (findViewById<View>(R.id.progressbar) as ProgressBar).progress = 0
        (findViewById<View>(R.id.progressbar) as ProgressBar).max =
            NotificationManagement.Companion.PROGRESS_MAX
        (findViewById<View>(R.id.progressbarTotal) as ProgressBar).min = 0
        (findViewById<View>(R.id.progressbarTotal) as ProgressBar).progress = 0
        (findViewById<View>(R.id.progressbarTotal) as ProgressBar).max =
            NotificationManagement.Companion.PROGRESS_MAX
        val fileEnumeration = FileEnumeration.instance
        // With nothing to export, the service is not started. The user goes back to MainActivity
        // in a fresh task.
        if (fileEnumeration!!.mediaList.size != 0) {
            val migrationService = Intent(this, XCAMMigrationService::class.java)
            bindService(
                migrationService, serviceConnection,
                BIND_AUTO_CREATE
            )
            // Starting the service as well as binding keeps it running after unbindService.
            startService(migrationService)
            (findViewById<View>(R.id.fileIndex) as TextView).text = ""
        } else {
            val backMainIntent = Intent(this, MainActivity::class.java)
            backMainIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(backMainIntent)
            finish()
        }
    }

    /**
     * Back behaves exactly like the cancel button.
     */
    override fun onBackPressed() {
        val cancelButton = findViewById<Button>(R.id.CancelButton)
        cancelButton(cancelButton)
    }

    override fun onStart() {
        super.onStart()
        Log.v("ProcessActivity", "onStart")
    }

    override fun onDestroy() {
        val mNotificationManager = applicationContext
            .getSystemService(NotificationManager::class.java)
        // Removes all notifications of the app, including the ongoing progress one.
        mNotificationManager.cancelAll()
        NotificationManagement.Companion.instance!!.cancel()
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
        Log.v("ProcessActivity", "onDestroy")
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    fun cancelButton(v: View) {
        val myService = Intent(this, XCAMMigrationService::class.java)
        // instance is set only once the binding has connected; before that there is no service
        // here to cancel. The bound flag keeps a second call from unbinding twice.
        XCAMMigrationService.Companion.instance?.cancel()
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
        val mNotificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val loadingPanel = findViewById<RelativeLayout>(R.id.loadingPanel)
        loadingPanel.visibility = View.INVISIBLE
        mNotificationManager.cancelAll()
    }

    override fun endDialog(cancelled: Boolean) {
        val gotoEndActivity = Intent(this, EndActivity::class.java)
        // EndActivity receives "cancelled" as 1 or 0. The cleared new task keeps Back from
        // returning here.
        if (cancelled)
            gotoEndActivity.putExtra("cancelled", 1)
        else
            gotoEndActivity.putExtra("cancelled", 0)
        gotoEndActivity.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(gotoEndActivity)
        finish()
    }

    override fun progress(value: Int) {
        // The first report attaches a tap action that reopens this activity. isInit limits this to
        // once per service instance. The time-based request code gives a distinct PendingIntent.
        if (XCAMMigrationService.Companion.instance!!.isInit == 0) {
            XCAMMigrationService.Companion.instance!!.isInit = 1
            val notifyIntent = Intent(applicationContext, ProcessActivity::class.java)
            val notifyPendingIntent = PendingIntent.getActivity(
                applicationContext,
                System.currentTimeMillis().toInt(), notifyIntent, 0
            )
            NotificationManagement.Companion.instance!!.setContentIntent(notifyPendingIntent)
        }
        if (!XCAMMigrationService.Companion.instance!!.cancelProcess) {
            if (XCAMMigrationService.Companion.instance!!.nbFiles > 0) {
                val numFile = XCAMMigrationService.Companion.instance!!.numFile
                (findViewById<View>(R.id.fileIndex) as TextView).text = (getString(R.string.File) + " "
                        + (numFile + 1) + "/" + XCAMMigrationService.Companion.instance!!.nbFiles)
                // frameArray[numFile - 1] is added as the frames finished before the current file.
                var offset = 0
                if (numFile > 0) offset += XCAMMigrationService.Companion.instance!!.frameArray[numFile - 1]!!
                val frameCurrentFile = XCAMMigrationService.Companion.instance!!.frameArray[numFile]!! - offset
                // A file with zero frames counts as one. Example: 200 frames at value 500 gives
                // 100, plus offset 300. With 1000 total frames the ratio is 400, shown as 40%.
                var relativeProgressPos = ((if (frameCurrentFile == 0) 1 else frameCurrentFile)
                        * value / NotificationManagement.Companion.PROGRESS_MAX)
                relativeProgressPos += offset
                // With no frames in total the overall bar shows full.
                val ratio = if (XCAMMigrationService.Companion.instance!!.totalFrames == 0) NotificationManagement.Companion.PROGRESS_MAX
                else relativeProgressPos * NotificationManagement.Companion.PROGRESS_MAX / XCAMMigrationService.Companion.instance!!.totalFrames
                (findViewById<View>(R.id.progressbarTotal) as ProgressBar).setProgress(
                    ratio,
                    true
                )
                (findViewById<View>(R.id.progressbar) as ProgressBar).setProgress(
                    value,
                    true
                )
                (findViewById<View>(R.id.totalPct) as TextView).text =
                    (ratio / 10).toString() + "%"
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            service: IBinder
        ) { // We've bound to XCAMMigrationService, cast the IBinder and get its instance
            // The binder can be cast directly only because the service runs in this process.
            val binder = service as XCAMMigrationService.LocalBinder
            XCAMMigrationService.Companion.instance = binder.service
            bound = true
            // From here on progress and endDialog calls reach this activity.
            XCAMMigrationService.Companion.instance!!.setCallbacks(this@ProcessActivity) // register
        }

        // Called only when the connection is lost unexpectedly, not after unbindService.
        override fun onServiceDisconnected(arg0: ComponentName) {
            bound = false
        }
    }
}
