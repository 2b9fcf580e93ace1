/*
 * Shows the license agreement screen. It asks toolViewManager for a view model built from the
 * screen's agreement and tool name, and shows the model's HTML text as the body. Below it goes a
 * footer whose accept and cancel buttons call the model's onAccept and onCancel.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.SimpleHtmlView

class LicenseAgreementView(private val toolViewManager: ToolViewManager) : UiRenderer<Screen.LicenseAgreement> {

    override @Composable fun render(data: Screen.LicenseAgreement) {
        val viewModel = toolViewManager.licenseAgreement(data.licenseAgreement, data.toolName)

        View(data) {
            // The footer's click lambdas are remembered with viewModel as key, so the footer gets
            // the same callbacks across recompositions until toolViewManager returns a different
            // view model.
            section.fill(
                footer = {
                    val onAcceptClick = remember(viewModel) { { viewModel.onAccept() } }
                    val onCancelClick = remember(viewModel) { { viewModel.onCancel() } }

                    LicenseAgreementFooter(viewModel.toolName, onAcceptClick, onCancelClick)
                }
            ) {
                SimpleHtmlView(
                    html = viewModel.htmlText,
                )
            }
        }
    }
}
