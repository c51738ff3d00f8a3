/*
 * Records the device screen into an MP4 file and can copy the finished file into the DCIM gallery.
 * Each command arrives as an intent in onStartCommand. START runs these steps in order: it goes to
 * the foreground, builds and prepares a MediaRecorder, gets a MediaProjection and mirrors the
 * display into the recorder's surface, then starts recording. STOP and CANCEL only stop the
 * projection, and its callback then tears down the recorder, exports the file unless the recording
 * was cancelled, and ends the service. Each state change is sent as an ordinal through the
 * ResultReceiver that START stores.
 */
package cyrivia.plugin.screenrecorder

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.ResultReceiver
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.RESULT_RECEIVER_KEY
import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.RESULT_RECEIVER_RESULT_CODE
import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.SCREEN_RECORDER_ACTIVITY
import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.SCREEN_RECORDER_CODE
import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.SCREEN_RECORDER_DATA
import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.SCREEN_RECORDER_FILEPATH
import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.SCREEN_RECORDER_OPTIONS
import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin.Companion.ServiceAction

/**
 * Fields outlive a single intent, so STOP, CANCEL, PAUSE and RESUME act on the recorder and
 * projection that an earlier START built; onBind returns null, so commands come only through
 * startService intents.
 */
class ScreenRecorderService: Service() {

    companion object {
        /**
         * startForeground requires a non-zero id, and this constant stays the same for the life of
         * the service.
         */
        private const val FOREGROUND_SERVICE_ID = 1000
        private const val CHANNEL_ID = "ScreenRecorderService"
        private val TAG = ScreenRecorderService::class.java.simpleName

        /**
         * The receiver gets only ordinals, so RECORDING is 0, NOT_RECORDING 1 and PAUSED 2;
         * reordering these entries changes the integers the other side reads.
         */
        enum class MediaRecorderState {
            RECORDING,
            NOT_RECORDING,
            PAUSED
        }
    }

    private var mMediaRecorder:MediaRecorder? = null
    private var mediaProjection: MediaProjection? = null
    /**
     * Set from the START intent before createRecorder runs, because setOutputFile,
     * cancelOutputFile and the gallery export all read it.
     */
    var filePath:String? = null
    var resultReceiver:ResultReceiver? = null
    /**
     * The projection's onStop reads this flag to skip the export; STOP clears it and CANCEL sets
     * it before stopping the projection.
     */
    private var isCancel = false


