// Runs HostActivity under Robolectric and plays the system's part for it: answers permission requests, the
// overlay settings screen and the capture consent, and hands each service intent the plugin starts to one
// ScreenRecorderService. call() runs one call from the web page and returns the answers it got.
package cyrivia.plugin.screenrecorder.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings

import cyrivia.plugin.screenrecorder.ScreenRecorderService
import cyrivia.plugin.screenrecorder.device.ScreenCaptureStandIn

import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackMsg

import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

class HostSession(private val timeoutMillis: Long = 10000) {
    val activityController = Robolectric.buildActivity(HostActivity::class.java).setup()
    val activity: HostActivity = activityController.get()
    var service: ServiceController<ScreenRecorderService>? = null

    /** The user's answers to what the plugin asks for. */
    var grantPermission = true
    var allowOverlay = true
    var consent = true

    /** Toasts shown since the last call began. */
    val toasts = mutableListOf<String>()

    init {
        // The system's media store, which the gallery export writes to.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    private var startId = 0
    private var toastsShown = 0

    /** Runs one call and waits (bounded) until it and its background work settle; returns every answer it got. */
    fun call(action: String, rawArgs: String = "{}"): List<String> {
        val answers = CopyOnWriteArrayList<String>()
        toasts.clear()
        activity.plugin.execute(action, rawArgs, CallbackContext { status, result ->
            answers += if (status.msg == CallbackMsg.Success) listOfNotNull("success", result).joinToString(" ")
            else "error ${status.code} $result"
        })
        settle()
        return answers
    }

    /** Waits (bounded) until nothing is left for the system to answer and no background work runs, for a few polls. */
    fun settle() {
        var quietPolls = 0
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (quietPolls < 5 && System.currentTimeMillis() < deadline) {
            idle()
            val busy = actAsSystem() || backgroundRunning()
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount()
                toasts += ShadowToast.getTextOfLatestToast()
            }
            quietPolls = if (busy) 0 else quietPolls + 1
            Thread.sleep(10)
        }
    }

    /** Lets recording time pass on Robolectric's clock. */
    fun passTime(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Coroutines on Dispatchers.IO (file results, gallery export, deletions) run on these workers. */
    private fun backgroundRunning() = Thread.getAllStackTraces().keys.any {
        it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE
    }

    /** Answers what the plugin asked of the system; true when there was something to answer. */
    private fun actAsSystem(): Boolean {
        val shadowActivity = shadowOf(activity)
        shadowActivity.nextStartedActivityForResult?.let { started ->
            if (started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                val permissions = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                if (grantPermission) shadowOf(activity.application).grantPermissions(*permissions)
                val result = if (grantPermission) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                val answer = Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
                shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, answer)
            } else if (started.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
                ShadowSettings.setCanDrawOverlays(allowOverlay)
                shadowActivity.receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            } else if (consent) {
                val projection = Bundle().apply {
                    putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, ScreenCaptureStandIn())
                }
                shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtras(projection))
            } else {
                shadowActivity.receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            }
            return true
        }
        shadowActivity.nextStartedService?.let { intent ->
            val controller = service ?: Robolectric.buildService(ScreenRecorderService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            return true
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
            return true
        }
        return false
    }
}
