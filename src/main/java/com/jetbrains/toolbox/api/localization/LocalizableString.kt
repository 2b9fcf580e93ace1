package com.jetbrains.toolbox.api.localization

/**
 * A text shown to the user, translated into the user's language only when it is shown. The
 * program's own implementations (com.jetbrains.toolbox.i18n) format, join and translate it.
 */
interface LocalizableString
