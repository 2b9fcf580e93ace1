package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity

/**
 * Resolves the hotkeys that perform an action directly: the hotkeys of the action's triggers, as
 * [triggerHotkeys] binds them.
 */
class DirectShortcutResolver(private val triggerHotkeys: Map<CommonTrigger, Hotkey>) {
    /**
     * The triggers of the registered action [actionId], or [fallback] when no such action is
     * registered; none when the action has its direct shortcuts disabled.
     */
    fun allDirectHotkeys(actionId: ActionId, fallback: Set<CommonTrigger> = emptySet()): List<Hotkey> {
        val entity = ActionEntity.byId(actionId)
        if (entity != null && !entity.action.directShortcutsEnabled) return emptyList()
        return (entity?.shortcuts ?: fallback).mapNotNull { triggerHotkeys[it] }
    }
}

val LocalDirectShortcutResolver = staticCompositionLocalOf<DirectShortcutResolver> {
    error("No DirectShortcutResolver provided")
}
