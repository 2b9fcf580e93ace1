package com.jetbrains.toolbox

/**
 * Drop-in line callback that ignores every line it receives.
 */
internal object StopWordsFilterNoOp: (String) -> Unit {
    override fun invoke(line: String) {
        // No operation.
    }
}
