package com.jetbrains.toolbox.platform.actions

/**
 * Only CommonTrigger values can be bound, not arbitrary key combinations.
 */
interface ShortcutBuilder {
    /**
     * Binds a keyboard shortcut ([CommonTrigger]) to this action.
     * Multiple shortcuts can be bound to the same action.
     */
    fun bind(shortcut: CommonTrigger)

    /**
     * Disables direct shortcuts for this action.
     */
    fun disableDirectShortcuts()
}
