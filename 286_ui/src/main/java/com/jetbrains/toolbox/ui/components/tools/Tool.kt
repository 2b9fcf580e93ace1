package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.HoverableIcon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.assets.vector.information
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpImageSize
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.ProgressDetailsTooltipArea
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolStatusViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolStatusViewState.ProgressIndication
import org.jetbrains.crystal.Link
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.datetime.LocalDateTime
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.TweenSpec
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.traversalIndex
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.defaultTween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.ui.components.RenderProgress
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * File-private, so changing this affects only sizes used within Tool.kt.
 */
private val AvailableToolActionSize = 2.5.unit

@Composable
fun ToolAction(
    isHovered: Boolean,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    imageKey: ImageKey = GenericImageKeys.ArrowRight
) {
    val i18n = LocalI18n.current

    // The size is applied after the caller's modifier, so every action box ends up the same size
    // whatever the caller passes.
    Box(
        modifier = modifier.size(AvailableToolActionSize),
    ) {
        // The icon and tooltip are drawn only while hovered; otherwise the box stays empty but
        // keeps its fixed size, so the row layout does not shift on hover.
        if (isHovered) TooltipArea(text = i18n.tr("Show details")) {
            HoverableIcon(imageKey, iconModifier, size = AvailableToolActionSize, imageSize = AvailableToolActionSize)
        }
    }
}


/**
 * A reusable component for tools, which is defined by a title, icon, and description,
 * and includes an action button
 */
@Composable
private fun Tool(
  title: @Composable () -> Unit,
  accessibleContent: String,
  modifier: Modifier = Modifier,
  preActionModifier: Modifier = Modifier,
  contentPadding: PaddingValues = DefaultItemContentPadding,
  animateContentSize: Boolean = false,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  indication: Indication? = LocalIndication.current,
  icon: @Composable ((Dp) -> Unit)? = null,
  isDraggable: Boolean = false,
  onClick: (() -> Unit)? = null,
  description: @Composable (ColumnScope.() -> Unit)? = null,
  action: @Composable (RowScope.() -> Unit)? = null,
) {
  // Merging descendants makes the whole item one accessibility node. Its description replaces the
  // children's text, and heading() lets screen readers jump between tools.
  val accessibilityModifier =
    modifier.semantics(mergeDescendants = true) {
      contentDescription = accessibleContent
      heading()
    }

  // The drag handle is only built for draggable tools
  val dragIndicatorIcon: (@Composable BoxScope.(Dp) -> Unit)? =
    if (isDraggable) {
      // The Dp size argument is ignored. The BoxScope receiver is needed for align(). The icon is
      // turned 90 degrees, and preActionModifier is applied after the rotation.
      @Composable {
        Icon(
          GenericImageKeys.Drag,
          "shadow",
          modifier = Modifier.align(Alignment.Center)
            .rotate(90f)
            .then(preActionModifier),
        )
      }
    } else {
      null
    }

  // The title sits in a full-width Row nudged down by 1 unit.
  LargeItem(
    title = { Row(modifier = Modifier.fillMaxWidth().padding(top = 1.unit), content = { title() }) },
    modifier = accessibilityModifier,
    onClick = onClick,
    contentPadding = contentPadding,
    animateContentSize = animateContentSize,
    interactionSource = interactionSource,
    indication = indication,
    icon = icon,
    preAction = dragIndicatorIcon,
    action = action,
    description = description,
  )
}

@Composable
private fun ToolTitleContextHelp(text: String, iconDescription: String) {
  // Read during composition, because CompositionLocals are not reachable from the click callback.
  val uriHandler = LocalUriHandler.current

  // requiredSize keeps the icon at 2 units even under tighter parent constraints.
  ContextHelp(
    contentDescription = iconDescription,
    icon = information,
    modifier = Modifier.requiredSize(2.unit),
    imageSize = ContextHelpImageSize,
  ) {
    TaggedText(text, onLinkClick = { uriHandler.openUri(it) })
  }
}

@Composable
private fun ToolTitleFlowRow(
  title: @Composable (Modifier) -> Unit,
  badges: @Composable (Modifier) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Items sit 1 unit apart and wrap to a new line when space runs out.
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(1.unit),
  ) {
    // The modifiers are only passed in. Each slot must apply its Modifier, or it loses vertical
    // centring within its flow line.
    title(Modifier.align(Alignment.CenterVertically))
    badges(Modifier.align(Alignment.CenterVertically))
  }
}


@Composable
private fun StatusTitle(state: ToolStatusViewState, modifier: Modifier = Modifier, singleLine: Boolean = false) {
  val i18n = LocalI18n.current
  val accessibleTitle = state.accessibleTitle
  Text(
    state.title.localize(i18n),
    modifier = if (accessibleTitle == null) modifier else modifier.semantics {
      contentDescription = accessibleTitle.localize(i18n)
    },
    overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
    maxLines = if (singleLine) 1 else Integer.MAX_VALUE
  )
}

