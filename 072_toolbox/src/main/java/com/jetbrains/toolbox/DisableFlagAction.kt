/*
 * Callback that switches a Settings instance off through setActive(false).
 */
package com.jetbrains.toolbox

private object DisableFlagAction : (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        settings.setActive(false)
    }
}
