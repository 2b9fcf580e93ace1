/*
 * Sealed family of dialog requests; each fixes the answer type T. The tool-installation warning
 * expects a Boolean answer and carries a reason.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.i18n.LocalizableString

sealed interface DialogData<T> : DialogDataAnswerPart<T> {

    interface ToolInstallationMayFailDialog : DialogData<Boolean> {
        val reason: LocalizableString
    }
}
