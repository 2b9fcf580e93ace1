/*
 * Takes a whole list of environment hints in one call.
 */
package com.jetbrains.toolbox.gateway.hints

interface EnvironmentHintService {
    fun setEnvironmentHints(hints: List<EnvironmentHint>)
}
