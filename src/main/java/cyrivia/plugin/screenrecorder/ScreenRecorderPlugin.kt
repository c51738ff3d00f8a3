/*
 * Drives screen recording for web calls: execute dispatches each action, and starting a recording
 * runs a chain of checks (audio permission, overlay permission, screen-capture consent) before
 * startScreenRecorder hands the projection result to ScreenRecorderService. Stop, pause, resume
 * and cancel are sent to that same service as intent actions. The service reports its state back
 * through resultReceiver, which updates the shared recorderStatus. When the service reports
 * NOT_RECORDING and the stop was not a cancel, setFinishSuccessCallback reads the file's duration
 * and answers the caller. Delete actions only touch files inside the internal or external
 * ScreenRecords folders, checked by canonical path prefix.
 */
package cyrivia.plugin.screenrecorder

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.media.MediaMetadataRetriever
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CoreInterface
import inswave.cyrivia.view.core.CoreWebView

import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion

import org.json.JSONObject

import cyrivia.plugin.screenrecorder.ScreenRecorderService.Companion.MediaRecorderState

class ScreenRecorderPlugin : CyriViaPlugin() {

    /**
     * Its handler is on the main looper, so status updates run on the main thread. Only results
     * with RESULT_RECEIVER_RESULT_CODE are handled, and the "status" int is compared with
     * MediaRecorderState ordinals. A null bundle or an unknown ordinal matches no branch and
     * leaves recorderStatus unchanged.
     */
    private val resultReceiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            super.onReceiveResult(resultCode, resultData)
            if (resultCode == RESULT_RECEIVER_RESULT_CODE) {
                if (resultData?.getInt(RESULT_RECEIVER_KEY) == MediaRecorderState.RECORDING.ordinal) {
                    recorderStatus = ScreenRecorderStatus.RECORDING
                } else if (resultData?.getInt(RESULT_RECEIVER_KEY) == MediaRecorderState.NOT_RECORDING.ordinal) {
                    recorderStatus = ScreenRecorderStatus.NOT_RECORDING
                    // recordCancel and onDestroy set isCancel, so a cancelled recording ends
                    // without a finish callback. finishRecord clears it, so a normal stop gets the
                    // duration and path result.
                    if (!isCancel) {
                        setFinishSuccessCallback()
                    }
                } else if (resultData?.getInt(RESULT_RECEIVER_KEY) == MediaRecorderState.PAUSED.ordinal) {
                    recorderStatus = ScreenRecorderStatus.PAUSE
                }
            }
        }
    }

    /**
     * Replaced on every execute call. Later async results (permission, activity result, finish) go
     * to whichever callback was stored last.
     */
    internal var mCallbackContext: CallbackContext? = null

    private var isCancel = false

    companion object {
        internal val TAG = ScreenRecorderPlugin::class.java.simpleName
        private const val FOLDER_NAME_SAVE_VIDEO = "ScreenRecords"

        /**
         * These codes tell apart the audio permission result, the screen-capture consent result
         * and the overlay settings result in the two result handlers.
         */
        const val SCREEN_RECORDER_PERMISSION_REQ_CODE = 55657
        const val SCREEN_RECORDER_REQUEST_CODE = 55658
        const val SCREEN_RECORDER_OVERLAY_REQUEST_CODE = 55659

        /**
         * Keys for the extras that startScreenRecorder puts on the start intent for
         * ScreenRecorderService.
         */
        const val SCREEN_RECORDER_CODE = "SCREEN_RECORDER_CODE"
        const val SCREEN_RECORDER_DATA = "SCREEN_RECORDER_DATA"
        const val SCREEN_RECORDER_FILEPATH = "SCREEN_RECORDER_FILEPATH"
        const val SCREEN_RECORDER_OPTIONS = "SCREEN_RECORDER_OPTIONS"
        const val SCREEN_RECORDER_ACTIVITY = "SCREEN_RECORDER_ACTIVITY"

        /**
         * The receiver ignores any result code other than this one. RESULT_RECEIVER_KEY names the
         * bundle int that holds a MediaRecorderState ordinal.
         */
        const val RESULT_RECEIVER_RESULT_CODE = 12345
        const val RESULT_RECEIVER_KEY = "status"

        /**
         * Values placed in Intent.action when the plugin sends a command to ScreenRecorderService.
         */
        object ServiceAction {
            const val START = "start"
            const val STOP = "stop"
            const val STOP_SELF = "stopSelf"
            const val PAUSE = "pause"
            const val RESUME = "resume"
            const val CANCEL = "cancel"
        }

        /**
         * Action names matched in execute. An unmatched name falls through the when, still returns
         * true and never answers the callback.
         */
        private object Action {
            const val RECORD_START = "recordScreen"
            const val RECORD_FINISH = "recordFinish"
            const val RECORD_PAUSED = "recordPause"
            const val RECORD_RESUME = "recordResume"
            const val RECORD_STATUS = "recordStatus"
            const val RECORD_CANCEL = "recordCancel"
            const val DELETE_FILE = "deleteFile"
            const val DELETE_ALL_FILE = "deleteAllFile"
        }

        /**
         * Set only by the recordScreen action and read by startScreenRecorder. The consent result
         * must therefore follow a recordScreen call, or reading this lateinit throws.
         */
        private lateinit var  screenRecorderData: ScreenRecordData

        enum class ScreenRecorderStatus {
            RECORDING, NOT_RECORDING, PAUSE
        }
        /**
         * Lives in the companion, so every plugin instance shares it. Only resultReceiver changes
         * it after its initial NOT_RECORDING value. It is nullable, which is why recordStatus
         * keeps an else branch.
         */
        internal var recorderStatus: ScreenRecorderStatus? = ScreenRecorderStatus.NOT_RECORDING
    }

    /**
     * Gson parses this from the raw JSON arguments for start and delete calls. Missing fields can
     * come through as null, so readers apply their own ?: defaults. It is Serializable so it can
     * travel as an intent extra to the service.
     */
    data class ScreenRecordData(
        @SerializedName("audio")
        val audio: Boolean? = false,
        @SerializedName("fileName")
        var fileName: String?,
        @SerializedName("isInternal")
        val isInternal: Boolean? = true,
        @SerializedName("saveToGallery")
        val saveToGallery: Boolean? = true,
        @SerializedName("deleteFilePath")
        val deleteFilePath: List<String>?
    ): Serializable

    /**
     * Written by startScreenRecorder and read later by setFinishSuccessCallback, so it names the
     * most recently started recording.
     */
    internal var filePath = ""

    /**
     * Of the lifecycle hooks, only onActivityDestroyed does anything: it routes to onDestroy,
     * which cancels a recording still in progress.
     */
    override fun initialize(cyriVia: CoreInterface?, webView: CoreWebView?) {
        super.initialize(cyriVia, webView)
        pluginActivity.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

            }
            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {
                onDestroy()
            }
        })
    }

    public override fun execute(
        action: String,
        rawArgs: String,
        callbackContext: CallbackContext
    ): Boolean {
        mCallbackContext = callbackContext
        when (action) {
            Action.RECORD_START -> {
                // The parsed options are kept in the companion because startScreenRecorder runs
                // later, from onActivityResult.
                screenRecorderData = Gson().fromJson(rawArgs, ScreenRecordData::class.java)

                // A new start is refused with SCREEN_RECORDING_FAIL unless the last reported state
                // is NOT_RECORDING; RECORDING and PAUSE both block it.
                if (recorderStatus == ScreenRecorderStatus.NOT_RECORDING) {
                    // With audio on and RECORD_AUDIO missing, checkAudioPermission requests it and
                    // returns false. The chain then continues from onRequestPermissionResult
                    // instead of here.
                    if (screenRecorderData.audio ?: false) {
                        if (checkAudioPermission()) {
                            checkAccessAvailable()
                        }
                    } else {
                        checkAccessAvailable()
                    }
                } else {
                    callbackContext.error(
                        ScreenRecorderPluginError.SCREEN_RECORDING_FAIL.statusModel,
                        ScreenRecorderPluginError.SCREEN_RECORDING_FAIL.errorMsg
                    )
                }
            }
            Action.RECORD_STATUS -> {
                recordStatus()
            }
            Action.RECORD_FINISH -> {
                // Stopping is allowed from RECORDING or PAUSE. No success is sent now; the answer
                // comes from setFinishSuccessCallback once the service reports NOT_RECORDING.
                if (recorderStatus == ScreenRecorderStatus.RECORDING || recorderStatus == ScreenRecorderStatus.PAUSE) {
                    finishRecord()
                } else {
                    callbackContext.error(
                        ScreenRecorderPluginError.START_RECORDING_FIRST.statusModel,
                        String.format(ScreenRecorderPluginError.START_RECORDING_FIRST.errorMsg, recorderStatus.toString())
                    )
                }
            }
            Action.RECORD_CANCEL -> {
                if (recorderStatus == ScreenRecorderStatus.RECORDING || recorderStatus == ScreenRecorderStatus.PAUSE) {
                    recordCancel()
                } else {
                    callbackContext.error(
                        ScreenRecorderPluginError.START_RECORDING_FIRST.statusModel,
                        String.format(ScreenRecorderPluginError.START_RECORDING_FIRST.errorMsg, recorderStatus.toString())
                    )
                }
            }
            Action.RECORD_PAUSED -> {
                if (recorderStatus == ScreenRecorderStatus.RECORDING) {
                    // MediaRecorder pause and resume need API 26. On older devices nothing is sent
                    // to the service and the callback gets no answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pauseRecord()
                    }
                } else {
                    callbackContext.error(
                        ScreenRecorderPluginError.START_RECORDING_FIRST.statusModel,
                        String.format(ScreenRecorderPluginError.START_RECORDING_FIRST.errorMsg, recorderStatus.toString())
                    )
                }
            }
            Action.RECORD_RESUME -> {
                if (recorderStatus == ScreenRecorderStatus.PAUSE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        resumeRecord()
                    }
                } else {
                    callbackContext.error(
                        ScreenRecorderPluginError.START_RECORDING_FIRST.statusModel,
                        String.format(ScreenRecorderPluginError.START_RECORDING_FIRST.errorMsg, recorderStatus.toString())
                    )
                }
            }
            Action.DELETE_FILE -> {
                cyriViaScope.launch {
                    // Deletion only runs while nothing is recording. Otherwise the coroutine ends
                    // without calling the callback.
                    if (recorderStatus == ScreenRecorderStatus.NOT_RECORDING) { //파일 정리를 위한 조건
                        val params = Gson().fromJson(rawArgs, ScreenRecordData::class.java)
                        // A missing deleteFilePath list yields INVALID_PARAM. Each listed path
                        // still goes through deleteFile's directory check, so paths outside the
                        // video folders are skipped, yet success is reported.
                        params.deleteFilePath?.let {
                            withContext(Dispatchers.IO) {
                                it.forEach { path -> deleteFile(path) }
                            }
                            callbackContext.success()
                        } ?: run {
                            callbackContext.error(CallbackStatus.INVALID_PARAM)
                        }
                    }
                }
            }
            Action.DELETE_ALL_FILE -> {
                cyriViaScope.launch {
                    if (recorderStatus == ScreenRecorderStatus.NOT_RECORDING) {//파일 전체 정리를 위한 조건
                        val params = Gson().fromJson(rawArgs, ScreenRecordData::class.java)
                        // A null isInternal means the internal folder, matching the data class
                        // default.
                        val isInternal = params.isInternal ?: true
                        deleteAllFile(isInternal)
                    }
                }
            }
        }

        // Returns true for every action, including unknown ones; results are reported only through
        // the callback.
        return true
    }

    private fun checkAudioPermission(): Boolean {
        return if (cyriViaCore.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            true
        } else {
            // Returns false right after issuing the request, so the caller stops. The grant is
            // handled in onRequestPermissionResult under SCREEN_RECORDER_PERMISSION_REQ_CODE.
            false.also {  cyriViaCore.requestPermission(this, SCREEN_RECORDER_PERMISSION_REQ_CODE, Manifest.permission.RECORD_AUDIO) }
        }
    }

    override fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Map<String, Boolean>
    ) {
        // Ends true only if every entry was granted; an empty map also gives true.
        var permissionResult = true

        permissions.forEach {
            permissionResult = permissionResult && it.value
        }

        when(requestCode){
            SCREEN_RECORDER_PERMISSION_REQ_CODE -> {
                if (permissionResult) {
                    checkAccessAvailable()
                } else {
                    // On API 23+, a false rationale for any key sets this flag, and the flag picks
                    // which of the two string resources is shown. Neither branch answers the
                    // callback.
                    var isDeniedPermission = false
                    for (key in permissions.keys) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!pluginActivity.shouldShowRequestPermissionRationale(key)) {
                                isDeniedPermission = true
                            }
                        } else {
                            isDeniedPermission = false
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isDeniedPermission) {
                        Toast.makeText(
                            pluginActivity,
                            getResourceID(
                                "permission_denied_screenrecorder",
                                "string"
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            pluginActivity,
                            getResourceID(
                                "str_permission_denied_screenrecorder",
                                "string"
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * This method is called when the sender awaits a result from this activity.
     *
     * @param requestCode Integer request code originally supplied to startActivityForResult(),
     * which identifies where the result came from.
     * @param resultCode Integer result code returned by the child activity
     * through its setResult().
     * @param intent An Intent, which can return result data to the caller
     * (various data can be attached to Intent "extras").
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            SCREEN_RECORDER_REQUEST_CODE -> {
                // Activity.RESULT_OK =  -1 intValue
                if(resultCode == Activity.RESULT_OK){
                    // The result code and the intent returned by the consent dialog are what the
                    // service needs to obtain a MediaProjection.
                    startScreenRecorder(resultCode, intent)
                } else {
                    Toast.makeText(pluginActivity, "Init MediaProjection Failed.", Toast.LENGTH_SHORT).show()
                    // Declining the capture dialog ends the start with SCREEN_RECORDING_FAIL.
                    mCallbackContext?.error(
                        ScreenRecorderPluginError.SCREEN_RECORDING_FAIL.statusModel,
                        ScreenRecorderPluginError.SCREEN_RECORDING_FAIL.errorMsg
                    )
                }
            }
            // Returning from the overlay settings screen continues only if the permission is now
            // granted. Otherwise the start stops here without a callback.
            SCREEN_RECORDER_OVERLAY_REQUEST_CODE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(pluginActivity)) {
                        checkAvailableMediaProjection()
                    }
                }
            }
        }
    }


    /**
     * checkAccessAvailable - Checks the overlay permission before requesting screen capture.
     */
    private fun checkAccessAvailable() {
        // Overlay permission is checked only from API 23, where Settings.canDrawOverlays exists;
        // older versions go straight to the capture dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(pluginActivity)) {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + pluginActivity.packageName)
                )
                // Opens the system overlay settings page for this package. onActivityResult
                // handles the return under SCREEN_RECORDER_OVERLAY_REQUEST_CODE.
                pluginActivity.startActivityForResult(intent, SCREEN_RECORDER_OVERLAY_REQUEST_CODE)
            } else {
                checkAvailableMediaProjection()
            }
        } else {
            checkAvailableMediaProjection()
        }
    }

    /**
     * checkAvailableMediaProjection - Opens the screen share option dialog.
     */
    private fun checkAvailableMediaProjection() {
        val mediaProjectionManager: MediaProjectionManager = pluginActivity.getSystemService(
            Context.MEDIA_PROJECTION_SERVICE
        ) as MediaProjectionManager
        // Shows the system screen-capture consent dialog. The answer arrives in onActivityResult
        // under SCREEN_RECORDER_REQUEST_CODE.
        cyriViaCore.startActivityForResult(
            this, mediaProjectionManager.createScreenCaptureIntent(),
            SCREEN_RECORDER_REQUEST_CODE
        )
    }

    /**
     * startScreenRecorder - screen recording to service
     */
    private fun startScreenRecorder(resultCode: Int, data: Intent?) {
        // A null or empty name is replaced by the current local time in yyyy-MM-dd-HH-mm-ss form,
        // so the !! reads below cannot see null.
        screenRecorderData.fileName = screenRecorderData.fileName?.takeIf { it.isNotEmpty() } ?: run {
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(
                Date(System.currentTimeMillis())
            )
        }
        // For example, fileName "demo" with isInternal unset gives <app data
        // dir>/ScreenRecords/demo.mp4.
        filePath = if (screenRecorderData.isInternal ?: true) {
            getFilePath(screenRecorderData.fileName!!)
        } else {
            getExternalFilePath(screenRecorderData.fileName!!)
        }
        val videoDirectory = if (screenRecorderData.isInternal ?: true) {
            getFileDirectory()
        } else {
            getFileExternalDirectory()
        }
        // This keeps the output inside the chosen folder. For example, fileName "../x" builds
        // ScreenRecords/../x.mp4, whose canonical path is <base>/x.mp4. That path lacks the
        // <base>/ScreenRecords/ prefix, so the call fails with INVALID_PARAM before the service
        // starts.
        if (!isInsideDirectory(File(filePath), videoDirectory)) {
            mCallbackContext?.error(CallbackStatus.INVALID_PARAM)
            return
        }


        val intent = Intent(pluginActivity, ScreenRecorderService::class.java)
        intent.action = ServiceAction.START
        // The service gets the receiver under the "RECEIVER" key and uses it to report state
        // changes back to this plugin.
        intent.putExtra("RECEIVER", resultReceiver)
        intent.putExtra(SCREEN_RECORDER_CODE, resultCode)
        intent.putExtra(SCREEN_RECORDER_DATA, data)
        intent.putExtra(SCREEN_RECORDER_FILEPATH, filePath)
        intent.putExtra(SCREEN_RECORDER_OPTIONS, screenRecorderData)
        // Passes the activity's full class name as packageName + "." + localClassName.
        intent.putExtra(
            SCREEN_RECORDER_ACTIVITY,
            pluginActivity.packageName + "." + pluginActivity.localClassName
        )

        runService(intent)

        // Success means only that the service was asked to start. recorderStatus becomes RECORDING
        // once the service reports it.
        mCallbackContext?.success()
    }

    private fun runService(intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, a service started this way must call startForeground promptly, or the
            // system stops it.
            pluginActivity.startForegroundService(intent)
        } else {
            pluginActivity.startService(intent)
        }
    }



    private fun finishRecord() {
        val intent = Intent(pluginActivity, ScreenRecorderService::class.java)
        intent.action = ServiceAction.STOP
        runService(intent)

        // Clearing isCancel lets the coming NOT_RECORDING report run setFinishSuccessCallback.
        isCancel = false
    }

    private fun pauseRecord() {
        val intent = Intent(pluginActivity, ScreenRecorderService::class.java)
        intent.action = ServiceAction.PAUSE
        runService(intent)

        // Success is sent as soon as the command is sent; recorderStatus becomes PAUSE only when
        // the service reports it.
        mCallbackContext?.success()
    }


    private fun resumeRecord() {
        val intent = Intent(pluginActivity, ScreenRecorderService::class.java)
        intent.action = ServiceAction.RESUME
        runService(intent)

        // As with pause, the answer is immediate, and the RECORDING state follows from the
        // service's report.
        mCallbackContext?.success()
    }

    /**
     * Returns the enum ordinal under "recordStatus": RECORDING is 0, NOT_RECORDING is 1, PAUSE is
     * 2.
     */
    private fun recordStatus() {
        when (recorderStatus) {
            ScreenRecorderStatus.PAUSE -> {
                mCallbackContext?.success(
                    JSONObject().put(
                        "recordStatus",
                        ScreenRecorderStatus.PAUSE.ordinal
                    )
                )
            }
            ScreenRecorderStatus.NOT_RECORDING -> {
                mCallbackContext?.success(
                    JSONObject().put(
                        "recordStatus",
                        ScreenRecorderStatus.NOT_RECORDING.ordinal
                    )
                )
            }
            ScreenRecorderStatus.RECORDING -> {
                mCallbackContext?.success(
                    JSONObject().put(
                        "recordStatus",
                        ScreenRecorderStatus.RECORDING.ordinal
                    )
                )
            }
            else -> {
                mCallbackContext?.error(
                    ScreenRecorderPluginError.UNDEFINED_RECORD_STATUS.statusModel,
                    String.format(ScreenRecorderPluginError.UNDEFINED_RECORD_STATUS.errorMsg, recorderStatus.toString())
                )
            }
        }
    }

    private fun recordCancel() {
        val intent = Intent(pluginActivity, ScreenRecorderService::class.java)
        intent.action = ServiceAction.CANCEL
        runService(intent)
        // With isCancel set, the service's NOT_RECORDING report does not trigger the finish
        // callback, so this immediate success is the caller's only answer.
        isCancel = true
        mCallbackContext?.success()
    }

    /**
     * deleteFile - Deletes the file at the given path within the video directories
     */
    internal fun deleteFile(deleteFilePath: String) {
        val videoFile = File(deleteFilePath)
        // A path is deleted only if it lies inside either the internal or the external video
        // folder. Other paths are ignored without an error.
        if (isInsideDirectory(videoFile, getFileDirectory()) ||
            isInsideDirectory(videoFile, getFileExternalDirectory())
        ) {
            videoFile.delete()
        }
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. The added separator
     * means a sibling such as ScreenRecords2 does not match, and the folder itself is not counted
     * as inside it. Any exception during canonicalization gives false.
     */
    private fun isInsideDirectory(file: File, directory: File): Boolean {
        return runCatching {
            val base = directory.canonicalFile.path
            file.canonicalFile.path.startsWith(base + File.separator)
        }.getOrDefault(false)
    }

    /**
     * deleteAllFile - Deletes all files in the internal or external video directory
     */
    internal suspend fun deleteAllFile(isInternal: Boolean){
        // Success is sent once the folder routine returns, and an exception maps to UNKNOWN with
        // its message. The boolean results of the individual File.delete calls are not checked.
        try {
            if (isInternal) {
                deleteAllFileOnDirectory()
            } else {
                deleteAllFileExternalOnDirectory()
            }
            mCallbackContext?.success()
        } catch(e: Exception) {
            mCallbackContext?.error(CallbackStatus.UNKNOWN, e.localizedMessage)
        }
    }
    private suspend fun deleteAllFileOnDirectory() {
        // Deletes the folder's direct entries and then the folder itself. The next
        // getFileDirectory call recreates the folder through mkdir.
        withContext(Dispatchers.IO) {
            val fileDirectory = getFileDirectory()
            if (fileDirectory.isDirectory) {
                fileDirectory.listFiles()?.forEach{ listFile->
                    listFile.delete()
                }
                fileDirectory.delete()
            }
        }
    }

    private suspend fun deleteAllFileExternalOnDirectory() {
        // Same steps as the internal variant, applied to the folder under getExternalFilesDir.
        withContext(Dispatchers.IO) {
            val fileDirectory = getFileExternalDirectory()
            if (fileDirectory.isDirectory) {
                fileDirectory.listFiles()?.forEach{ listFile->
                    listFile.delete()
                }
                fileDirectory.delete()
            }
        }
    }
    /**
     * setFinishSuccessCallback - Callback done when work is completed
     */
    private fun setFinishSuccessCallback() {
        // Runs in a scope not tied to any lifecycle. If setDataSource fails or the file has no
        // duration, the caller gets an error.
        var timeInMillisec = 0L
        // The retriever is created inside the coroutine and released in onCompletion, whether
        // setDataSource succeeded or threw.
        CoroutineScope(Dispatchers.IO).launch {
            val retriever = MediaMetadataRetriever()

            // Emits true only if setDataSource opens filePath. An exception here skips collect and
            // goes to catch, which reports SCREEN_RECORDING_FAIL.
            val dataFlow = flow {
                retriever.setDataSource(filePath)
                emit(true)
            }.flowOn(Dispatchers.IO)

            dataFlow.catch {
                Log.e(TAG, "catch = " + it.message, it)
                mCallbackContext?.error(
                    ScreenRecorderPluginError.SCREEN_RECORDING_FAIL.statusModel,
                    ScreenRecorderPluginError.SCREEN_RECORDING_FAIL.errorMsg
                )
            }.onCompletion {
                retriever.release()
                // A non-null throwable here is the one that ended the flow; catch has already
                // answered the caller for it.
                if (it != null) {
                    Log.e(TAG, "onCompletion = " + it.message, it)
                } else {
                    Log.i(TAG, "setDataSource onCompletion.")
                }
            }.collect {
                if (it) {
                    val time =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    // A file with no duration metadata is reported as SCREEN_RECORDING_FAIL and no
                    // path is returned.
                    if (time == null) {
                        mCallbackContext?.error(
                            ScreenRecorderPluginError.SCREEN_RECORDING_FAIL.statusModel,
                            ScreenRecorderPluginError.SCREEN_RECORDING_FAIL.errorMsg
                        )
                        return@collect
                    }
                    timeInMillisec = time.toLong()

                    val retrievedVideo = JSONObject().apply {
                        // The duration string is wrapped as text. For example, "12345" becomes "
                        // 12345 ms", with the leading space.
                        put("recordingTime", " " + timeInMillisec + " ms")
                        put("filePath", filePath)
                    }

                    mCallbackContext?.success(retrievedVideo)
                } else {
                    Log.e(TAG, "setDataSource collect fail..")
                }
            }
        }
    }

    // Returns Absolute File path
    private fun getFilePath(fileName: String): String {
        val videoPath = getFileDirectory()
        val videoFile = File(videoPath, "$fileName.mp4")

        return videoFile.absolutePath
    }

    // Returns Absolute Directory
    private fun getFileDirectory(): File {
        // Builds <app data dir>/ScreenRecords. If the package lookup fails, dataDirectory stays
        // null, and File(null, name) yields the relative path ScreenRecords.
        val packageManager: PackageManager = pluginActivity.packageManager
        val packageName: String = pluginActivity.packageName
        var dataDirectory: File? = null
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            dataDirectory = File(packageInfo.applicationInfo!!.dataDir + File.separator)
        } catch (e: NameNotFoundException) {
            e.printStackTrace()
        }

        val videoPath = File(dataDirectory, FOLDER_NAME_SAVE_VIDEO)
        // mkdir creates only the last path level and returns false if it already exists, so the
        // log line appears only when the folder is first made.
        if (videoPath.mkdir()) {
            Log.e("Screen Recorder", "Path Created")
        }
        return videoPath
    }

    // Returns Absolute External File path
    private fun getExternalFilePath(fileName: String): String {
        val videoPath = getFileExternalDirectory()
        val videoFile = File(videoPath, "$fileName.mp4")

        return videoFile.absolutePath
    }

    // Returns Absolute External Directory
    private fun getFileExternalDirectory(): File {
        // The external base is the app-specific folder from getExternalFilesDir(null), with
        // ScreenRecords created under it on demand.
        val externalFilesDir = pluginActivity.getExternalFilesDir(null)
        val externalDirectory = File(externalFilesDir?.absolutePath + File.separator)
        val videoPath = File(externalDirectory, FOLDER_NAME_SAVE_VIDEO)
        if (videoPath.mkdir()) {
            Log.e("Screen Recorder", "Path Created")
        }

        return videoPath
    }

    override fun onDestroy() {
        // Any state other than NOT_RECORDING, including null, sends CANCEL. isCancel is set first
        // so no finish callback follows.
        if (recorderStatus != ScreenRecorderStatus.NOT_RECORDING) {
            val intent = Intent(pluginActivity, ScreenRecorderService::class.java)
            intent.action = ServiceAction.CANCEL
            isCancel = true
            runService(intent)
        }
        super.onDestroy()
    }

}
