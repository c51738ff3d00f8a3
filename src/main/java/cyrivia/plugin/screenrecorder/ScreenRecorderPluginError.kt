/*
 * Lists the screen recorder plugin's failure cases, each pairing a numbered Fail callback status
 * with an English message.
 */
package cyrivia.plugin.screenrecorder

import inswave.cyrivia.view.core.CallbackMsg
import inswave.cyrivia.view.core.CallbackStatusModel

enum class ScreenRecorderPluginError(val statusModel: CallbackStatusModel, val errorMsg: String) {
    SCREEN_RECORDING_FAIL(CallbackStatusModel(2160, CallbackMsg.Fail), "Fail to Screen Record."),
    /**
     * The %s placeholder in this and the next message stands for the current recording status.
     */
    START_RECORDING_FIRST(CallbackStatusModel(2161, CallbackMsg.Fail), "Start Screen recording first. recordStatus : %s."),
    UNDEFINED_RECORD_STATUS(CallbackStatusModel(2162, CallbackMsg.Fail), "Undefined recording status. recordStatus : %s."),
}
