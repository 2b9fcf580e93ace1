package com.jetbrains.toolbox

/**
 * Stop-word filter that accepts every line without reporting anything.
 */
@Suppress("MemberVisibilityCanBePrivate", "RedundantIf", "UNUSED_VARIABLE")
object StopWordsFilterNullCheck : (String) -> Unit {

    override fun invoke(line: String) {
    }
}
