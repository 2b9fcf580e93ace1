/*
 * Passes the view model of an available tool straight to the WhatsNew view.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.views.tools.available.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

/**
 * From [com.jetbrains.toolbox.ui.ToolboxUi.ToolboxWindowContent].
 *
 */
@Composable
fun AvailableToolWhatsNew(model: WhatsNewInAvailableToolViewModel) {
    // The import selects the WhatsNew from the available-tools package.
    WhatsNew(model)
}
