/*
 * Shows the closing screen of the export flow and lets the user quit. The "cancelled" extra picks
 * the message: 0 done, 1 cancelled, 2 empty folder. Quitting clears the app's notifications and,
 * unless the run was cancelled, disables MainActivity.
 */
package com.symetro.export

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class EndActivity : AppCompatActivity() {
    private var endValue : Int = 0;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end)
        // The activity must be started with extras, since the !! throws when there are none; a
        // missing key reads as 0, which shows the done message.
        val extras = intent!!.extras

        endValue = extras!!.getInt("cancelled", 0)
        // Any other value leaves the text view as the layout defines it.
        when (endValue) {
            0 -> {
                val textView = findViewById<TextView>(R.id.textView2)
                textView.text = getString(R.string.MigrationDoneDescription)
            }
            1 -> {
                val textView = findViewById<TextView>(R.id.textView2)
                textView.text = getString(R.string.MigrationCancelledDescription)
            }
            2 -> {
                val textView = findViewById<TextView>(R.id.textView2)
                textView.text = getString(R.string.EmptyFolder)
            }
        }
    }
    fun quitButton(v: View) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        // A cancelled run keeps MainActivity enabled; DONT_KILL_APP keeps the process alive while
        // the component state changes.
        if (endValue != 1) {
            val p: PackageManager = this.packageManager
            val componentName = ComponentName(
                this,
                MainActivity::class.java
            )
            p.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
        finish()
    }
}
