// Stand-in for the hybrid-app host's plugin API: the base class the host loads plug-ins through.
// Only the members the plug-in calls.
package inswave.cyrivia.base.plugin

import android.app.Activity
import android.content.Intent

import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CoreInterface
import inswave.cyrivia.view.core.CoreWebView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

abstract class CyriViaPlugin {

    /** The host, as given to initialize. */
    lateinit var cyriViaCore: CoreInterface

    /** The host's Activity. */
    val pluginActivity: Activity
        get() = cyriViaCore.getActivity()

    /** Runs on the main thread. */
    val cyriViaScope: CoroutineScope = MainScope()

    open fun initialize(cyriVia: CoreInterface?, webView: CoreWebView?) {
        cyriViaCore = cyriVia!!
    }

    /** One call from the web page; its answers go through callbackContext. */
    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    open fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {}

    open fun onDestroy() {}

    /** The id of a resource of the app's package, or 0 when it has none of that name. */
    fun getResourceID(name: String, type: String): Int =
        pluginActivity.resources.getIdentifier(name, type, pluginActivity.packageName)
}
