/*
 * Ignores its Unit input and calls selfApi.sendNoArg.
 */
package com.jetbrains.toolbox

private class UnitNoArgCoroutine(
    private val selfApi: SelfApi
) {
    suspend operator fun invoke(input: Unit) {
        selfApi.sendNoArg()
    }
}
