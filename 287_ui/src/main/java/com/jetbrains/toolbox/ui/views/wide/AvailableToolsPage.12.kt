/*
 * Builds the small composable pieces of tool cards: the tag row under an installed tool's title,
 * vendor and notice text, a version subtitle and an available tool's publisher row. Badges appear
 * only when their inputs call for them, such as a non-null vendor, a matching license type or a
 * flag. A StatisticsManager extension first records that a card was opened and then navigates to
 * the tool's details screen. The install button is disabled whenever no install callback is given.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.available.AvailableTool
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.license.entities.ToolLicenseEntity
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.ThemeColor

@Composable
internal fun InstalledToolTitleTagsRow(
  entity: InstalledToolEntity,
  licenseType: ToolLicenseEntity.LicenseType?,
  isUnmanaged: Boolean,
  scope: RowScope,
) {
  // The vendor label is shown only when the tool info has a non-null vendor.
  entity.toolInfo.vendor?.let {
    ToolCardVendor(it)
  }
  // Only Licensed and Fallback get a badge; a null or any other license type adds nothing.
  when (licenseType) {
    ToolLicenseEntity.LicenseType.Licensed -> StandardBadges.Licensed()
    ToolLicenseEntity.LicenseType.Fallback -> StandardBadges.Fallback()
    else -> Unit
  }
  // This badge comes after the license badge, so the row order is vendor, license, then unmanaged.
  if (isUnmanaged) StandardBadges.Unmanaged()
}

@Composable
fun ToolCardVendorText(i18n: I18n, vendor: String) {
  // The vendor is put into a translated template and kept to one line, cut off with an ellipsis.
  Text(
    i18n.tr("by {{vendor}}", "vendor" to vendor),
    fontWeight = FontWeight.Normal,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1
  )
}

@Composable
internal fun ToolCardNoticeContent(text: String, icon: ImageKey) {
    ToolCardNotice(text, icon)
}

@Composable
internal fun ToolCardNoticeIcon(icon: ImageKey, size: Dp, containerSize: Dp, tint: ThemeColor) {
  Icon(
    key = icon,
    size = size,
    containerSize = containerSize,
    tint = tint.current,
  )
}

@Composable
internal fun ToolCardNoticeSubtitle(text: String, scope: RowScope) {
  // Long notices are clipped to two lines.
  Text(text, overflow = TextOverflow.Ellipsis, maxLines = 2)
}

@Composable
internal fun ToolVersionTransitionSubtitle(
  onShowWhatsNew: (() -> Unit)?,
  versions: AnnotatedString,
  i18n: I18n,
  targetVersion: String,
  scope: RowScope,
) {
  // Only whether the callback is null is checked here; either way the same version text is shown,
  // and a non-null callback adds a tooltip naming targetVersion.
  if (onShowWhatsNew == null) {
    Text(versions)
  } else {
    TooltipArea(i18n.tr("What's New in {{version}}", "version" to targetVersion)) {
      Text(versions)
    }
  }
}

@Composable
internal fun AvailableToolCardContent(tool: AvailableTool, isNew: Boolean) {
  // The publisher label and the "new" tag sit 0.75 units apart, centered vertically.
  SpacedRow(
    spacing = 0.75.unit,
    alignment = Alignment.CenterVertically,
  ) {
    tool.publisherName?.let {
      ToolCardVendor(it)
    }
    if (isNew) NewToolTag()
  }
}

internal fun StatisticsManager.AvailableToolCardOpen(
  navigator: Navigator,
  detailsScreen: Screen.NewAvailableTool,
  openedToolId: ToolId,
  windowId: String,
) {
  // Records an OPEN action by mouse for this tool and window before navigating.
  logger.logVararg(Fus.Counters.UI.availableTools) {
    setAction(FusEnums.UIAction.OPEN)
    setGenerator(FusEnums.UIGenerator.MOUSE)
    setTool(openedToolId)
    setWindowId(windowId)
  }

  navigator.navigate(detailsScreen)
}

@Composable
private fun AvailableToolInstallButton(i18n: I18n, onInstall: (() -> Unit)?) {
  // The click handler is kept across recompositions until onInstall changes.
  val action: () -> Unit = remember(onInstall) { { onInstall?.invoke() } }
  // With a null onInstall the button is disabled, and the safe call in action would do nothing
  // anyway.
  Button(
    i18n.tr("Install"),
    enabled = onInstall != null,
    onClick = action
  )
}
