/*
 * Adapts SelfApi.refresh into a suspend callable that ignores its Unit argument.
 */
package com.jetbrains.toolbox

class SelfApiRefreshLambda(private val receiver: SelfApi) {
    suspend operator fun invoke(it: Unit) {
        receiver.refresh()
    }
}
