/*
 * Builds the header at the top of a page: a row with an optional icon beside a title column,
 * followed by a slot below it. The title column holds either text with an optional status pill and
 * actions, or custom content, plus an optional description in secondary text color. PageHeader
 * fills the slot with wrapping filter controls when filters are given, and TabbedPageHeader fills
 * it with a tab strip. Both go through PageTitleBarScaffold, so the title area is laid out the
 * same way in each. Status pills get their colors from the badge kind through statusColors, and
 * spacing comes from the private gap values at the end.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageStatus
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * When filters is null, the slot lambda composes nothing, so only the title area is drawn.
 */
@Composable
public fun PageHeader(
  title: PageTitleSpec,
  modifier: Modifier = Modifier,
  icon: PageIconSpec? = null,
  description: (@Composable () -> Unit)? = null,
  filters: (@Composable FlowRowScope.() -> Unit)? = null,
) {
  PageTitleBarScaffold(
    title = title,
    modifier = modifier,
    icon = icon,
    description = description
  ) {
    filters?.let {
      FiltersControls(
        filters = it,
        modifier = Modifier.fillMaxWidth()
      )
    }
  }
}

/**
 * The selected tab id and the select callback go straight to TabStrip. The callback receives a tab
 * id together with an EventGenerator.
 */
@Composable
public fun TabbedPageHeader(
  title: PageTitleSpec,
  tabs: List<TabModel>,
  selectedTabId: String,
  onSelectTab: (String, EventGenerator) -> Unit,
  modifier: Modifier = Modifier,
  icon: PageIconSpec? = null,
  description: (@Composable () -> Unit)? = null,
) {
  // An empty list throws IllegalArgumentException during composition instead of drawing an empty
  // strip.
  require(tabs.isNotEmpty()) {
    "TabbedPageHeader requires a non-empty tabs list; use PageHeader for pages without tabs"
  }
  PageTitleBarScaffold(
    title = title,
    modifier = modifier,
    icon = icon,
    description = description
  ) {
    TabStrip(
      tabs = tabs,
      selectedId = selectedTabId,
      modifier = Modifier.fillMaxWidth(),
      onSelect = onSelectTab
    )
  }
}

/**
 * Lays out a column: the icon and title row first, then content, with ControlsGap between them.
 * The PageTitleSpec chooses the row's vertical alignment, so it decides how the icon lines up
 * against multi-line titles.
 */
@Composable
private fun PageTitleBarScaffold(
  title: PageTitleSpec,
  modifier: Modifier = Modifier,
  icon: PageIconSpec? = null,
  description: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  SpacedColumn(
    spacing = ControlsGap,
    modifier = modifier
      .fillMaxWidth()
  ) {
    SpacedRow(
      spacing = IconGap,
      modifier = Modifier.fillMaxWidth(),
      alignment = title.alignment
    ) {
      if (icon != null) {
        PageIcon(icon)
      }
      // weight(1f) gives the title column all the width left after the icon, so long titles wrap
      // instead of pushing the icon out.
      TitleColumn(
        title = title,
        description = description,
        modifier = Modifier.weight(1f)
      )
    }
    content()
  }
}

@Composable
private fun PageIcon(icon: PageIconSpec) {
  // Logo and Icon both convert their numeric size to dp. Only Icon is tinted, and its tint is
  // resolved for the current theme through current. Custom draws whatever content the spec
  // supplies.
  when (icon) {
    is PageIconSpec.Logo -> {
      Image(
        image = icon.image,
        modifier = Modifier.size(icon.size.dp)
      )
    }

    is PageIconSpec.Icon -> {
      Icon(
        image = icon.image,
        size = icon.size.dp,
        tint = icon.tint.current
      )
    }

    is PageIconSpec.Custom -> icon.content()
  }
}

@Composable
private fun TitleColumn(
  title: PageTitleSpec,
  description: (@Composable () -> Unit)?,
  modifier: Modifier = Modifier,
) {
  SpacedColumn(
    spacing = DescriptionGap,
    modifier = modifier
  ) {
    TitleLine(title)
    if (description != null) {
      // Overriding LocalTextStyle only recolors text that reads the ambient style, such as
      // Material Text. Description content that sets its own color keeps that color.
      CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(
          color = CrystalPalette.General.secondaryText.current
        )
      ) {
        description()
      }
    }
  }
}

@Composable
private fun TitleLine(title: PageTitleSpec) {
  // A Custom title replaces the whole title line, so no status pill or actions are drawn for it.
  when (title) {
    is PageTitleSpec.Text -> TitleLine(
      title = title.text,
      status = title.status,
      actions = title.actions
    )

    is PageTitleSpec.Custom -> title.content()
  }
}

@Composable
private fun TitleLine(
  title: LocalizableString,
  status: PageStatus?,
  actions: (@Composable RowScope.() -> Unit)?,
) {
  // The inner row is weighted to take the remaining width, which keeps the actions at their
  // natural width at the end of the line.
  SpacedRow(
    spacing = ActionsGap
  ) {
    SpacedRow(
      spacing = StatusGap,
      modifier = Modifier.weight(1f),
      alignment = Alignment.CenterVertically
    ) {
      TitleText(title)
      if (status != null) {
        StatusIndicator(status)
      }
    }
    if (actions != null) {
      // The actions row is aligned by baseline inside the outer row, while its children are
      // centered vertically among themselves.
      SpacedRow(
        spacing = ActionGap,
        modifier = Modifier.alignByBaseline(),
        alignment = Alignment.CenterVertically
      ) {
        actions()
      }
    }
  }
}

