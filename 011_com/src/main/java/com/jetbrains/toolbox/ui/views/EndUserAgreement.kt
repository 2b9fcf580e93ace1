/*
 * Shows the end-user agreement screen: the agreement text scrolls in a body that fills the space
 * above a fixed footer, which holds a usage-statistics checkbox and Accept and Exit buttons. The
 * view model supplies the text and a state flow that drives the checkbox. User choices go back
 * through its property setter and acceptEua. Exit goes through the window and exit trigger from
 * the composition locals.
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
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding

@Composable
fun EndUserAgreement(
  viewModel: EndUserAgreementViewModel, 
  postAcceptanceAction: () -> Unit
) {
  val appWindow = LocalApplicationWindow.current
  val i18n = LocalI18n.current
  val exitTrigger = LocalExitTrigger.current
  
  // Delegating to collectAsState recomposes the screen whenever viewModel.state emits, so the
  // checkbox always shows the view model's current value.
  val state by viewModel.state.collectAsState()
  
  Column {
    // Side paddings are resolved for left-to-right whatever the current direction, and the top is
    // a fixed 1 unit. The 1f weight gives the body all height the footer leaves, so long text
    // scrolls instead of pushing the buttons off screen.
    ViewBody(
      PaddingValues(
        start = DefaultViewContentPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = 1.unit,
        end = DefaultViewContentPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = DefaultViewContentPaddings.calculateBottomPadding()
      ), 
      modifier = Modifier.weight(1f)) {
      
      val layoutDirection = LocalLayoutDirection.current
      // The island gets no padding of its own, so the scroll column's content padding, with a zero
      // top, is the only inset around the text.
      Island(padding = PaddingValues()) {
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
    
    ViewFooter(modifier = Modifier.padding(DefaultViewFooterPaddings)) {
      Column {
        
        // The checkbox does not keep its own value: a click writes to the view model, and the tick
        // changes only when that write shows up in the collected state.
        Checkbox(
          text = i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics",
            "appName" to "Toolbox App"),
          checked = state.statisticsReportingAllowed,
          modifier = Modifier.fillMaxWidth(),
          onCheckedChange = { newValue -> viewModel.statisticsReportingAllowed = newValue }
        )
        
        Spacer(Modifier.height(2.unit))
        
        Row {
          // The agreement is recorded through acceptEua before the caller's follow-up action runs.
          Button(i18n.tr("Accept"), primary = true) {
            viewModel.acceptEua()
            postAcceptanceAction()
          }
          Spacer(Modifier.size(1.unit))
          Button(i18n.tr("Exit")) {
            // The window, if present, is hidden before exit is triggered with a reason string.
            appWindow.window?.isVisible = false
            exitTrigger.triggerExit("Exit button in EUA clicked")
          }
        }
      }
    }
  }
}
