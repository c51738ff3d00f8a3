// The example host: an Activity that loads ScreenRecorderPlugin the way a hybrid-app host does, and hands the
// plugin the permission and activity results it asked for.
package cyrivia.plugin.screenrecorder.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import cyrivia.plugin.screenrecorder.ScreenRecorderPlugin

import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.view.core.CoreInterface

class HostActivity : Activity(), CoreInterface {
    lateinit var plugin: ScreenRecorderPlugin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        plugin = ScreenRecorderPlugin()
        plugin.initialize(this, null)
    }

    override fun getActivity(): Activity = this

    override fun hasPermission(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    override fun requestPermission(plugin: CyriViaPlugin, requestCode: Int, permission: String) =
        requestPermissions(arrayOf(permission), requestCode)

    override fun startActivityForResult(plugin: CyriViaPlugin, intent: Intent, requestCode: Int) =
        startActivityForResult(intent, requestCode)

    // The plugin also starts the overlay settings screen on this Activity itself, so every result goes to it.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        plugin.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        plugin.onRequestPermissionResult(
            requestCode,
            permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) }
        )
    }
}
