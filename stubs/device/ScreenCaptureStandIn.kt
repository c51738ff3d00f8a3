// Stand-in for the system's screen-capture service, which Robolectric lacks: the projection token that the
// capture consent hands back. MediaProjectionManager.getMediaProjection wraps it in a real MediaProjection.
package cyrivia.plugin.screenrecorder.device

import android.app.ActivityOptions
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder

/**
 * Acts as the projection token the consent returns: start keeps the callback and stop calls its
 * onStop, while the other members do nothing or return fixed values.
 */
class ScreenCaptureStandIn : Binder(), IMediaProjection {
    private var callback: IMediaProjectionCallback? = null

    init {
        attachInterface(this, "android.media.projection.IMediaProjection")
    }

    override fun asBinder() = this

    override fun start(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    override fun stop() {
        callback?.onStop()
    }

    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun getTaskId() = -1
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