@Composable
private fun StatusCancel(state: ToolStatusViewState, onCancel: (() -> Unit)?) {
  // The link is shown only when the state allows cancelling and a callback is given.
  if (!state.isCancellable || onCancel == null) {
    return
  }
  Link(
    text = LocalI18n.current.tr("Cancel"),
    modifier = Modifier.testTag("cancelProcessButton"),
    onClick = onCancel
  )
}

@Composable
private fun rememberDelayElapsed(state: ToolStatusViewState): Boolean {
  // A null delay shows the status at once; otherwise nothing is drawn until the delay elapses.
  val delay = state.delay ?: return true
  // Keyed on both delay and progress, so a change in either restarts the wait and hides the status
  // again until the new delay passes. Leaving composition cancels the wait.
  return produceState(false, delay, state.progress) {
    kotlinx.coroutines.delay(delay)
    value = true
  }.value
}


@Composable
private fun ToolNotice(notice: InstalledToolViewState.Notice) {
    val i18n = LocalI18n.current

    // Both when blocks list every Level without an else, so a new level must be added to each.
    val icon = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> GenericImageKeys.Warning
        InstalledToolViewState.Notice.Level.Error -> GenericImageKeys.Error
    }
    val tintColor = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> CrystalPalette.Statuses.yellow.current
        InstalledToolViewState.Notice.Level.Error -> CrystalPalette.Statuses.red.current
    }

    TooltipArea(text = notice.tooltip.localize(i18n)) {
        // The icon is decorative; its meaning is in the tooltip text.
        Icon(
            key = icon,
            contentDescription = null,
            tint = tintColor,
        )
    }
}

/**
 * A version of "1.2" with a build printing as "123.4" gives "1.2 (123.4)". A null build gives just
 * "1.2".
 */
private fun getToolVersion(version: String, build: BuildNumber?): String =
    if (build != null) "${version} (${build})" else "${version}"

/**
 * With withBuild false the build is dropped even when the distribution has one.
 */
private fun getToolVersion(item: InstalledToolViewState.UpdateItem, withBuild: Boolean) =
    getToolVersion(item.distributionId.versionName, if (withBuild) item.distributionId.buildNumber else null)

@Composable
private fun ToolVersion(
    toolDescription: InstalledToolViewState.ToolDescriptionViewState,
    opening: Boolean
) {
    if (opening) {
        ToolVersion.Opening(toolDescription)
    } else {
        ToolVersion.Default(toolDescription)
    }
}

/**
 * Only the opening bracket is escaped, so "a[b]" becomes "a\[b]".
 */
internal fun String.escapeTags() = replace("[", "\\[")

internal fun buildWithDate(build: BuildNumber, releaseDate: LocalDateTime?, i18n: I18n): String {
    // A null release date leaves only the build, with no empty parentheses.
    return if (releaseDate != null) "${build} (${i18n.trd(releaseDate)})" else "${build}"
}


@Composable
internal fun ToolVersionTransition(
    installed: InstalledToolViewState.ToolVersionViewState,
    target: InstalledToolViewState.ToolUpdateVersionViewState?,
    showBuild: Boolean,
    onShowWhatsNew: () -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    accessibleDescription: String? = null
) {
    val showWhatsNewLink = target?.whatsNew != null
    // The build goes into the TaggedText markup, so it is escaped before use.
    val buildText = installed.build.toString().escapeTags()
    // Example: installed 1.2, target 1.3 with a what's-new entry and showBuild false gives "1.2 →
    // [link]whatsNew|1.3[/link]".
    val subtritle = buildString {
        append(toolVersionTransitionWithBuild(showBuild, installed.version, installed.build).escapeTags())
        when {
            target == null -> Unit
            // Same version with a new build: the arrow goes between the builds, e.g. "1.2 (100 →
            // 110)" when showBuild is false.
            target.version == installed.version ->
                append(" ($buildText → ${toolVersionTransitionLink(showWhatsNewLink, target.build.toString())})")
            else ->
                append(" → ${toolVersionTransitionLink(showWhatsNewLink, toolVersionTransitionWithBuild(showBuild, target.version, target.build))}")
        }
        if (suffix != null) append(" ${suffix.escapeTags()}")
    }
    TaggedText(
        text = subtritle,
        modifier = if (accessibleDescription != null) {
            // With a description, screen readers read it instead of the tagged text, and the group
            // is visited first.
            modifier.semantics {
                this.contentDescription = accessibleDescription
                this.isTraversalGroup = true
                this.traversalIndex = 0f
            }
        } else {
            modifier
        },
        onClick = remember(onShowWhatsNew) { { _: String -> onShowWhatsNew() } }
    )
}

