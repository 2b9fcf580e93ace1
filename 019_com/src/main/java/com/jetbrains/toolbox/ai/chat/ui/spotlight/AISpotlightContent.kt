/*
 * Draws a chat prompt framed by a diagonal three-color gradient, with a message input on top and a
 * row below it that holds an action to open the main window. The column paints the gradient behind
 * its own content, and its 3.dp inner padding leaves a visible gradient edge around the input's
 * popup-colored background. Text reported by MessageInput is forwarded unchanged to onMessage.
 */
package com.jetbrains.toolbox.ai.chat.ui.spotlight

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ai.chat.ui.CloseOnEscAction
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.controlPanelHorizontalGap
import com.jetbrains.toolbox.ai.chat.ui.components.message.input.MessageInput
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AISpotlightView(modifier: Modifier = Modifier, onMessage: (String) -> Unit) {
  CloseOnEscAction()
  // The colors are read here, during composition, because the drawWithContent lambda below runs in
  // a draw scope where .current values cannot be read.
  val start = QuickAccessColors.start.current
  val middle = QuickAccessColors.middle.current
  val end = QuickAccessColors.end.current
  Column(
    modifier = modifier
      .drawWithContent {
        // substitute gradient for the surface
        val colorfulGradient = Brush.linearGradient(
          listOf(start, middle, end),
          Offset(size.width, 0f), Offset(0f, size.height)
        )
        // The rectangle is drawn before drawContent so the children sit on top of the gradient;
        // reversing the order would cover them.
        drawRect(colorfulGradient)
        drawContent()
      }
      .padding(3.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {

    MessageInput(
      modifier = Modifier
        .background(
          color = CrystalPalette.General.popupBackground.current,
          shape = RoundedCornerShape(1.unit)
        )
        .padding(PaddingValues(1.25.unit, 1.75.unit)),
      inputModifier = Modifier
        .animateContentSize(animationSpec = fastTween()),
      placement = TooltipPlacement.ComponentRect(
        Alignment.CenterStart,
        Alignment.BottomStart,
        DpOffset((-0.5).unit, 0.unit)
      ),
      onMessage = { message -> onMessage(message) },
    )

    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(top = 1.unit, start = 1.unit, end = 1.unit, bottom = 5.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top
    ) {
      // The empty group fills the first slot, so SpaceBetween pushes the main-window action to the
      // row's end edge.
      HorizontalZebra(
        gap = controlPanelHorizontalGap,
        content = {
        }
      )

      val openMainWindowTooltip = LocalI18n.current.tr("Open main window")
      OpenInMainWindowAction(
        tooltipText = openMainWindowTooltip,
        tooltipPlacement = TooltipPlacement.ComponentRect(
          Alignment.CenterStart,
          Alignment.TopStart,
          DpOffset((-0.5).unit, 0.unit)
        ),
        screen = Screen.RhizomeBacked("ai-chat"),
        icon = GenericImageKeys.wideWindow,
        context = FusEnums.ReportedWindow.QUICK_ACCESS,
      )
    }
  }
}
