/*
 * Base Throwable for environment failures. Every subclass must give an English message and a
 * localized text. The detail, icon and description tree are optional and default to null.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.LocalizableString

abstract class EnvironmentError : Throwable() {
    abstract override val message: String

    abstract val localized: LocalizableString
    open val detailed: LocalizableString? = null
    open val icon: String? = null
    open val description: List<DescriptionTree>? = null
}
