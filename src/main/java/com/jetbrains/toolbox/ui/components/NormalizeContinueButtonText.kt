/*
 * Returns the given button text, or a LocalizableString built from "Continue" when the text is
 * null.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.trl

internal object NormalizeContinueButtonText : (LocalizableString?) -> LocalizableString {
    override fun invoke(text: LocalizableString?) = text ?: trl("Continue")
}
