/*
 * Publishes hint lists through a state flow that starts empty, and each call replaces the previous
 * list wholesale.
 */
package com.jetbrains.toolbox.gateway.hints

import kotlinx.coroutines.flow.MutableStateFlow

class EnvironmentHintServiceImpl : EnvironmentHintService {
    val hintsState = MutableStateFlow<List<EnvironmentHint>>(emptyList())

    override fun setEnvironmentHints(hints: List<EnvironmentHint>) {
        hintsState.value = hints
    }
}
