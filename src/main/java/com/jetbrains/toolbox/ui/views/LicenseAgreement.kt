/*
 * Shows a license agreement screen with the view model's HTML terms in a scrolling body and a
 * footer holding an agreement checkbox and two buttons. Only ticking the checkbox enables the
 * install button, which calls accept on the view model. Cancel and the back hotkey both call
 * decline. The checkbox state lives only in this composition.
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

import com.jetbrains.toolbox.ui.components.layout.views.IslandViewBody
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewFooter
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun LicenseAgreement(viewModel: LicenseAgreementViewModel) = with(LocalI18n.current) {
    // Navigating back counts as declining, the same as pressing Cancel.
    HotkeyEffect(NavigateBack) { viewModel.decline() }

    // The first lambda fills the scrolling body and the second fills the footer.
    IslandViewBody(Modifier.padding(1.unit), {
        ScrollableColumn(contentPadding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING)) {
            SimpleHtmlView(viewModel.htmlText, modifier = Modifier.padding(vertical = APP_VERTICAL_PADDING))
        }
    }, {
        IslandViewFooter {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The state starts false, so install stays disabled until the user ticks the box.
                // Plain remember keeps it across recompositions but drops it when the screen
                // leaves composition.
                var agree by remember { mutableStateOf(false) }

                Checkbox(
                    agree,
                    { agree = it },
                    Modifier.fillMaxWidth(),
                    label = tr("I have read and agree with these terms and conditions")
                )

                Spacer(Modifier.height(2.unit))

                Row {
                    // The toolName pair fills the {{toolName}} placeholder, so a tool named X
                    // gives the label "Install X".
                    Button(tr("Install {{toolName}}", "toolName" to viewModel.toolName), enabled = agree, primary = true, onClick = viewModel::accept)
                    Spacer(Modifier.size(1.unit))
                    // Cancel stays enabled whether or not the box is ticked.
                    Button(tr("Cancel"), onClick = viewModel::decline)
                }
            }
        }
    })
}
