/*
 * Shows the intro screen: it sets up the toolbar, title and a link-bearing text, then checks
 * whether the package named com.symetro.export is installed and opens a store listing in the
 * browser if it is not. It also asks the update service whether an update is available, and starts
 * an immediate in-app update flow if one is. It requests both storage permissions when either is
 * missing. The OK button starts DurationActivity.
 */
package com.symetro.export

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class MainActivity : AppCompatActivity() {
    /**
     * Request code sent with the storage permission request; the system reports the user's answer
     * back to the activity under this number.
     */
    private val STORAGE_REQUEST_CODE = 1

    /**
     * Below API 23, permissions are granted at install time, so this returns true without
     * checking; from API 23 it is true only if every listed permission is granted, and also true
     * for an empty list because all() on nothing is true.
     */
    fun Activity.isHasPermission(vararg permissions: String): Boolean {
        val resultPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.all { applicationContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        } else {
            true
        }

        return resultPermission
    }

    /**
     * Thin wrapper: the request runs asynchronously and shows the system dialog, so this returns
     * before the user answers; requestCode must be zero or more.
     */
    fun Activity.askPermission(
        permissions: Array<out String>,
        @IntRange(from = 0) requestCode: Int
    ) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    /**
     * Returns true when getApplicationInfo finds the package, and false when it throws
     * NameNotFoundException.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        var res=false
        try {
            val appInfo = packageManager.getApplicationInfo(packagename, 0)
            Log.d("MainActivity", "applicationinfo = " + appInfo)
            res = true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("MainActivity", "applicationinfo failed")
        }
        return res
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // When the lookup fails, an ACTION_VIEW intent opens the store listing and the activity is
        // finished.
        val isInstalled = isPackageInstalled("com.symetro.export", packageManager)
        if (!isInstalled) {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.prowebce138212CECECROSSCALL.android")
            )
            startActivity(browserIntent)
            finish()
        }

        val principal = findViewById<TextView>(R.id.main_toolbar_title)
        principal.setText(R.string.Intro)
        // LinkMovementMethod makes links in textView2 respond to taps, shown in red.
        with(findViewById<TextView>(R.id.textView2)) {
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(Color.rgb(255, 39, 39));
        }

        // Both storage permissions are checked and requested together at the end of onCreate; the
        // update check below runs first, but its listener fires later, only when an update is
        // available and the immediate type is allowed.
        val androidPermissions =
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        // Creates instance of the manager.
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        // Returns a task that you use to check for an update.
        val appUpdateInfoTask = appUpdateManager.getAppUpdateInfo()

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // Request the update.
                appUpdateManager.startUpdateFlowForResult(
                    // Pass the info returned by 'getAppUpdateInfo()'.
                    appUpdateInfo,
                    // The type of update requested.
                    AppUpdateType.IMMEDIATE,
                    // The current activity making the update request.
                    this,
                    // Include a request code to later monitor this update request.
                    1
                )
            }
        }

        // Asks for the whole array if any one permission is missing, so already granted ones are
        // asked again.
        if (!isHasPermission(*androidPermissions)) {
            askPermission(androidPermissions, STORAGE_REQUEST_CODE)
        }
    }

    /**
     * Takes a View to fit the click-handler signature; v is not read.
     */
    fun disclaimerOKButton(v: View) {
        startActivity(Intent(this, DurationActivity::class.java))
    }
}
