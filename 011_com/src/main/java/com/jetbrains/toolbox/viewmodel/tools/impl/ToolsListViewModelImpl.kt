/*
 * Converts the tool model's local-counterpart status into the view-state status of the same name,
 * so view state does not depend on the tool model's type.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

private fun ToolDescription.Companion.LocalCounterpartStatus.toLocalCounterpartStatus(): InstalledToolViewState.LocalCounterpartStatus {
    // There is no else branch, so a new model status fails compilation here until it is mapped.
    return when (this) {
        ToolDescription.Companion.LocalCounterpartStatus.NotNeeded -> InstalledToolViewState.LocalCounterpartStatus.NotNeeded
        ToolDescription.Companion.LocalCounterpartStatus.Missing -> InstalledToolViewState.LocalCounterpartStatus.Missing
        ToolDescription.Companion.LocalCounterpartStatus.Installed -> InstalledToolViewState.LocalCounterpartStatus.Installed
    }
}
