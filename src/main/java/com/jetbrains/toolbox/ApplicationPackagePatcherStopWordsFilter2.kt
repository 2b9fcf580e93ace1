/*
 * Line callback that calls a handler and logs a warning for each line the regex matches.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ApplicationPackagePatcherStopWordsFilter2(
    private val expression: Regex,
    private val stopWordDetected: () -> Unit
) : (String) -> Unit {
    override fun invoke(line: String) {
        // A partial match is enough; other lines are dropped silently.
        if (expression.containsMatchIn(line)) {
            stopWordDetected()
            Logger.warn(MESSAGE_PREFIX + line)
        }
    }

    companion object {
        private const val MESSAGE_PREFIX: String = ""
    }
}
