// Starts the example host: mvn -q test -Dtest=ExampleRun -Dactions=FILE
// FILE holds one call a line, the action then its JSON arguments; "wait MS" lets MS milliseconds of recording
// pass. Each call prints its answers and the toasts it showed.
package cyrivia.plugin.screenrecorder.example

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val session = HostSession()
        File(System.getProperty("actions") ?: "example/actions.txt").readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { line ->
                val action = line.substringBefore(' ')
                val args = line.substringAfter(' ', "").trim()
                if (action == "wait") {
                    session.passTime(args.toLong())
                    println("wait $args ms")
                } else {
                    val answers = session.call(action, args.ifEmpty { "{}" })
                    println("$action -> " + (answers + session.toasts.map { "toast: $it" }).ifEmpty { listOf("(no answer)") }.joinToString(" | "))
                }
            }
    }
}
