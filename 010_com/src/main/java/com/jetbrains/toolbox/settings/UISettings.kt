package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents user interface-related settings and preferences for the application.
 *
 * @property hotkey Keyboard shortcut setting.
 * @property windowMode Boolean flag indicating if the application runs in window mode. Defaults to `true` on Linux or when the `TOOLBOX_FORCE_WINDOW_MODE` environment variable is set to `"true"` (case-insensitive).
 * @property theme The visual theme used by the application.
 * @property language The UI language.
 */
@Serializable
data class UISettings(
    val hotkey: String = "",
    @SerialName("window_mode")
    val windowMode: Boolean = OS.isLinux() || System.getenv("TOOLBOX_FORCE_WINDOW_MODE").equals("true", ignoreCase = true),
    val theme: Theme = Theme.System,
    val language: UILanguage = UILanguage.EN,
    /**
     * The id of the last selected gateway provider, or `null` if none has been selected.
     */
    private val lastSelectedGatewayProviderId: String? = null,
)
