/*
 * Shows a license agreement screen. The view model's HTML text fills the space above a footer. The
 * footer's checkbox must be ticked before the primary Install button is enabled. Cancel and the
 * back-navigation hotkey both call the view model's decline, and Install calls its install.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.components.layout.views.ViewBody
import com.jetbrains.toolbox.ui.components.layout.views.ViewFooter
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit

@Composable
fun LicenseAgreement(viewModel: LicenseAgreementViewModel) {
    val i18n = LocalI18n.current
    // The back hotkey goes to the same decline handler as Cancel, so leaving by keyboard counts as
    // declining.
    HotkeyEffect(NavigateBack) { viewModel.decline() }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The weight of 1f lets the body take all the height the footer leaves, which keeps the
        // footer at the bottom.
        ViewBody(
            PaddingValues(horizontal = APP_HORIZONTAL_PADDING),
            Modifier.weight(1f)
        ) {
            SimpleHtmlView(viewModel.htmlText, Modifier.padding(vertical = APP_VERTICAL_PADDING))
        }
        // The PaddingValues are start, top, end and bottom, so the footer has no end padding.
        ViewFooter(Modifier.padding(PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING, 0.dp, APP_VERTICAL_PADDING))) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Consent is kept only in remembered local state and starts false, so the view
                // model never sees the checkbox itself.
                var agree by remember { mutableStateOf(false) }
                Checkbox(
                    i18n.tr("I have read and agree with these terms and conditions"),
                    value = agree,
                    onCheckedChange = { agree = it },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(2.unit))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Install is enabled only while agree is true, and the tool name fills the
                    // {{toolName}} placeholder in the translated label.
                    Button(i18n.tr("Install {{toolName}}", "toolName" to viewModel.toolName), viewModel::install, enabled = agree, primary = true)
                    Spacer(Modifier.size(1.unit))
                    Button(i18n.tr("Cancel"), viewModel::decline)
                }
            }
        }

    }
}
