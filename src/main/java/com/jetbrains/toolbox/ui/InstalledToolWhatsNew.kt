/*
 * Passes the view model of an installed tool straight to the WhatsNew view.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

/**
 * From [com.jetbrains.toolbox.ui.ToolboxUi.ToolboxWindowContent].
 *
 */
@Composable
fun InstalledToolWhatsNew(model: WhatsNewInInstalledToolViewModel) {
    // The import selects the WhatsNew from the installed-tools package.
    WhatsNew(model)
}
