// Stand-in for the hybrid-app host's plugin API: the host as a plug-in calls it. The host implements it.
package inswave.cyrivia.view.core

import android.app.Activity
import android.content.Intent

import inswave.cyrivia.base.plugin.CyriViaPlugin

interface CoreInterface {
    fun getActivity(): Activity

    fun hasPermission(permission: String): Boolean

    /** The answer comes back through plugin.onRequestPermissionResult. */
    fun requestPermission(plugin: CyriViaPlugin, requestCode: Int, permission: String)

    /** The result comes back through plugin.onActivityResult. */
    fun startActivityForResult(plugin: CyriViaPlugin, intent: Intent, requestCode: Int)
}
