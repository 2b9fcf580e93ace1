/*
 * Draws cards on a wide page for listing available tools: a small gradient "New" badge, and a grid
 * card for a subscription offered to the user. The subscription card reads the translator, the
 * statistics manager and the window id from composition locals and passes them on to GridToolCard.
 * It localizes the description and shows it as one info line. Clicking the primary button records
 * a statistic and then opens that subscription's details through the navigator.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.available.AvailableSubscriptionEntity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.CardNavigationAction
import com.jetbrains.toolbox.ui.navigation.Navigator

/**
 * Badge whose rounded background takes a two-color linear gradient, with padding applied inside it
 * so the text stays clear of the edges.
 */
@Composable
private fun NewToolTag() = Box(
  Modifier.testTag("New")
      .background(
          Brush.linearGradient(
              listOf(Color(0xff3A83AA), Color(0xff00B1A8))
          ), shape = RoundedCornerShape(.5.unit)
      )
      .padding(horizontal = .75.unit, vertical = .25.unit),
  contentAlignment = Alignment.Center
) {
  // White 12sp label, translated at composition through the current translator.
  Text(
      text = LocalI18n.current.tr("New"),
      color = Color.White,
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      lineHeight = 14.sp
  )
}

/**
 * Card for one subscription; the caller supplies the modifier for placement in the grid.
 */
@Composable
private fun SubscriptionCard(
  entity: AvailableSubscriptionEntity,
  navigator: Navigator,
  modifier: Modifier
) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  // Only the window id's name is kept, since the click statistic takes it as a string.
  val windowId = LocalWindowId.current.name

  val subscriptionId = entity.subscriptionId
  val subscriptionName = entity.name
  val description = localize(entity.description, i18n)
  GridToolCard(
      name = entity.name,
      icon = entity.icon,
      modifier = modifier,
      a11yDescription = i18n.tr("{{subscriptionName}} subscription. Click to learn more.", "subscriptionName" to subscriptionName),
      primaryButtonLabel = trl("Show details"),
      onPrimaryButtonClick = {
        statisticsManager.trackSubscriptionClicked(subscriptionId, windowId)
        navigator.subscriptionDetails(subscriptionId)
      },
      navigationAction = CardNavigationAction,
      topStartContent = { active ->
        SubscriptionTag(subscriptionId, active)
      },
      infoLines = {
        CardInfoLine(text = description)
      }
  )
}
