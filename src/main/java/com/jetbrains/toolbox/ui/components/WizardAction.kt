/*
 * Describes a wizard button as an optional label plus an optional click action run inside a
 * WizardScope.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.i18n.LocalizableString

data class WizardAction(
    val buttonText: LocalizableString? = null,
    val onClick: (WizardScope.() -> Unit)? = null
) {
    companion object {
        /**
         * Returns one shared instance whose fields are both null.
         */
        val default: WizardAction get() = Default
        private val Default = WizardAction()
    }
}
