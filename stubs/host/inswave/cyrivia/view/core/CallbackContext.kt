// Stand-in for the hybrid-app host's plugin API: the answer channel of one call. Each answer, success or
// fail with its code and its data or message, goes on to what the host gave it.
package inswave.cyrivia.view.core

import org.json.JSONObject

class CallbackContext(private val onAnswer: (status: CallbackStatusModel, result: Any?) -> Unit) {

    fun success() = onAnswer(SUCCESS, null)

    fun success(data: JSONObject) = onAnswer(SUCCESS, data)

    fun error(status: CallbackStatusModel, message: String) = onAnswer(status, message)

    fun error(status: CallbackStatus) = error(status, null)

    fun error(status: CallbackStatus, message: String?) = onAnswer(status.statusModel, message ?: status.message)

    private companion object {
        val SUCCESS = CallbackStatusModel(0, CallbackMsg.Success)
    }
}
