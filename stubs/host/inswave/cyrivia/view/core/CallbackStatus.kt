// Stand-in for the hybrid-app host's plugin API: answer codes and the host's common errors.
package inswave.cyrivia.view.core

enum class CallbackMsg { Success, Fail }

data class CallbackStatusModel(val code: Int, val msg: CallbackMsg)

enum class CallbackStatus(val statusModel: CallbackStatusModel, val message: String) {
    INVALID_PARAM(CallbackStatusModel(1001, CallbackMsg.Fail), "Invalid parameter."),
    UNKNOWN(CallbackStatusModel(1999, CallbackMsg.Fail), "Unknown error."),
}
