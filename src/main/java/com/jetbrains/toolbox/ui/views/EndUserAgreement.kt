/*
 * Shows the end-user agreement screen: a padded, scrollable body with the agreement text from the
 * view model, and a footer with a usage-statistics checkbox and Accept and Exit buttons. The
 * checkbox reads state collected from the view model and writes changes back through it, so it
 * redraws whenever that state changes. Accept records acceptance on the view model before running
 * the caller's follow-up action. Exit hides the window and then asks the app to exit.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.EuaText
import com.jetbrains.toolbox.ui.components.layout.views.ViewBody
import com.jetbrains.toolbox.ui.components.layout.views.ViewFooter
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewFooterPaddings
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding

@Composable
fun EndUserAgreement(viewModel: EndUserAgreementViewModel, postAcceptanceAction: () -> Unit) {
  val window = LocalWindowDescriptor.current
  val i18n = LocalI18n.current
  val exitTrigger = LocalExitTrigger.current
  // collectAsState turns the view model's state flow into Compose state, so each new value
  // recomposes the checkbox.
  val state by viewModel.state.collectAsState()

  Column {
    // Start and end padding are always worked out for left-to-right, and the top is set to 1 unit.
    // weight(1f) gives the body all the height the footer leaves, which keeps the footer at the
    // bottom.
    ViewBody(
      PaddingValues(
        start = DefaultViewContentPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = 1.unit,
        end = DefaultViewContentPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = DefaultViewContentPaddings.calculateBottomPadding()
      ),
      Modifier.weight(1f)
    ) {
      // The inner scroll padding uses the real layout direction, unlike the outer padding, which
      // is fixed to left-to-right.
      val layoutDirection = LocalLayoutDirection.current
      Island(padding = PaddingValues()) {
        // Keeps the default scroll padding on the sides and bottom but sets the top to zero, so
        // the text starts at the island's top edge.
        ScrollableColumn(
          contentPadding = PaddingValues(
            start = defaultScrollablePadding.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = defaultScrollablePadding.calculateEndPadding(layoutDirection),
            bottom = defaultScrollablePadding.calculateBottomPadding()
          )
        ) {
          EuaText(viewModel.euaText)
        }
      }
    }
    ViewFooter(Modifier.padding(DefaultViewFooterPaddings)) {
      Column {
        // remember(viewModel) keeps one change handler across recompositions and builds a new one
        // only when the view model changes.
        Checkbox(
          state.statisticsReportingAllowed,
          remember(viewModel) { { viewModel.setStatisticsReportingAllowed(it) } },
          Modifier.fillMaxWidth(),
          label = i18n.tr(
            "Help JetBrains to improve {{appName}} by sending anonymous usage statistics",
            "appName" to "Toolbox App"
          )
        )

        Spacer(Modifier.height(2.unit))

        Row {
          Button(
            i18n.tr("Accept"),
            primary = true,
            onClick = remember(viewModel, postAcceptanceAction) {
              {
                // Acceptance is recorded before the caller's action runs, so that action always
                // sees the agreement already accepted.
                viewModel.acceptEua()
                postAcceptanceAction()
              }
            }
          )
          Spacer(Modifier.size(1.unit))
          Button(
            i18n.tr("Exit"),
            onClick = remember(window, exitTrigger) {
              {
                // The window is hidden first, then exit is triggered with a reason string.
                window.isVisible = false
                exitTrigger.triggerExit("Exit button in EUA clicked")
              }
            }
          )
        }
      }
    }
  }
}
