/*
 * Wraps a Checks value as a Settings callback that adds an entry from its name and channelId.
 */
package com.jetbrains.toolbox

class RefreshAction(val checks: Checks): (Settings)-> Unit {
    override fun invoke(p1: Settings) {
        applyTo(p1)
    }

    fun applyTo(settings: Settings) {
        settings.addEntry(this.checks.name, this.checks.channelId)
    }
}
