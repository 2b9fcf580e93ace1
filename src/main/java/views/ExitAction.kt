/*
 * Terminates the JVM with exit status 0; the call never returns.
 */
package views

import kotlin.system.exitProcess

internal class ExitAction() {
    suspend operator fun invoke() {
        exitProcess(0)
    }
}
