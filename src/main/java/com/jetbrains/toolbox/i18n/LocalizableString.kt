package com.jetbrains.toolbox.i18n

/**
 * The name this type had before it moved into the plugin API.
 */
typealias LocalizableString = com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * The name [com.jetbrains.toolbox.i18n.impl.LocalizableUrl] has where callers make one.
 */
typealias LocalizableUrl = com.jetbrains.toolbox.i18n.impl.LocalizableUrl
