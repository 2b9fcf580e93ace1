package com.jetbrains.toolbox.i18n

/**
 * The name this type had before it moved into the plugin API.
 */
typealias LocalizableString = com.jetbrains.toolbox.api.localization.LocalizableString
