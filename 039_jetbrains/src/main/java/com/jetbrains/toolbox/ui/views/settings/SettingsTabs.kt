/*
 * Enumerates two constants, Settings then About, with ordinals 0 and 1.
 */
package com.jetbrains.toolbox.ui.views.settings

enum class SettingsTabs {
    Settings, About
}
