/*
 * Answers each signal by calling SelfApi.flush and ignores the Unit value.
 */
package com.jetbrains.toolbox

internal class SignalOnlyHandler(private val selfApi: SelfApi) : suspend (Unit) -> Unit {
    override suspend fun invoke(signal: Unit) {
        selfApi.flush()
    }
}
