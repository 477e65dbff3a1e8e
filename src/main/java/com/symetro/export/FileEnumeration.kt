package com.symetro.export

import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File

/**
 * This single shared instance holds the scan results between screens, and callers clear it before
 * a new scan.
 */
class FileEnumeration private constructor() {
    private val files: ArrayList<MediaInfo> = ArrayList(0);
    val TAG = "FileEnumeration"

    val mediaList: ArrayList<MediaInfo>
        get() = files
    fun clear() {
        files.clear()
    }

    /**
     * Reads only the first video track. The duration is divided down to whole seconds before
     * multiplying, so 30 fps and 12,500,000 µs give 12 s and 360 frames. When there is no
     * frame-rate key, the result is 1 frame.
     */
    private fun getVideoMetaData(path: String): MediaInfo {
        val extractor = MediaExtractor()
        val format: MediaFormat
        try {
            extractor.setDataSource(path)
            var trackIndex = 0
            while (extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME)?.startsWith("video/") != true)
                trackIndex++
            format = extractor.getTrackFormat(trackIndex)
        } finally {
            extractor.release()
        }
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            val frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE)
            val durationUs = format.getLong(MediaFormat.KEY_DURATION)
            val fileDurationSeconds : Long = durationUs / 1000000
            val frames : Long = frameRate * fileDurationSeconds
            Log.v(TAG, "frameRate=" + frameRate);
            Log.v(TAG, "frames=" + frames);
            return MediaInfo(path, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), frames.toInt())
        } else {
        return MediaInfo(path, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), 1)
        }
    }
    data class MediaInfo(val path: String, val resX : Int, val resY : Int, var nbFrames: Int)
    /**
     * Walks the tree recursively and adds every mp4 or jpg found. A path that does not exist, or
     * that is no folder that can be listed, is ignored.
     */
    fun browseFiles(path: String) {

        val f: File = File(path)
        if (!f.exists())
            return
        val Folder_Dir = f.getPath() //get the path to a specific directory
        val Folders: Array<File> = File(Folder_Dir).listFiles() ?: return //get the directory folder array

        for (i in Folders.indices) { //loop

            if (Folders[i].isDirectory) { //if the file is a directory
                Log.d(TAG, "Entering Directory:" + Folders[i].name)
                browseFiles(Folders[i].path)// recall the method again and again until no directory exist
            } else {
                val ext = Folders[i].extension;// Get extension of file
                var isMedia : Boolean = false;
                var resX : Int = 0;
                var resY : Int = 0;
                var frames : Int = 0;
                // The match ignores case and accepts any extension that contains "mp4".
                if (ext.contains("mp4", true)) {
                    isMedia = true
                    try {
                        val retriever = MediaMetadataRetriever()
                        retriever.setDataSource(Folders[i].canonicalPath)
                        // extract duration
                        val time =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        retriever.release()
                        Log.v(
                            TAG,
                            "Duration=$time"
                        )
                        val info: MediaInfo = getVideoMetaData(Folders[i].canonicalPath)
                        resX = info.resX;
                        resY = info.resY;
                        frames = info.nbFrames;
                    } catch (e: Exception) {
                        e.printStackTrace()
                        isMedia = false;
                    }
                    // Frames are kept only for videos under ROOT VIDEOS that have no file at the
                    // same path under EXPORTED VIDEOS, for example ".../ROOT VIDEOS/a.mp4" checked
                    // against ".../EXPORTED VIDEOS/a.mp4".
                    if (Folders[i].getPath().contains("ROOT VIDEOS")) {
                        val rootVideo = Folders[i].canonicalPath;
                        val exportedVideo = rootVideo.replace("/ROOT VIDEOS", "/EXPORTED VIDEOS");
                        if (File(exportedVideo).exists()) {
                            frames = 0;
                        }
                        // Already exported: move instead of convert.
                    } else {
                        // Only root videos are converted.
                        frames = 0;
                    }
                } else if (ext.contains("jpg",true))
                {
                    isMedia = true
                    val options = BitmapFactory.Options()
                    // Only the image bounds are decoded, so no pixel memory is allocated.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(Folders[i].canonicalPath, options)
                    resX = options.outWidth
                    resY = options.outHeight
                }
                // Can Add Type of Files you want to here
                if (isMedia) {
                    files.add(MediaInfo(Folders[i].canonicalPath, resX, resY, frames))
                    if (frames > 0) {
                        Log.d(TAG, "Found file:" + Folders[i].name + "res="+resX +"x"+resY+" Will convert")
                    }
                    else {
                        Log.d(TAG, "Found file:" + Folders[i].name + "res="+resX +"x"+resY+" (Will move)")
                    }
                }
            }
        }
    }
    companion object {
        private var singleInstance: FileEnumeration? = null
        /**
         * Created on first access and reused afterwards, so the list survives across activities.
         */
        val instance: FileEnumeration?
            get() {
                if (singleInstance == null) {
                    singleInstance = FileEnumeration()
                }
                return singleInstance
            }
    }
}
