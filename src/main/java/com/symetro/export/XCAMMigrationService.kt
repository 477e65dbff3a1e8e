/*
 * Moves a camera app's media from folders under external storage into the standard gallery
 * folders. Images and already-exported videos are moved as they are, and other videos are
 * transcoded with the Transcoder library. onHandleIntent starts a worker thread that walks
 * FileEnumeration's mediaList and calls doTranscode for each file. transcodeVideo blocks that
 * thread on a CountDownLatch until a listener callback or cancel() counts it down, so files are
 * handled one at a time. Progress goes to a notification and to an optional ServiceCallbacks
 * client bound through LocalBinder, and cancelProcess is shared between cancel() and the worker.
 */
package com.symetro.export

import android.app.IntentService
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.common.TrackStatus
import com.otaliastudios.transcoder.sink.DefaultDataSink
import com.otaliastudios.transcoder.source.FilePathDataSource
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.strategy.TrackStrategy
import com.otaliastudios.transcoder.resize.ExactResizer
import com.otaliastudios.transcoder.validator.DefaultValidator

import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future

class XCAMMigrationService : IntentService("XCAMMigrationService"), TranscoderListener {

    // Binder given to clients
    private val binder = LocalBinder()

    // Registered callbacks
    private var serviceCallbacks: ServiceCallbacks? = null

    /**
     * Running frame totals, one per file. For files with 100, 0 and 50 frames it becomes [100,
     * 101, 151], because a file reporting 0 frames counts as 1.
     */
    lateinit var frameArray: Array<Int?>
    var nbFiles = 0
    var totalFrames = 0
    /**
     * Zero-based index of the file being processed, out of nbFiles.
     */
    var numFile = 0
    var isInit = 0


    /**
     * Reset for each intent and set by cancel(). The worker checks it after each file, and
     * onTranscodeCompleted checks it before deleting input.
     */
    var cancelProcess = false

    /**
     * State of the single job in flight, read by the listener callbacks; transcodeVideo overwrites
     * it for each video.
     */
    private var mTranscodeInputFile: File? = null
    private var mTranscodeOutputFile: File? = null
    private var mTranscodeVideoStrategy: TrackStrategy? = null
    private var mTranscodeAudioStrategy: TrackStrategy? = null
    private var mTranscodeFuture: Future<Void>? = null
    private var mTranscodeDone: CountDownLatch? = null

    /**
     * Class used for the client Binder.
     */
    inner class LocalBinder : Binder() {
        val service: XCAMMigrationService
            get() = this@XCAMMigrationService
    }

    /**
     * Every bind returns the same binder, so clients reach this instance for setCallbacks and
     * cancel.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    fun setCallbacks(callbacks: ServiceCallbacks?) {
        serviceCallbacks = callbacks
    }

    /**
     * startTranscodingThread starts its own thread and returns, so this handler returns before the
     * migration ends.
     */
    override fun onHandleIntent(intent: Intent?) {
            NotificationManagement.instance!!.init(this)
            cancelProcess = false
            startTranscodingThread()
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. listFiles gives null
     * for a plain file, which is then just deleted. Failed deletes go unreported.
     */
    private fun folderClean(dir: File) {
            val children = dir.listFiles()
            if (children != null) {
                for (child in children) {
                    folderClean(child)
                }
            }
            dir.delete()
    }

    private fun startTranscodingThread() {
        NotificationManagement.instance!!.set(getString(R.string.MigrationInProgress), "", 0)
        var nb = 0

        Thread {
            FileEnumeration.instance!!.apply {
                // The array is created with nulls and then zero-filled so every slot holds an Int
                // before the totals are written.
                frameArray = arrayOfNulls<Int>(mediaList.size)
                frameArray.indices.forEach { frameArray[it] = 0 }

                nb = 0
                totalFrames = 0
                // Each slot gets the running total including that file, so the last slot equals
                // totalFrames.
                mediaList.forEach { file ->
                    totalFrames += if (file.nbFrames != 0) file.nbFrames else 1
                    frameArray[nb++] = totalFrames
                }

                nbFiles = mediaList.size
                numFile = 0

                nb = 0
                // numFile is set before ++nb, so it stays zero-based while the notification text
                // is one-based; the first of three files shows "1/3".
                for (file in mediaList) {
                    numFile = nb
                    NotificationManagement.instance!!.set(getString(R.string.MigrationInProgress),
                        "${getString(R.string.File)} ${++nb}/$nbFiles",0)
                    doTranscode(file.path)
                    // Checked only after doTranscode returns, so the current file finishes or
                    // aborts before the loop stops.
                    if (cancelProcess) {
                        break
                    }
                }

                if (cancelProcess) {
                    NotificationManagement.instance!!.cancel()
                } else {
                    NotificationManagement.instance!!.set(getString(R.string.MigrationEnd),"", -1)

                    // the root folder is removed only when every sub folder is empty
                    var cleanVideoRoot = true
                    val root = Environment.getExternalStorageDirectory().toString() + "/DCIM/Xcamera/"
                    val picturePath = root + "Picture/"
                    // clear() and browseFiles reuse mediaList to check whether any media remains
                    // in each source folder. After this point mediaList no longer holds the
                    // migration list.
                    clear();
                    browseFiles(picturePath);
                    if (mediaList.size == 0) {
                        folderClean(File(picturePath))
                    } else {
                        cleanVideoRoot = false
                    }

                    val rootVideosPath = root + "Video/ROOT VIDEOS"
                    clear();
                    browseFiles(rootVideosPath);
                    if (mediaList.size == 0) {
                        folderClean(File(rootVideosPath))
                    } else {
                        cleanVideoRoot = false
                    }

                    val xStoryPath = root + "XStory/"
                    clear();
                    browseFiles(xStoryPath);
                    if (mediaList.size == 0) {
                        folderClean(File(xStoryPath))
                    } else {
                        cleanVideoRoot = false
                    }

                    val exportedVideosPath = root + "Video/EXPORTED VIDEOS/"
                    clear();
                    browseFiles(exportedVideosPath);
                    if (mediaList.size == 0) {
                        folderClean(File(exportedVideosPath))
                    } else {
                        cleanVideoRoot = false
                    }

                    if (cleanVideoRoot) {
                        // Runs only when all four checked folders were empty and deleted.
                        folderClean(File(root))
                    }
                }

                // Called from the worker thread, with the cancel flag telling the client how the
                // run ended.
                serviceCallbacks?.endDialog(cancelProcess)
            }


        }.start()
    }

    /**
     * The result of renameTo is not checked. The broadcast asks the media scanner to index the new
     * location.
     */
    private fun moveFile(fileSrc: File, fileDst: File) {
        NotificationManagement.instance!!.setProgress(0)
        fileSrc.renameTo(fileDst)

        this.sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(fileDst)
            )
        )

