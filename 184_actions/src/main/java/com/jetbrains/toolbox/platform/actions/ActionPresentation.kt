package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

/** Immutable presentation snapshot produced by the action presenter. */
data class ActionPresentation(
    val name: LocalizableString,
    val enabled: Boolean = true,
    val icon: ActionImage? = null,
    val toggle: ActionToggle = ActionToggle.NONE,
    val shortcutAvailable: Boolean = true,
    /** Whether the action appears in the application menu. */
    val enabledInApplicationMenu: Boolean = true,
    /** Marks the action as unsafe; see [PresenterScope.setUnsafe]. */
    val unsafe: Boolean = false,
)
