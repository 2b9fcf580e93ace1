/*
 * Collects one action's shortcut choices: bind adds triggers to a set, and disableDirectShortcuts
 * raises a flag that nothing here lowers.
 */
package com.jetbrains.toolbox.platform.actions

internal class ShortcutBuilderImpl : ShortcutBuilder {
    /**
     * Because this is a set, binding the same trigger twice stores it once.
     */
    private val shortcutSet = mutableSetOf<CommonTrigger>()
    /**
     * Returns this same set typed read-only, so binds made later still show through it.
     */
    val shortcuts: Set<CommonTrigger> get() = shortcutSet

    var directDisabled = false
        private set

    override fun bind(shortcut: CommonTrigger) {
        shortcutSet.add(shortcut)
    }

    override fun disableDirectShortcuts() {
        directDisabled = true
    }
}