        // The worker thread has no looper, so the progress update is posted to the main looper.
        Handler(Looper.myLooper() ?: Looper.getMainLooper())
            .post { onTranscodeProgress(1.0) }
    }

    fun getMimeType(url: String?): String?
    {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        // The extension is lowercased, so an upper-case extension maps to the same type as its
        // lower-case form.
        return if (extension != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) else null
    }

    fun doTranscode(url: String) {

        // The type comes from the ContentResolver first, with the file extension as a fallback
        // when the resolver returns null.
        var type = this.getContentResolver().getType(Uri.fromFile(File(url)))
        if (type == null) {
            type = getMimeType(Uri.fromFile(File(url)).toString())
        }

        val dstTargetFile: File
        try {
            // The destination folder is chosen by matching the path: "Picture" ignoring case goes
            // to Photos, "XStory" (case-sensitive) goes to Movies/X-Story, and anything else goes
            // to Videos.
            val targetPath: File = if (url.contains("Picture", true)) {
                File("/sdcard/DCIM/Camera/Photos/")
            } else if (url.contains("XStory")) {
                File("/sdcard/Movies/X-Story/")
            } else {
                File("/sdcard/DCIM/Camera/Videos/")
            }

            targetPath.mkdirs()

            // canonicalPath can throw IOException. That case shows a toast and skips this file,
            // and the loop continues.
            dstTargetFile = File(targetPath.canonicalPath + File.separatorChar + File(url).name)
        } catch (exc: IOException) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                        this,
                        "Failed to create temporary file.",
                        Toast.LENGTH_LONG
                )
                        .show()
            }
            return
        }

        // Images, XStory files and exported videos are moved unchanged; other videos are first
        // checked for an exported copy.
        if ((type != null && type.contains("image")) || url.contains("XStory") || url.contains("EXPORTED VIDEOS")) {
            Log.w("XCAMMigrationService", "Moving $url")

            val srcFile: File = File(url)
            if (srcFile.exists()) {
                moveFile(srcFile, dstTargetFile)
            }
            return
        } else {
            // For example, ".../Video/ROOT VIDEOS/a.mp4" maps to ".../Video/EXPORTED
            // VIDEOS/a.mp4". If that file exists, it is moved and the original is deleted without
            // transcoding.
            val exportedPath = url.replace("/ROOT VIDEOS", "/EXPORTED VIDEOS")
            val exportedFile: File = File(exportedPath)
            if (exportedFile.exists()) {
                Log.w("XCAMMigrationService", "Moving $exportedPath")

                Log.w("XCAMMigrationService", "Deleting $url")
                moveFile(exportedFile, dstTargetFile)
                File(url).delete()
            } else {

                Log.w("XCAMMigrationService", "Transcoding $url")
                if (File(url).exists()) {
                    // This waits for the transcode to report, and the input is deleted in
                    // onTranscodeCompleted.
                    transcodeVideo(url, dstTargetFile)
                }
            }
        }
    }

    /**
     * Start a transcoding job and wait until its listener has reported.
     *
     * Sets internal member properties.
     *
     * @param inputPath selected input file path
     * @param outFile selected output file
     */
    private fun transcodeVideo(inputPath: String,
                               outFile: File) {
        // Stored so onTranscodeCompleted can delete the input and announce the output.
        mTranscodeInputFile = File(inputPath)
        mTranscodeOutputFile  = outFile

        if (mTranscodeOutputFile != null) {
            val dataSink = DefaultDataSink(mTranscodeOutputFile!!.absolutePath)
            val transcode = Transcoder.into(dataSink)

            transcode.addDataSource(FilePathDataSource(inputPath))

            // The output is fixed at 2048x1024, 50,000,000 bps and 30 fps, with a key frame
            // interval of 3, whatever the input.
            mTranscodeVideoStrategy = DefaultVideoStrategy
                    .exact(2048, 1024)
                    .bitRate(50000000L)
                    .addResizer(ExactResizer(2048, 1024))
                    .frameRate(30)
                    .keyFrameInterval(3f)
                    .build()

            // Audio keeps the input's channel count and sample rate.
            mTranscodeAudioStrategy = DefaultAudioStrategy
                    .builder().channels(DefaultAudioStrategy.CHANNELS_AS_INPUT)
                    .sampleRate(DefaultAudioStrategy.SAMPLE_RATE_AS_INPUT).build()

            val builder = transcode
                    .setListener(this)
                    .setAudioTrackStrategy(mTranscodeAudioStrategy!!)
                    .setVideoTrackStrategy(mTranscodeVideoStrategy!!)
                    .setVideoRotation(0)

                    .setValidator(object : DefaultValidator() {
                        // Defers entirely to the default validation.
                        override fun validate(videoStatus: TrackStatus, audioStatus: TrackStatus): Boolean {
                            return super.validate(videoStatus, audioStatus)
                        }
                    })

                    .setSpeed(1F)

            // The latch is created before transcode() starts, so even an immediate callback counts
            // down this job's latch. await then holds the worker until a listener callback or
            // cancel().
            mTranscodeDone = CountDownLatch(1)
            mTranscodeFuture = builder.transcode()
            mTranscodeDone!!.await()
        }
    }

    /**
     * Cancel current asynchronous transcoding job
     */
    fun cancel() {
        cancelProcess = true
        // Interrupts the running job; its listener is then expected to report cancellation.
        if (mTranscodeFuture != null) {
            mTranscodeFuture!!.cancel(true)
        }
        // A job cancelled before it started never reports.
        mTranscodeDone?.countDown()
    }

    override fun onTranscodeProgress(progress: Double) {
        // Turns the 0..1 fraction into the notification's range, dropping any fraction when
        // converting to Int.
        val scaledProgress = (progress * NotificationManagement.PROGRESS_MAX).toInt()
        NotificationManagement.instance!!.setProgress(scaledProgress)

        serviceCallbacks?.progress(scaledProgress)
    }

    /**
     * The input is deleted and the output scanned only when no cancel was requested. The latch is
     * released in either case, so the worker moves on.
     */
    override fun onTranscodeCompleted(successCode: Int) {
        if (!cancelProcess) {
            mTranscodeInputFile!!.delete()
            onTranscodeFinished(
                true,
                "transcoded file placed on " + mTranscodeOutputFile!!.canonicalPath
            )
            this.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(mTranscodeOutputFile!!)
                )
            )
        }
        mTranscodeDone?.countDown()
    }

    /**
     * Releasing the latch lets the worker reach its cancelProcess check and stop.
     */
    override fun onTranscodeCanceled() {
        onTranscodeFinished(false, "Transcoder canceled.")
        mTranscodeDone?.countDown()
    }

    /**
     * The input file stays in place. Releasing the latch lets the loop continue with the next
     * file.
     */
    override fun onTranscodeFailed(exception: Throwable) {
        onTranscodeFinished(false, "Transcoder error occurred. " + exception.message)
        mTranscodeDone?.countDown()
    }

    /**
     * Posted to the main looper so the toast is shown from the UI thread, whichever thread
     * reports.
     */
    private fun onTranscodeFinished(isSuccess: Boolean, toastMessage: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        var instance: XCAMMigrationService? = null
    }
}
