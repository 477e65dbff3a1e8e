/*
 * Shows export progress for the media in FileEnumeration. onCreate resets both bars to
 * 0..PROGRESS_MAX; with media present it binds to and starts XCAMMigrationService, otherwise it
 * returns to MainActivity in a fresh task. On connection, the service is stored in
 * XCAMMigrationService.instance and this activity is registered as its callbacks, so the service
 * then drives the screen through progress and endDialog. Back and the cancel button both cancel
 * the service and unbind; onDestroy also clears notifications and unbinds. The bound flag is
 * shared by the connection, cancelButton and onDestroy so that unbindService runs at most once.
 */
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

class ProcessActivity : AppCompatActivity(), ServiceCallbacks {
    /**
     * True between onServiceConnected and the first unbind or disconnect.
     */
    private var bound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_processing)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val title = findViewById<TextView>(R.id.main_toolbar_title)
        title.setText(R.string.Exportation)
        // Cleared so that cancelButton finds no service until this screen's binding connects
        // again.
        XCAMMigrationService.instance = null
        findViewById<TextView>(R.id.totalPct).text = ""
        findViewById<ProgressBar>(R.id.progressbar).min = 0
        findViewById<ProgressBar>(R.id.progressbar).progress = 0
        findViewById<ProgressBar>(R.id.progressbar).max =
            NotificationManagement.PROGRESS_MAX
        findViewById<ProgressBar>(R.id.progressbarTotal).min = 0
        findViewById<ProgressBar>(R.id.progressbarTotal).progress = 0
        findViewById<ProgressBar>(R.id.progressbarTotal).max =
            NotificationManagement.PROGRESS_MAX
        val fileEnumeration = FileEnumeration.instance
        // Only a non-empty mediaList starts the export.
        if (fileEnumeration!!.mediaList.size != 0) {
            val migrationService = Intent(this, XCAMMigrationService::class.java)
            bindService(
                migrationService, serviceConnection,
                BIND_AUTO_CREATE
            )
            // Starting the service as well as binding it keeps it running after unbindService,
            // until it is stopped.
            startService(migrationService)
            findViewById<TextView>(R.id.fileIndex).text = ""
        } else {
            val backMainIntent = Intent(this, MainActivity::class.java)
            // Clearing the task leaves MainActivity as the only activity, so back does not return
            // here.
            backMainIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(backMainIntent)
            finish()
        }
    }

    /**
     * Back behaves like the cancel button instead of leaving the screen.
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
        // Clears notifications through the system manager and through the shared instance; the
        // second call does nothing if init was never run.
        val mNotificationManager = applicationContext
            .getSystemService(NotificationManager::class.java)
        mNotificationManager.cancelAll()
        NotificationManagement.instance!!.cancel()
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
        // instance is set only once the binding has connected; before that there is no service
        // here to cancel. The bound flag keeps a second call from unbinding twice.
        XCAMMigrationService.instance?.cancel()
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
        val mNotificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The loading panel is hidden and all of the app's notifications are removed right away,
        // without waiting for the service to finish.
        val loadingPanel = findViewById<RelativeLayout>(R.id.loadingPanel)
        loadingPanel.visibility = View.INVISIBLE
        mNotificationManager.cancelAll()
    }

    /**
     * cancelled travels as an int extra, 1 or 0, and the new task replaces this screen.
     */
    override fun endDialog(cancelled: Boolean) {
        val gotoEndActivity = Intent(this, EndActivity::class.java)
        if (cancelled)
            gotoEndActivity.putExtra("cancelled", 1)
        else
            gotoEndActivity.putExtra("cancelled", 0)
        gotoEndActivity.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(gotoEndActivity)
        finish()
    }

    /**
     * value is the current file's progress on the 0..PROGRESS_MAX scale. On the first call, isInit
     * switches from 0 to 1 and the notification gets a PendingIntent that reopens this screen; its
     * request code is the current time cut down to an Int.
     */
    override fun progress(value: Int) {
        if (XCAMMigrationService.instance!!.isInit == 0) {
            XCAMMigrationService.instance!!.isInit = 1
            val notifyIntent = Intent(applicationContext, ProcessActivity::class.java)
            val notifyPendingIntent = PendingIntent.getActivity(
                applicationContext,
                System.currentTimeMillis().toInt(), notifyIntent, 0
            )
            NotificationManagement.instance!!.setContentIntent(notifyPendingIntent)
        }
        // After a cancel is requested, no further updates reach the views.
        if (!XCAMMigrationService.instance!!.cancelProcess) {
            if (XCAMMigrationService.instance!!.nbFiles > 0) {
                val numFile = XCAMMigrationService.instance!!.numFile
                findViewById<TextView>(R.id.fileIndex).text = (getString(R.string.File) + " "
                        + (numFile + 1) + "/" + XCAMMigrationService.instance!!.nbFiles)
                var offset = 0
                // frameArray holds running frame totals per file, so the previous entry is where
                // this file starts: with frameArray [100, 300], totalFrames 300, numFile 1 and
                // value 500, offset is 100, frameCurrentFile 200, the position 200*500/1000+100 =
                // 200, ratio 200*1000/300 = 666, shown as 66%.
                if (numFile > 0) offset += XCAMMigrationService.instance!!.frameArray[numFile - 1]!!
                val frameCurrentFile = XCAMMigrationService.instance!!.frameArray[numFile]!! - offset
                // A file with zero frames counts as one frame.
                var relativeProgressPos = ((if (frameCurrentFile == 0) 1 else frameCurrentFile)
                        * value / NotificationManagement.PROGRESS_MAX)
                relativeProgressPos += offset
                // With no frames in total, the overall bar shows full.
                val ratio = if (XCAMMigrationService.instance!!.totalFrames == 0) NotificationManagement.PROGRESS_MAX
                else relativeProgressPos * NotificationManagement.PROGRESS_MAX / XCAMMigrationService.instance!!.totalFrames
                findViewById<ProgressBar>(R.id.progressbarTotal).setProgress(
                    ratio,
                    true
                )
                findViewById<ProgressBar>(R.id.progressbar).setProgress(
                    value,
                    true
                )
                findViewById<TextView>(R.id.totalPct).text =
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
            val binder = service as XCAMMigrationService.LocalBinder
            XCAMMigrationService.instance = binder.service
            bound = true
            XCAMMigrationService.instance!!.setCallbacks(this@ProcessActivity) // register
        }

        // The system calls this only when the service is lost unexpectedly, not on unbindService;
        // instance stays set.
        override fun onServiceDisconnected(arg0: ComponentName) {
            bound = false
        }
    }
}
