/*
 * Four tab constants; their declaration order fixes each ordinal.
 */
package com.jetbrains.toolbox.ui.views.settings

enum class SettingsTabs {
  Settings, About, Account, Internal
}
