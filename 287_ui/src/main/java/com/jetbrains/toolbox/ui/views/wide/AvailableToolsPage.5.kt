/*
 * Provides the composable pieces of a wide installed-tool card: title tags, vendor text, error
 * notices, info rows, a version-transition line and rows for child tools. Tag state comes from
 * entity lookups on license and configuration records for the installed tool. The version line
 * optionally makes the target version a clickable link that calls a caller-supplied callback.
 * Child rows launch a tool by passing a remembered ChangeScope lambda to changeDatabase and using
 * the resulting function as the button's click handler.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.tools.entities.ChildToolEntity
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.canRequestLaunch
import com.jetbrains.toolbox.platform.tools.license.entities.ToolLicenseEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.SubtitleScaffold
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.defaultButtonMinHeight
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.WithContentColor

@Composable
private fun InstalledToolTitleTags(entity: InstalledToolEntity, licenseUIEnabled: Boolean) {
  // The license lookup runs only when license UI is enabled; otherwise licenseType stays null and
  // no license tag is drawn.
  val licenseType = if (licenseUIEnabled) {
    ToolLicenseEntity.findByToolInfo(entity.toolInfo)?.licenseType
  } else {
    null
  }
  // A missing configuration or a null isManaged counts as managed, so the tag is hidden. Only
  // isManaged == false gives isUnmanaged == true.
  val isUnmanaged = ToolConfigurationEntity.findByInstalledTool(entity)?.isManaged?.not() ?: false
  SpacedRow(0.75.unit, verticalAlignment = Alignment.CenterVertically) {
    // Tags render in order: license first, then unmanaged, spaced 0.75 units apart.
    licenseType?.let { I18nLicenseTypeTag(it) }
    if (isUnmanaged) UnmanagedToolTag()
  }
}

@Composable
private fun ToolCardVendor(vendor: String) {
  val i18n = LocalI18n.current
  WithContentColor(CrystalPalette.General.secondaryText) {
    i18n.ItalicText(vendor)
  }
}

@Composable
private fun ToolCardNotice(
  text: String,
  icon: ImageKey = GenericImageKeys.Error,
  tooltip: String? = null,
) {
  // With a tooltip, the notice recurses with the tooltip dropped, so the inner call takes the
  // plain path. The return keeps the notice from being drawn a second time outside the tooltip.
  if (tooltip != null) {
    TooltipArea(text = tooltip) {
      ToolCardNotice(text, icon)
    }
    return
  }
  SubtitleScaffold(
    subtitleIcon = { fontSize, _, _ ->
      RichImage(
        icon,
        modifier = Modifier.widthIn(min = fontSize).heightIn(min = fontSize),
        tint = CrystalPalette.Reds.errorMessage,
      )
    }
  ) {
    Text(text)
  }
}

@Composable
private fun InstalledToolInfoRow(content: @Composable RowScope.() -> Unit) {
  // Rows are at least button height and top-aligned, so taller content grows downward.
  val spacing = 0.75.unit
  SpacedRow(spacing, modifier = Modifier.heightIn(min = defaultButtonMinHeight), verticalAlignment = Alignment.Top, content = content)
}

@Composable
private fun ToolVersionTransition(currentVersion: String, targetVersion: String, onShowWhatsNew: (() -> Unit)?) {
  val i18n = LocalI18n.current
  val linkStyle = LocalLinkStyle.current
  val versions = buildAnnotatedString {
    // For current "1.2" and target "1.3" the text reads "1.2 → 1.3", and only the target part is
    // styled.
    append("$currentVersion → ")

    // With no callback, the target version is accent-colored plain text, not a link.
    if (onShowWhatsNew == null) {
      withStyle(SpanStyle(color = CrystalPalette.Blues.primaryAccent.current)) {
        append(targetVersion)
      }
    } else {
      val style = SpanStyle(
        color = linkStyle.color.current,
        textDecoration = linkStyle.textDecoration,
      )
      // Hover, focus and press all share one style that differs only in color.
      val hovered = style.copy(color = linkStyle.hoverColor.current)
      val link = LinkAnnotation.Clickable(
        tag = targetVersion,
        styles = TextLinkStyles(
          style = style,
          hoveredStyle = hovered,
          focusedStyle = hovered,
          pressedStyle = hovered,
        ),
        linkInteractionListener = remember(onShowWhatsNew) {
          // The listener is remembered per callback, so it is rebuilt only when onShowWhatsNew
          // changes.
          LinkInteractionListener {
            onShowWhatsNew()
          }
        }
      )
      withLink(link) {
        append(targetVersion)
      }
    }
  }
  SubtitleScaffold {
    Text(versions)
  }
}

@Composable
private fun ChildToolRow(child: ChildToolEntity, enabled: Boolean) {
  val childInfo = child.tool.toolInfo
  val title = childInfo.name
  // Launch is offered only when the row is enabled and the child's tool info allows a launch
  // request.
  val canRun = enabled && childInfo.canRequestLaunch()

  val launch: (() -> Unit)? = if (canRun) {
    // Keyed on childInfo, so the same ChangeScope lambda is reused across recompositions until the
    // child tool changes.
    val requestChildToolLaunch = remember<ChangeScope.() -> Unit>(childInfo) {
      {
        toolsAccess(this).requestToolLaunch(toolInfoEntity = childInfo)
      }
    }
    // changeDatabase turns the ChangeScope action into a plain () -> Unit used as the button's
    // onClick.
    changeDatabase(requestChildToolLaunch)
  } else {
    null
  }

  SubtitleScaffold(
    subtitleIcon = {
      ToolIcon(
        icon = childInfo.icon,
        alt = childInfo.label,
        enabled = canRun,
      )
    },
  ) {
    Text(title)
    // The launch != null check narrows the nullable type so it can be passed as onClick.
    if (canRun && launch != null) {
      LiquidButton(onClick = launch) {
        I18nText(LabelKeys.openButton)
      }
    }
  }
}