// Wraps the text in a "whatsNew" link tag understood by TaggedText when a what's-new entry exists
private fun toolVersionTransitionLink(showWhatsNewLink: Boolean, text: String): String {
    // Escaping comes before wrapping, so tag syntax in the text cannot break the link markup.
    val escaped = text.escapeTags()
    return if (showWhatsNewLink) {
        "[link]whatsNew|$escaped[/link]"
    } else {
        escaped
    }
}

private fun toolVersionTransitionWithBuild(showBuild: Boolean, version: String, build: BuildNumber): String {
    return if (showBuild) "$version ($build)" else version
}

/**
 * By default the tween runs for 1200 ms after a 100 ms delay.
 */
fun <T> subscriptionAnimation(
    durationMillis: Int = 1200, easing: Easing = EaseInOut, delayMillis: Int = 100
): TweenSpec<T> {
    return defaultTween(
        durationMillis = durationMillis,
        easing = easing,
        delayMillis = delayMillis
    )
}

private val AvailableToolViewState.isRenamed: Boolean
    get() = PyCharmRenaming.isRenamed(this)

private val InstalledToolViewState.isRenamed: Boolean
    get() = PyCharmRenaming.isRenamed(this)

private val InstalledToolViewState.isToolTitleIconVisible: Boolean
    get() = PyCharmRenaming.isToolTitleIconVisible(this)

private val AvailableToolViewState.isToolTitleIconVisible: Boolean
    get() = PyCharmRenaming.isToolTitleIconVisible(this)

private fun InstalledToolViewState.toolTitleIconTooltipText(i18n: I18n): String =
    PyCharmRenaming.getInstalledToolTitleIconTooltipText(this, i18n)

private fun AvailableToolViewState.toolTitleIconTooltipText(i18n: I18n): String =
    PyCharmRenaming.getAvailableToolTitleIconTooltipText(i18n)

private fun InstalledToolViewState.targetOf(item: InstalledToolViewState.UpdateItem) = ToolDistributionInfo(
    toolName = name,
    version = item.distributionId.versionName,
    build = item.distributionId.buildNumber,
    downloadSize = item.downloadSize
)

private fun InstalledToolViewState.helpUrl(): String {
    return "https://links.example/phycharm-single-product"
}

private fun AvailableToolViewState.helpUrl(): String {
    return "https://links.example/phycharm-single-product"
}


/**
 * Shows the version line (with a download hint when no local copy exists), an optional notice,
 * then either the status or a configuring placeholder.
 */
@Composable
fun ToolDescriptionLayout(
  state: InstalledToolViewState.ToolDescriptionViewState,
  displayToolVersion: Boolean,
  opening: Boolean,
  displayConfigurationByEnterpriseStatus: Boolean,
  modifier: Modifier = Modifier,
  onCancelProgressRequest: (() -> Unit)?,
) {
  val i18n = LocalI18n.current
  SpacedColumn(modifier = modifier) {
    if (displayToolVersion) {
      // A tool without a local copy gets downloaded first, so hint at that next to the version
      if (state.localCounterpartStatus.isMissing) {
        TooltipArea(i18n.tr("Clicking on this tool will download it locally before opening")) {
          SpacedRow(0.5.unit) {
            Icon(GenericImageKeys.DownloadLocally, tint = LocalContentColor.current)
            ToolVersion(state, opening)
          }
        }
      } else {
        ToolVersion(state, opening)
      }
    }
    state.notice?.let { ToolNotice(it) }
    val status = state.status
    // A real status always wins; the configuring placeholder shows only while no status exists.
    if (status != null) {
      ToolStatus(status, onCancelProgressRequest)
    } else if (displayConfigurationByEnterpriseStatus) {
      Text(i18n.tr("Configuring\u2026"))
    }
  }
}

/**
 * Lays out title and cancel action, adding a full-width progress bar only when progress is known.
 */
@Composable
private fun ToolStatus(
  state: InstalledToolViewState.ToolStatusViewState,
  onCancel: (() -> Unit)?,
) {
  val measured: ActionProgressViewModel? = (state.progress as? InstalledToolViewState.ToolStatusViewState.ProgressIndication.Measured)?.progress
  // Without progress the title and the cancel action just flow side by side
  if (measured == null) {
    ItemContentFlow {
      StatusTitle(state)
      StatusCancel(state, onCancel)
    }
    return
  }
  SpacedColumn(0.5.unit) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // The weighted title takes whatever width the cancel action leaves, and a single line keeps
      // the row height fixed above the bar.
      StatusTitle(state, modifier = Modifier.weight(1f), singleLine = true)
      StatusCancel(state, onCancel)
    }
    RenderProgress(
      progress = measured,
      modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
        .testTag("toolStatusProgressBar"),
    )
  }
}

/**
 * Project variant: no badges, no version row, no launch command, and no cancel callback for the
 * status.
 */
@Composable
fun ProjectToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier,
) {
    ToolDescriptionLayout(
        state = state,
        modifier = modifier,
        displayToolVersion = false,
        opening = false,
        displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
        onCancelProgressRequest = null,
    )
}
