package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.internal.ImageId

/**
 * Represents the visual and interactive state of an action presented to the user.
 *
 * This data class encapsulates everything needed to display an action in the UI,
 * including its label, availability, icon, and toggle state.
 *
 * @property name The localizable name/label of the action shown in menus, buttons, etc.
 * @property enabled Whether the action is currently available and can be executed.
 * @property icon The icon identifier to display alongside the action name, or null for no icon.
 * @property toggle The toggle state for checkable actions (on/off/none).
 * @property shortcutAvailable Whether keyboard shortcuts are available for this action.
 * @property enabledInApplicationMenu Whether the action is enabled in the application menu.
 */
data class ActionPresentation(
    val name: LocalizableString,
    val enabled: Boolean = true,
    val icon: ImageId? = null,
    val toggle: ActionToggle = ActionToggle.NONE,
    val shortcutAvailable: Boolean = true,
    val enabledInApplicationMenu: Boolean = true,
    val unsafe: Boolean = false,
)
