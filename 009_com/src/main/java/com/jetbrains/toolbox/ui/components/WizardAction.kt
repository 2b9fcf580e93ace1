/*
 * Optional wizard button text and a click handler run on a WizardScope; Default leaves both unset.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.common.i18n.LocalizableString

data class WizardAction(
    val buttonText: LocalizableString? = null,
    val onClick: (WizardScope.() -> Unit)? = null,
) {
    companion object {
        val Default: WizardAction = WizardAction()
    }
}