@Composable
private fun RowScope.TitleText(
  text: LocalizableString,
  modifier: Modifier = Modifier,
) {
  // Text is localized on each composition with the I18n from LocalI18n. The title is limited to
  // three lines, with an ellipsis after that.
  val localizedTitle = text.localize(LocalI18n.current)
  // The localized title is passed both as the text and as the full text shown on overflow.
  TextWithOverflow(
    localizedTitle,
    localizedTitle,
    modifier = modifier.alignByBaseline(),
    fontWeight = FontWeight.SemiBold,
    overflow = TextOverflow.Ellipsis,
    maxLines = 3,
    style = MaterialTheme.typography.h2
  )
}

@Composable
private fun FiltersControls(
  filters: @Composable FlowRowScope.() -> Unit,
  modifier: Modifier = Modifier,
) {
  // The Box stacks the filter FlowRow and the baseline. The row's bottom padding of
  // contentControlsBaselineGap keeps the baseline, aligned at BottomCenter, below the filters
  // rather than over them.
  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart
  ) {
    FlowRow(
      modifier = Modifier
        .fillMaxWidth()
        .padding(bottom = contentControlsBaselineGap),
      horizontalArrangement = Arrangement.spacedBy(FilterGap),
      verticalArrangement = Arrangement.spacedBy(FilterGap)
    ) {
      filters()
    }
    ContentControlsBaseline(modifier = Modifier.align(Alignment.BottomCenter))
  }
}

@Composable
private fun StatusIndicator(status: PageStatus) {
  // A null label stays null, so the pill then shows only its dot or loader.
  when (status) {
    is PageStatus.Indicator -> StatusPill(
      badge = status.badge,
      label = status.label?.let { it.localize(LocalI18n.current) }
    )

    is PageStatus.Custom -> status.content()
  }
}

@Composable
private fun StatusPill(
  badge: Badge,
  label: String?,
) {
  // Badge.None yields no colors, and the early return draws nothing at all, not even a given
  // label.
  val colors = statusColors(badge) ?: return
  Row(
    modifier = Modifier
      .background(
        color = colors.background.current,
        shape = roundShape
      )
      .padding(
        horizontal = PillHorizontalPadding,
        vertical = PillVerticalPadding
      ),
    horizontalArrangement = Arrangement.spacedBy(PillGap),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // A Progress badge shows a loader in place of the colored dot. Both use StatusDotSize, so the
    // pill keeps the same size.
    if (badge == Badge.Progress) {
      Loader(size = StatusDotSize)
    } else {
      Box(
        modifier = Modifier
          .size(StatusDotSize)
          .background(
            color = colors.accent.current,
            shape = roundShape
          )
      )
    }
    if (label != null) {
      Text(
        text = label,
        color = colors.text.current,
        style = MaterialTheme.typography.body2
      )
    }
  }
}

/**
 * Maps each badge kind to an accent, text and background color. The result is null only for None.
 */
private fun statusColors(badge: Badge): StatusColors? {
  val statuses = CrystalPalette.Statuses
  return when (badge) {
    Badge.None -> null
    Badge.Error -> StatusColors(
      accent = statuses.red,
      text = statuses.redText,
      background = statuses.redBackground
    )

    Badge.Active -> StatusColors(
      accent = statuses.green,
      text = statuses.greenText,
      background = statuses.greenBackground
    )

    Badge.Warning -> StatusColors(
      accent = statuses.yellow,
      text = statuses.yellowText,
      background = statuses.yellowBackground
    )

    // The Notification background is the primary blue accent at 20% alpha, built separately for
    // the light and dark variants, so the tint follows the theme.
    Badge.Notification -> {
      val blues = CrystalPalette.Blues
      StatusColors(
        accent = blues.primaryAccent,
        text = blues.secondaryAccent,
        background = ThemeColor(
          light = blues.primaryAccent.light.copy(alpha = 0.2f),
          dark = blues.primaryAccent.dark.copy(alpha = 0.2f)
        )
      )
    }

    // Progress uses the general secondary text and background colors instead of a status hue.
    Badge.Progress -> {
      val general = CrystalPalette.General
      StatusColors(
        accent = general.secondaryText,
        text = general.secondaryText,
        background = general.secondaryBackground
      )
    }
  }
}

/**
 * Spacing values use the unit scale from the crystal geometry package. StatusDotSize alone is a
 * fixed dp value.
 */
private val IconGap = 1.5.unit
private val StatusGap = 1.unit
private val ActionGap = 1.unit
private val ActionsGap = 1.unit
private val DescriptionGap = 0.75.unit
private val FilterGap = 1.5.unit
private val ControlsGap = 1.5.unit
private val PillHorizontalPadding = 1.unit
private val PillVerticalPadding = 0.5.unit
private val PillGap = 0.5.unit
private val StatusDotSize = 8.dp