    /**
     * Every assignment, even one that repeats the current value, sends the new state's ordinal
     * under RESULT_RECEIVER_KEY with RESULT_RECEIVER_RESULT_CODE. It needs resultReceiver to be
     * non-null, and only the START branch sets it.
     */
    private var currentState: MediaRecorderState by Delegates.observable(MediaRecorderState.NOT_RECORDING){
            _, _, newState ->
        when(newState) {
            MediaRecorderState.RECORDING -> {
                Bundle().apply {
                    putInt(RESULT_RECEIVER_KEY, MediaRecorderState.RECORDING.ordinal)
                }.let {
                    resultReceiver!!.send(RESULT_RECEIVER_RESULT_CODE, it)
                }
            }
            MediaRecorderState.NOT_RECORDING -> {
                Bundle().apply {
                    putInt(RESULT_RECEIVER_KEY, MediaRecorderState.NOT_RECORDING.ordinal)
                }.let {
                    resultReceiver!!.send(RESULT_RECEIVER_RESULT_CODE, it)
                }
            }
            MediaRecorderState.PAUSED -> {
                Bundle().apply {
                    putInt(RESULT_RECEIVER_KEY, MediaRecorderState.PAUSED.ordinal)
                }.let {
                    resultReceiver!!.send(RESULT_RECEIVER_RESULT_CODE, it)
                }
            }

        }
    }


    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        action(intent)
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY
    }

    /**
     * Intents with a null or unknown action match no branch and do nothing.
     */
    private fun action(intent: Intent?){
        Log.d(TAG, ">> action = ${intent?.action}")
        when(intent?.action){
            ServiceAction.START -> {
                // This is read before screenRecorder runs, because setting currentState there
                // sends through the receiver.
                resultReceiver = intent.getParcelableExtra("RECEIVER")
                /** 1. startForegroundService */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Going to the foreground comes before screenRecorder obtains the
                    // MediaProjection.
                    var currentActivityName = intent.getStringExtra(SCREEN_RECORDER_ACTIVITY) ?:""
                    startForegroundService(currentActivityName)
                }
                /** 2. SetUp MediaRecorder */
                val resultCode = intent.getIntExtra(SCREEN_RECORDER_CODE, -1)
                val data = intent.getParcelableExtra<Intent>(SCREEN_RECORDER_DATA)
                // The cast throws if the options extra is missing.
                val options = intent.getSerializableExtra(SCREEN_RECORDER_OPTIONS) as ScreenRecorderPlugin.ScreenRecordData
                filePath = intent.getStringExtra(SCREEN_RECORDER_FILEPATH)
                screenRecorder(resultCode, data, options)
            }
            ServiceAction.STOP -> {
                // Clearing the flag lets onStop export the file that was just recorded.
                isCancel = false
                mediaProjection?.stop()
            }
            ServiceAction.CANCEL -> {
                isCancel = true
                mediaProjection?.stop()
                // The file is deleted on an IO coroutine, and onStop skips the export because
                // isCancel is already true.
                cancelOutputFile()
            }
            ServiceAction.PAUSE -> {
                mMediaRecorder?.pause()
                // The state is reported even when no recorder exists.
                currentState = MediaRecorderState.PAUSED
            }
            ServiceAction.RESUME -> {
                mMediaRecorder?.resume()
                currentState = MediaRecorderState.RECORDING
            }
            ServiceAction.STOP_SELF -> {
                // This ends the service directly, without touching the recorder or the projection.
                stopSelf()
            }
        }
    }

    /**
     * The notification tap opens the activity named in the intent. The name must be a fully
     * qualified class that this process can load, or Class.forName throws.
     */
    private fun startForegroundService(currentActivityName: String) {

        createNotificationChannel()

        val notificationIntent = Intent(this, Class.forName(currentActivityName))
        // PendingIntents created by apps that target API 31 or later must declare their
        // mutability.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(getResourceID("screenrecorder_notification_title", "string")))
            .setSmallIcon(getResourceID("logo", "mipmap"))
            .setContentIntent(pendingIntent)
            .build()

        startForeground(FOREGROUND_SERVICE_ID, notification)

    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification on CHANNEL_ID is posted. Creating it
            // again with the same id only updates its name, and IMPORTANCE_MIN keeps it
            // unobtrusive.
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                applicationContext.getString(getResourceID("screenrecorder_notification_title", "string")),
                NotificationManager.IMPORTANCE_MIN
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun clearNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.deleteNotificationChannel(CHANNEL_ID)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true)
        }
        super.onDestroy()
    }



    /**
     * MediaRecorder needs this order: sources, then output format, then file, size and encoders,
     * then prepare, or it throws IllegalStateException. Sizes come from the full physical display;
     * a 1080x2400 screen gives a bit rate of 1080 × 2400 = 2,592,000 bits per second.
     */
    private fun createRecorder(isIncludeAudio: Boolean){
        val displayMetrics = Resources.getSystem().displayMetrics

        mMediaRecorder = MediaRecorder().apply {
            if(isIncludeAudio) setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(filePath)
            setVideoSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            if(isIncludeAudio) setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncodingBitRate(displayMetrics.heightPixels * displayMetrics.widthPixels);
            setVideoFrameRate(30)
        }

        mMediaRecorder?.setOnInfoListener{_, what, _ ->
            Log.d(TAG, ">> MediaRecorder setOnInfoListener code = $what")
        }

        mMediaRecorder?.setOnErrorListener { _, what, _ ->
            Log.d(TAG, ">> MediaRecorder setOnErrorListener code = $what")
        }

        // A recorder that fails to prepare is released and set to null. screenRecorder checks for
        // null and stops the service.
        try {
            mMediaRecorder?.prepare()
        }catch (ie: IOException){
            ie.stackTraceToString()
            mMediaRecorder?.release()
            mMediaRecorder = null
        }
    }

    private fun screenRecorder(resultCode: Int, data: Intent?, options: ScreenRecorderPlugin.ScreenRecordData){

        val videoFileName = options.fileName
        // A null audio option means no audio, and only an explicit false for saveToGallery
        // disables the export.
        val isIncludeAudio = options.audio ?: false
        val saveToGallery = options.saveToGallery != false

        Log.d(TAG, "videoFileName : $videoFileName, isIncludeAudio : $isIncludeAudio, saveToGallery : $saveToGallery")

        /** Create MediaRecorder */
        createRecorder(isIncludeAudio)
        // A recorder that failed to prepare cannot start, so the service ends without recording.
        if (mMediaRecorder == null) {
            stopSelf()
            return
        }

        /** Create MediaProjection */
        val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // This throws if the START intent carried no projection result data.
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data!!)

        val projectionCallback = object : MediaProjection.Callback() {
            // Stop, reset, release is the required teardown order. A stop that fails, such as one
            // right after start with no frame recorded, still resets, releases and reports
            // NOT_RECORDING.
            override fun onStop() {
                super.onStop()

                mMediaRecorder?.let {
                    try {
                        it.stop()
                    }catch (e: Exception){
                        e.stackTraceToString()
                    }
                    it.reset()
                    it.release()
                    currentState = MediaRecorderState.NOT_RECORDING
                }

                if (saveToGallery && !isCancel) {
                    // The export runs in a new IO scope that is not tied to the service, and the
                    // stopSelf below does not wait for it; videoFileName must be non-null here.
                    CoroutineScope(Dispatchers.IO).launch {
                        exportToGallery(File(filePath!!), videoFileName!!)
                    }
                }

                // Unregistering and clearing the fields lets a later START build fresh objects
                // instead of reusing released ones.
                mediaProjection?.unregisterCallback(this)
                /** clean data */
                mediaProjection = null
                mMediaRecorder = null

                stopSelf()
            }
        }
        val displayMetrics = Resources.getSystem().displayMetrics
        // The projection mirrors the whole screen at its native size and density into the
        // recorder's input surface, which only exists after prepare; that is why createRecorder
        // ran first.
        mediaProjection?.let {
            it.registerCallback(projectionCallback, null)
            it.createVirtualDisplay(
                "sample",
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder?.surface,
                null,
                null
            )
        }

        // Recording starts only after the surface receives frames, and then RECORDING is reported.
        mMediaRecorder?.start()
        currentState = MediaRecorderState.RECORDING
    }

    private fun cancelOutputFile(){
        // Deletion runs off the main thread, and any failure is only printed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                File(filePath!!).delete()
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    private fun getResourceID(id: String, type: String) : Int{
        // Resources are looked up by name in this app's own package, so the lookup works without
        // generated R constants.
        return packageManager.getResourcesForApplication(packageName).getIdentifier(id, type, packageName)
    }

    /**
     * On Android Q and later this inserts a MediaStore video row under DCIM and writes through its
     * URI. Older versions write straight into the public DCIM directory. In both cases the name is
     * videoFileName plus ".mp4".
     */
    private suspend fun exportToGallery(originFile: File, videoFileName: String) = withContext(Dispatchers.IO){
        val outputStream: OutputStream?
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

            val resolver = contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$videoFileName.mp4")
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
            }
            val videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            outputStream = resolver.openOutputStream(videoUri!!)

        } else {
            val dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .toString()
            val galleryFile = File(dcimDirectory, "$videoFileName.mp4")
            outputStream = FileOutputStream(galleryFile)
        }

        // The whole recording is read into memory and written in one call; use closes the stream
        // even if writing throws, and a null stream from the resolver is skipped.
        outputStream.use { fos ->
            fos?.write(originFile.readBytes())
        }

    }


}
