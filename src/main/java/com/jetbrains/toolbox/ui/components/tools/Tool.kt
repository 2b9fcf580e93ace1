/*
 * Draws the rows of a tools list: tools available to install, installed tools, and subscription
 * promotions. Each of the three kinds builds its title, icon, description and trailing action,
 * then passes them to the private Tool wrapper, which wraps LargeItem and merges the row into one
 * accessible heading. Data comes from view states, and user actions go out through callbacks,
 * ToolsListViewModel calls, Navigator navigation and statistics events that are logged before
 * navigating or installing. Installed rows keep per-row Compose state for focus, the context menu
 * and the enterprise-configuration dialog. A click on an installed row opens that dialog instead
 * of launching while configuration is pending.
 */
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
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.onGloballyPositioned
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.decorations.onSecondaryClick
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.center
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.theme.WithContentColor
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import org.jetbrains.crystal.MenuItem
import com.jetbrains.toolbox.ui.components.StandardBadges
import org.jetbrains.crystal.layout.HorizontalZebra
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import org.jetbrains.crystal.Button
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.IntSize
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.SubcomposeLayout
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects
import org.jetbrains.crystal.IslandShape as islandShape
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.layout.ContentScale
import com.jetbrains.toolbox.platform.image.internal.Image
import org.jetbrains.crystal.Image
import androidx.compose.animation.core.AnimationSpec
import com.jetbrains.toolbox.platform.image.internal.image
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import androidx.compose.ui.focus.FocusState
import com.jetbrains.toolbox.tools.ToolStatus
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge

/**
 * Sets both the box size and the icon size of ToolAction, so the slot has the same footprint
 * whether or not its icon is drawn.
 */
private val AvailableToolActionSize = 2.5.unit

/**
 * Draws the trailing arrow slot of an available-tool row; the icon and its "Show details" tooltip
 * are composed only while the row reports hover.
 */
@Composable
fun ToolAction(
    isHovered: Boolean,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    imageKey: ImageKey = GenericImageKeys.ArrowRight
) {
    val i18n = LocalI18n.current

    // The Box is always sized, so the row's layout does not shift when hover starts or ends.
    Box(
        modifier = modifier.size(AvailableToolActionSize),
    ) {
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
  // mergeDescendants folds every child's semantics into this node, so assistive technology reads
  // the row as a single heading described by accessibleContent rather than as its separate texts
  // and icons.
  val accessibilityModifier =
    modifier.semantics(mergeDescendants = true) {
      contentDescription = accessibleContent
      heading()
    }

  // The drag handle is only built for draggable tools
  val dragIndicatorIcon: (@Composable BoxScope.(Dp) -> Unit)? =
    if (isDraggable) {
      // Built as a BoxScope lambda so Modifier.align can centre the handle inside the preAction
      // slot that LargeItem provides.
      @Composable {
        // The rotation turns the drag glyph a quarter turn; preActionModifier is applied after
        // align and rotate, so callers can attach drag handling to the handle alone.
        Icon(
          GenericImageKeys.Drag,
          "shadow",
          modifier = Modifier.align(Alignment.Center)
            .rotate(90f)
            .then(preActionModifier),
        )
      }
    } else {
      // A null preAction tells LargeItem to leave the pre-action slot out.
      null
    }

  // The title is wrapped in a full-width Row with a 1-unit top padding, so every caller's title
  // lines up the same way regardless of its own layout.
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

/**
 * Shows a small information icon whose popup renders TaggedText; any [url] tag in the text becomes
 * a link that the platform UriHandler opens.
 */
@Composable
private fun ToolTitleContextHelp(text: String, iconDescription: String) {
  val uriHandler = LocalUriHandler.current

  ContextHelp(
    contentDescription = iconDescription,
    icon = information,
    modifier = Modifier.requiredSize(2.unit),
    imageSize = ContextHelpImageSize,
  ) {
    TaggedText(text, onLinkClick = { uriHandler.openUri(it) })
  }
}

/**
 * Places the title and the badges in one FlowRow with 1-unit gaps, so the badges wrap onto the
 * next line when the title leaves no room; both slots receive a vertical-centre alignment
 * modifier.
 */
@Composable
private fun ToolTitleFlowRow(
  title: @Composable (Modifier) -> Unit,
  badges: @Composable (Modifier) -> Unit,
  modifier: Modifier = Modifier,
) {
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(1.unit),
  ) {
    title(Modifier.align(Alignment.CenterVertically))
    badges(Modifier.align(Alignment.CenterVertically))
  }
}


/**
 * Shows the status title. With singleLine the text is cut to one line with an ellipsis; otherwise
 * it wraps without limit and clips nothing visible.
 */
@Composable
private fun StatusTitle(state: ToolStatusViewState, modifier: Modifier = Modifier, singleLine: Boolean = false) {
  val i18n = LocalI18n.current
  // Read into a local once, so the null check below smart-casts it for the semantics lambda.
  val accessibleTitle = state.accessibleTitle
  // When accessibleTitle is set, it replaces the spoken description while the visible text stays
  // state.title.
  Text(
    state.title.localize(i18n),
    modifier = if (accessibleTitle == null) modifier else modifier.semantics {
      contentDescription = accessibleTitle.localize(i18n)
    },
    overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
    maxLines = if (singleLine) 1 else Integer.MAX_VALUE
  )
}

/**
 * Renders the Cancel link only when the status is cancellable and a handler exists; project rows
 * pass a null handler and never show it.
 */
@Composable
private fun StatusCancel(state: ToolStatusViewState, onCancel: (() -> Unit)?) {
  if (!state.isCancellable || onCancel == null) {
    return
  }
  Link(
    text = LocalI18n.current.tr("Cancel"),
    modifier = Modifier.testTag("cancelProcessButton"),
    onClick = onCancel
  )
}

/**
 * Returns whether the status's optional delay has passed. With no delay it is true at once;
 * otherwise it starts false and turns true after the wait, so short operations never flash a
 * progress badge.
 */
@Composable
private fun rememberDelayElapsed(state: ToolStatusViewState): Boolean {
  val delay = state.delay ?: return true
  // produceState restarts its coroutine whenever delay or progress changes, and the wait then
  // starts over from the new values.
  return produceState(false, delay, state.progress) {
    kotlinx.coroutines.delay(delay)
    value = true
  }.value
}


/**
 * Maps the notice level to a matching icon and status colour; the icon has no content description,
 * so the tooltip carries the message.
 */
@Composable
private fun ToolNotice(notice: InstalledToolViewState.Notice) {
    val i18n = LocalI18n.current

    // Both when expressions cover every level exhaustively, so adding a level fails compilation
    // here until it gets an icon and a colour.
    val icon = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> GenericImageKeys.Warning
        InstalledToolViewState.Notice.Level.Error -> GenericImageKeys.Error
    }
    val tintColor = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> CrystalPalette.Statuses.yellow.current
        InstalledToolViewState.Notice.Level.Error -> CrystalPalette.Statuses.red.current
    }

    TooltipArea(text = notice.tooltip.localize(i18n)) {
        Icon(
            key = icon,
            contentDescription = null,
            tint = tintColor,
        )
    }
}

/**
 * Formats a version with an optional build, for example "1.2" with build 123.45 gives "1.2
 * (123.45)", and "1.2" alone when the build is null.
 */
private fun getToolVersion(version: String, build: BuildNumber?): String =
    if (build != null) "${version} (${build})" else "${version}"

/**
 * Reads the version and build from an update item; the downgrade menu calls this with withBuild
 * false, so only the version name is shown.
 */
private fun getToolVersion(item: InstalledToolViewState.UpdateItem, withBuild: Boolean) =
    getToolVersion(item.distributionId.versionName, if (withBuild) item.distributionId.buildNumber else null)

/**
 * Picks the Opening or Default variant of ToolVersion depending on whether the tool is currently
 * being opened.
 */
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
 * Escapes each "[" with a backslash, so plain values such as versions are not parsed as markup by
 * TaggedText; "]" is left as is.
 */
internal fun String.escapeTags() = replace("[", "\\[")

/**
 * Appends the localized release date in parentheses when one is known, for example build 123.45
 * gives "123.45 (<localized date>)", and just the build otherwise.
 */
internal fun buildWithDate(build: BuildNumber, releaseDate: LocalDateTime?, i18n: I18n): String {
    return if (releaseDate != null) "${build} (${i18n.trd(releaseDate)})" else "${build}"
}


/**
 * Shows the installed version and, when a target exists, an arrow to it as a TaggedText line. The
 * target becomes a whatsNew link only when the target has a what's-new entry; clicking any link
 * calls onShowWhatsNew.
 */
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
    // Pre-escaped, because it is put inside the markup directly rather than passed through
    // toolVersionTransitionLink.
    val buildText = installed.build.toString().escapeTags()
    val subtritle = buildString {
        // Example: installed 1.2 build 100 with showBuild false starts the line as "1.2"; with
        // showBuild true it starts as "1.2 (100)".
        append(toolVersionTransitionWithBuild(showBuild, installed.version, installed.build).escapeTags())
        when {
            // No target means the line keeps only the installed version and the optional suffix.
            target == null -> Unit
            // Same version with a new build shows only the build change, for example "1.2 (100 →
            // 200)", with 200 as the link when what's-new exists.
            target.version == installed.version ->
                append(" ($buildText → ${toolVersionTransitionLink(showWhatsNewLink, target.build.toString())})")
            else ->
                append(" → ${toolVersionTransitionLink(showWhatsNewLink, toolVersionTransitionWithBuild(showBuild, target.version, target.build))}")
        }
        // The suffix is escaped as well, so a caller's text cannot inject tags into the line.
        if (suffix != null) append(" ${suffix.escapeTags()}")
    }
    // When an accessible description is given, it replaces the markup for screen readers and puts
    // this text first (traversalIndex 0) inside its own traversal group.
    TaggedText(
        text = subtritle,
        modifier = if (accessibleDescription != null) {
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
    // Escaping happens before wrapping, so brackets in the version text cannot close the link tag
    // early.
    val escaped = text.escapeTags()
    return if (showWhatsNewLink) {
        "[link]whatsNew|$escaped[/link]"
    } else {
        escaped
    }
}

/**
 * Example: showBuild true with "1.3" and build 200 gives "1.3 (200)"; showBuild false gives "1.3".
 */
private fun toolVersionTransitionWithBuild(showBuild: Boolean, version: String, build: BuildNumber): String {
    return if (showBuild) "$version ($build)" else version
}

/**
 * Builds the subscription hover tween: 1200 ms with a 100 ms start delay and EaseInOut by default,
 * all through defaultTween.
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

/**
 * The renamed and title-icon flags, and their tooltips, are all answered by PyCharmRenaming for
 * both kinds of tool state.
 */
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

/**
 * Unlike the installed variant, the text here takes only i18n, so it does not depend on the
 * particular available tool.
 */
private fun AvailableToolViewState.toolTitleIconTooltipText(i18n: I18n): String =
    PyCharmRenaming.getAvailableToolTitleIconTooltipText(i18n)

/**
 * Turns an update item into ToolDistributionInfo with this tool's name and the item's version,
 * build and download size.
 */
private fun InstalledToolViewState.targetOf(item: InstalledToolViewState.UpdateItem) = ToolDistributionInfo(
    toolName = name,
    version = item.distributionId.versionName,
    build = item.distributionId.buildNumber,
    downloadSize = item.downloadSize
)

/**
 * Returns a constant string no matter what the tool state holds; it is used as the [url] target of
 * the title help popup.
 */
private fun InstalledToolViewState.helpUrl(): String {
    return "https://links.example/phycharm-single-product"
}

private fun AvailableToolViewState.helpUrl(): String {
    return "https://links.example/phycharm-single-product"
}


/**
 * Stacks the version (with a download-locally hint for tools that lack a local copy), any notice,
 * and then either the status or a "Configuring…" line. The last line appears only when there is no
 * status and enterprise configuration is being shown.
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
    // The notice is drawn before the status, so a warning stays visible above any progress bar.
    state.notice?.let { ToolNotice(it) }
    val status = state.status
    // A status always takes priority; "Configuring…" is only a fallback while no status exists.
    if (status != null) {
      ToolStatus(status, onCancelProgressRequest)
    } else if (displayConfigurationByEnterpriseStatus) {
      Text(i18n.tr("Configuring\u2026"))
    }
  }
}

/**
 * Only a Measured progress indication gets a bar; every other indication, including none, shows
 * just the title and the optional cancel link.
 */
@Composable
private fun ToolStatus(
  state: InstalledToolViewState.ToolStatusViewState,
  onCancel: (() -> Unit)?,
) {
  val measured: ActionProgressViewModel? = (state.progress as? InstalledToolViewState.ToolStatusViewState.ProgressIndication.Measured)?.progress
  // Without progress the title and the cancel action just flow side by side
  if (measured == null) {
    // ItemContentFlow lets the cancel link wrap under a long title instead of truncating it.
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
      // weight(1f) with a single line lets the title take the leftover width and end in an
      // ellipsis, so the cancel link stays visible at the row's end.
      StatusTitle(state, modifier = Modifier.weight(1f), singleLine = true)
      StatusCancel(state, onCancel)
    }
    // The clip radius is half the progress stroke width, which gives the bar fully rounded ends.
    RenderProgress(
      progress = measured,
      modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
        .testTag("toolStatusProgressBar"),
    )
  }
}

/**
 * The project variant never shows the version and passes no cancel handler, so the Cancel link
 * cannot appear there.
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

/**
 * Has no usable default: reading it without a surrounding provider throws "Missing viewport size",
 * so any tree that draws AvailableTool must provide the viewport size.
 */
val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf { error("Missing viewport size") }

/**
 * Draws one available tool. A click logs and opens its details screen, a secondary click opens its
 * context menu, the install callbacks choose the managed or unmanaged path, and new tools report
 * onRevealed once they scroll into view.
 */
@Composable
fun AvailableTool(
    availableTool: AvailableToolViewState,
    isRemote: Boolean,
    parentToggling: Boolean,
    licenseUIEnabled: Boolean,
    modifier: Modifier = Modifier,
    onRevealed: () -> Unit,
    install: (AvailableToolInstallation) -> Unit
) {
    // Licensed and fallback badges both require the license UI to be enabled; a null licenseInfo
    // counts as neither.
    val licensed = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.GENERAL
    val fallback = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.FALLBACK
    // Shared by the secondary-click handler and the item menu, so right-clicking the row opens the
    // same menu as its "more" icon.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current
    val statistics = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val remDevId = LocalRemoteEnvironmentId.current
    val windowId = LocalWindowId.current.name

    val interactionSource = remember { MutableInteractionSource() }
    // The hover state is collected from the same source passed to Tool, so it tracks hovering over
    // the whole row.
    val isHovered = interactionSource.collectIsHoveredAsState()

    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density

    // A missing freshness period counts as not new and not revealable.
    val isNew = availableTool.freshnessPeriod?.isFresh ?: false
    val canBeRevealed = availableTool.freshnessPeriod?.canBeUpgradedTo(Freshness.Revealed) ?: false

    val itemContentPadding = AvailableToolItemPadding

    Tool(
        title = { availableToolContent(availableTool, i18n, isNew, licensed, fallback) },
        accessibleContent = availableTool.accessibleContent.localize(i18n),
        modifier = modifier
            .onSecondaryClick { contextMenuExpandedState.value = true }
            .run {
                // Position is tracked only for new tools that can still be revealed
                if (parentToggling.not() && isNew && canBeRevealed) {
                    // remember keeps one callback per density, viewport height and onRevealed, so
                    // position updates do not allocate a new lambda on each recomposition.
                    onGloballyPositioned(remember(density, viewportHeight, onRevealed) {
                        { coordinates -> onToolPositioned(density, viewportHeight, onRevealed, coordinates) }
                    })
                } else this
            },
        contentPadding = itemContentPadding,
        interactionSource = interactionSource,
        icon = {
            availableToolIcon(availableTool, it)
        },
        onClick = remember(statistics, availableTool, windowId, navigator, remDevId) {
            {
                // The remember keys list everything this call reads, so the click lambda is
                // rebuilt only when one of them changes.
                openAvailableTool(statistics, navigator, remDevId, availableTool, windowId)
            }
        },
        action = {
            AvailableToolDescription(
                availableTool, isRemote, contextMenuExpandedState,
                onInstallRequest = { install(AvailableToolInstallation(false)) },
                onInstallUnmanagedRequest = { install(AvailableToolInstallation(true)) },
            )
            subscriptionContentTool(isHovered)
        }
    )
}


/**
 * Logs an OPEN mouse event for the subscription first, then navigates to its screen.
 */
private fun logSubscriptionAndOpen(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    subscription: SubscriptionViewState,
    windowId: String
) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptions) {
        logSubscriptionAction(subscription, windowId)
    }
    navigator.navigate(Screen.Subscription(subscription.id))
}

/**
 * Passes the hover value to ToolAction, so the details arrow appears only while the row is
 * hovered.
 */
@Composable
private fun RowScope.subscriptionContentTool(isHovered: State<Boolean>) {
    ToolAction(isHovered = isHovered.value)
}

/**
 * Lays out the title, vendor and badges, and the description below them, in a column 220 dp wide.
 */
@Composable
private fun availableToolContent(
    availableTool: AvailableToolViewState,
    i18n: I18n,
    isNew: Boolean,
    licensed: Boolean,
    fallback: Boolean
) {
    SpacedColumn(spacing = 1.unit, modifier = Modifier.width(220.dp)) {
        ToolTitleFlowRow(
            title = {
                ItemTitle(
                    title = availableTool.name,
                    modifier = it,
                    description = availableTool.vendor?.let { vendor -> i18n.tr("by {{vendor}}", "vendor" to vendor) },
                    displayIcon = availableTool.isToolTitleIconVisible,
                    icon = getTitleIconContent { iconDescription ->
                        val helpText =
                            availableTool.toolTitleIconTooltipText(i18n) + " [url]" + availableTool.helpUrl() + "|" + i18n.tr("Learn more") + "[/url]"
                        // The help text is the tooltip followed by a [url]address|Learn more[/url]
                        // tag, which ToolTitleContextHelp renders as a link.
                        ToolTitleContextHelp(text = helpText, iconDescription = iconDescription)
                    },
                )
            },
            badges = { badgesModifier ->
                val renamed = availableTool.isRenamed
                ToolBadgesRow(
                    badgesModifier, isNew, isLicensed = licensed, isFallback = fallback, isRenamed = renamed,
                    toolIsInstalled = false,
                    fusContext = remember<FusFieldDescriptions.UIToolAction.() -> Unit>(availableTool) {
                        {
                            // Keyed on the tool, so the badges' event context lambda stays the
                            // same object across recompositions of one tool.
                            source = FusEnums.UISource.TOOL_TAB
                            tool = availableTool.toolId
                        }
                    }
                )
            }
        )
        // An empty description is skipped entirely, so no blank secondary line takes up space.
        if (availableTool.description.isNotEmpty()) {
            WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
                SecondaryText(availableTool.description)
            }
        }
    }
}

/**
 * Draws the tool's icon at the size that the LargeItem icon slot passes in.
 */
@Composable
private fun availableToolIcon(availableTool: AvailableToolViewState, size: Dp) {
    ToolIcon(icon = availableTool.icon, size = size)
}

// Calls onRevealed once the item's window position falls inside the visible band of the tray widget.
private fun onToolPositioned(
    density: Float,
    viewportHeight: Int,
    onRevealed: () -> Unit,
    coordinates: LayoutCoordinates
) {
    // Converts the item's half-height from pixels to dp and truncates it. Example: an 80 px tall
    // item at density 2 gives a centre of 40 px, which becomes 20.
    val itemCenter = (coordinates.size.center.y / density).toInt()
    // The visible band runs from TRAY_WIDGET_HEIGHT minus the viewport height minus the item
    // centre, up to TRAY_WIDGET_HEIGHT minus the centre; viewportHeight is an Int, used here
    // directly as dp.
    val topVisibilityPoint = TRAY_WIDGET_HEIGHT - viewportHeight.dp - itemCenter.dp
    val bottomVisibilityPoint = TRAY_WIDGET_HEIGHT - itemCenter.dp
    // The item's top edge in window pixels, divided by density, gives the value compared against
    // the band in dp.
    val positionDp = (coordinates.positionInWindow().y / density).dp
    // The half-open range excludes the exact band end, and the +1 dp excludes the top edge.
    // onRevealed fires on every positioning pass that lands inside the band, not only the first
    // one.
    if (positionDp in (topVisibilityPoint + 1.dp)..<bottomVisibilityPoint) {
        onRevealed()
    }
}

/**
 * Logs an OPEN mouse event with the tool and window first, then navigates to the available-tool
 * screen, passing the remote environment id (null when local).
 */
private fun openAvailableTool(
    statistics: StatisticsManager,
    navigator: Navigator,
    remDevId: DevEnvironmentId?,
    availableTool: AvailableToolViewState,
    windowId: String
) {
    statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tool = availableTool.toolId
        this.windowId = windowId
    }
    navigator.navigate(
        Screen.NewAvailableTool(
            devEnvironmentId = remDevId,
            toolId = availableTool.toolId,
            toolName = availableTool.name
        )
    )
}


/**
 * The context menu containing the only available action for the available tools (as of now): start the unmanaged tool
 * installation wizard.
 *
 * @param availableTool the containing available tool model
 * @param contextExpandedState the expanded state of the menu
 * @param onClickInstallUnmanaged callback to be executed when the install of new unmanaged tool instance was requested
 */
@Composable
private fun InstallUnmanagedToolMenu(
    availableTool: AvailableToolViewState,
    contextExpandedState: MutableState<Boolean>,
    onClickInstallUnmanaged: () -> Unit
) {
    // Offers exactly one item, and that item starts the unmanaged install.
    val i18n = LocalI18n.current
    val menuItems = listOf(
        MenuItem(i18n.tr("Install an unmanaged instance"), onClick = onClickInstallUnmanaged),
    )
    // The anchor's label names the tool, so each row's menu button is announced separately.
    ItemMenu(
        i18n.tr("Tool actions"), menuItems, Modifier.testTag("availableToolMenu"),
        contextExpandedState = contextExpandedState,
        anchorContent = { description, tint -> MoreIcon(description, i18n.tr("{{toolName}} menu", "toolName" to availableTool.name), tint) })
}

/**
 * Reads the enterprise settings and the license type, then hands everything to the content row;
 * the settings State is passed on unread, so only the composables that read it recompose when it
 * changes.
 */
@Composable
private fun AvailableToolDescription(
    availableTool: AvailableToolViewState,
    isRemote: Boolean,
    contextMenuExpandedState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onInstallUnmanagedRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val statistics = LocalStatisticsManager.current
    val settingsProvider = LocalEnterpriseToolboxSettingsProvider.current
    val settings = settingsProvider.settings.collectAsState()
    val licenseInfo = availableTool.licenseInfo
    // Only the NON_COMMERCIAL license type shows the free-use note; a null licenseInfo never does.
    val freeForNonCommercialUse = licenseInfo?.type == LicenseType.NON_COMMERCIAL

    SpacedRow(
        spacing = 1.25.unit, modifier = modifier, verticalAlignment = Alignment.CenterVertically
    ) {
        AvailableToolDescriptionContent(
            freeForNonCommercialUse,
            i18n,
            isRemote,
            availableTool,
            contextMenuExpandedState,
            onInstallUnmanagedRequest,
            statistics,
            onInstallRequest,
            settings
        )
    }
}

/**
 * Fills the subscription OPEN event with a mouse generator, the subscription id and the window id.
 */
private fun FusFieldDescriptions.UISubscriptionAction.logSubscriptionAction(
    subscription: SubscriptionViewState,
    windowId: String
) {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    this.subscription = subscription.id
    this.windowId = windowId
}

/**
 * Draws the badges that apply, in a fixed order: New, Free, Licensed, renamed, Unmanaged,
 * Fallback. If none apply, nothing is composed, so no empty gap is left next to the title.
 */
@Composable
private fun ToolBadgesRow(
  modifier: Modifier = Modifier,
  isNew: Boolean = false,
  isFree: Boolean = false,
  isLicensed: Boolean = false,
  isFallback: Boolean = false,
  isRenamed: Boolean = false,
  isUnmanaged: Boolean = false,
  toolIsInstalled: Boolean,
  fusContext: (FusFieldDescriptions.UIToolAction) -> Unit
) {
  val i18n = LocalI18n.current
  val settingsProvider = LocalEnterpriseToolboxSettingsProvider.current
  val settings by settingsProvider.settings.collectAsState()
  // The Unmanaged badge also needs the enterprise setting to be exactly true; null settings or a
  // null setting value hide it.
  val showUnmanagedBadge = isUnmanaged && settings?.allowUnmanagedIdeInstallation?.value == true

  // `or` on Booleans evaluates every operand; this only decides whether the badge container exists
  // at all.
  if (isNew or isFree or isLicensed or isRenamed or showUnmanagedBadge or isFallback) {
    HorizontalZebra(
      gap = 1.unit,
      modifier = modifier,
    ) {
      if (isNew) {
        StandardBadges.New()
      }
      if (isFree) {
        StandardBadges.Free(fusContext)
      }
      if (isLicensed) {
        StandardBadges.Licensed()
      }
      // The tooltip text differs depending on whether the tool is already installed.
      if (isRenamed) {
        StandardBadges.UnifiedProduct(
          tooltipText = PyCharmRenaming.getBadgeTooltipText(i18n, toolIsInstalled),
          )
      }
      if (showUnmanagedBadge) {
        StandardBadges.Unmanaged()
      }
      if (isFallback) {
        StandardBadges.Fallback()
      }
    }
  }
}

/**
 * Puts the install actions first and, for tools free for non-commercial use, a note after them in
 * the same row.
 */
@Composable
private fun RowScope.AvailableToolDescriptionContent(
    freeForNonCommercialUse: Boolean,
    i18n: I18n,
    isRemote: Boolean,
    availableTool: AvailableToolViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: () -> Unit,
    statistics: StatisticsManager,
    onInstallRequest: () -> Unit,
    settingsDelegate: State<EnterpriseToolboxSettings?>
) {
    SpacedRow(
        gap = 0.5.unit,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvailableToolDescriptionActions(isRemote, availableTool, contextMenuExpandedState, onInstallUnmanagedRequest, statistics, onInstallRequest, settingsDelegate)
    }
    if (freeForNonCommercialUse) {
        Text(
            text = i18n.tr("Free non-commercial use"),
            modifier = Modifier.testTag("Non-commercial: free")
        )
    }
}

/**
 * The install button logs an INSTALL event and then calls onInstallRequest. The unmanaged-install
 * menu appears only when enterprise settings allow it, the row is not remote, and the vendor has
 * not installed the tool.
 */
@Composable
private fun RowScope.AvailableToolDescriptionActions(
  isRemote: Boolean,
  availableTool: AvailableToolViewState,
  contextMenuExpandedState: MutableState<Boolean>,
  onInstallUnmanagedRequest: () -> Unit,
  statistics: StatisticsManager,
  onInstallRequest: () -> Unit,
  settingsDelegate: State<EnterpriseToolboxSettings?>,
) {
  val windowId = LocalWindowId.current.name
  Box(modifier = Modifier.padding(vertical = 0.25.unit)) {
    // Arguments are positional: name, stable version, latest build, download size and
    // vendorInstalled, in that order.
    val distributionInfo = ToolDistributionInfo(
      availableTool.name,
      availableTool.stableVersionName,
      availableTool.latestBuildNumber,
      availableTool.downloadSize,
      availableTool.vendorInstalled,
    )

    // The event is logged before onInstallRequest runs, so it is recorded even if the install
    // request changes the screen.
    InstallButton(
      distributionInfo,
      onClick = {
        statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
          action = FusEnums.UIAction.INSTALL
          generator = FusEnums.UIGenerator.MOUSE
          tool = availableTool.toolId
          source = FusEnums.UISource.TOOL_TAB
          build = availableTool.latestBuildNumber
          // sets the event's window id from the current window
          this.windowId = windowId
        }
        onInstallRequest()
      },
    )
  }

  val settings = settingsDelegate.value
  // A null settings object or a null setting value counts as disallowed.
  val isUnmanagedVisible = settings?.allowUnmanagedIdeInstallation?.value ?: false

  if (isUnmanagedVisible && !isRemote && !availableTool.vendorInstalled) {
    InstallUnmanagedToolMenu(availableTool, contextMenuExpandedState, onInstallUnmanagedRequest)
  }
}

/**
 * Draws a subscription row. With background effects off, or with no background, the row is static.
 * Otherwise hover fades in the background and brightens the description. Every path clips to
 * shape.
 */
@Composable
fun AvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier, shape: Shape = islandShape) {
    val showBackgroundEffects = LocalShowBackgroundEffects.current
    // The early return means the hover state and animations below are never created when effects
    // are disabled.
    if (!showBackgroundEffects) {
        NonAnimatedAvailableSubscription(subscription, Modifier.clip(shape).then(modifier))
        return
    }

    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // `return` with a Unit expression both draws the static row and exits when there is no
    // background.
    val background = subscription.background ?: return NonAnimatedAvailableSubscription(subscription, Modifier.clip(shape).then(modifier))
    val animation = background.animation
    // Hovering animates toward opacity.to with the slow tween; leaving snaps straight back to
    // opacity.from, with no fade-out.
    val alphaState by animateFloatAsState(
        targetValue = if (isHovered) animation.opacity.to else animation.opacity.from,
        animationSpec = if (isHovered) subscriptionAnimation() else snap()
    )
    val descriptionColor by animateColorAsState(
        targetValue = if (isHovered) CrystalPalette.General.primaryText.current else CrystalPalette.General.secondaryText.current,
        animationSpec = if (isHovered) subscriptionAnimation() else snap()
    )
    // Content is measured first, then the background with the same constraints. The layout takes
    // the content's size, so the background never enlarges the row, and the clip trims any
    // overflow.
    SubcomposeLayout(Modifier.clip(shape)) { constraints ->
        val contentPlaceable = subcompose("content") {
            SubscriptionContent(subscription = subscription, interactionSource = interactionSource, modifier = modifier, descriptionColor = descriptionColor)
        }[0].measure(constraints)
        val backgroundPlaceable = subcompose("background") {
            Icon(background.icon, modifier = Modifier.size(animation.size, animation.size).padding(animation.offset).rotate(animation.rotate).scale(animation.scale).alpha(alphaState), color = Color(0xFFF3ECFF), contentDescription = "Subscription available background")
        }[0].measure(constraints)

        // The background is drawn behind the content and sized by it.
        layout(contentPlaceable.width, contentPlaceable.height) {
            // The background is placed first, so it is drawn beneath the content.
            backgroundPlaceable.placeRelative(0, 0)
            contentPlaceable.place(0, 0)
        }
    }
}

/**
 * A call with no arguments resolves to this overload rather than the public one, because Kotlin
 * prefers a candidate that needs no default values.
 */
private fun <T> subscriptionAnimation(): AnimationSpec<T> = subscriptionAnimation<T>(easing = EaseInOut)

/**
 * Gives the static row its own interaction source, because no hover animation shares it.
 */
@Composable
private fun NonAnimatedAvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    SubscriptionContent(subscription, interactionSource, modifier)
}

@Composable
private fun SubscriptionContent(
    subscription: SubscriptionViewState,
    interactionSource: MutableInteractionSource,
    modifier: Modifier = Modifier,
    descriptionColor: Color = CrystalPalette.General.secondaryText.current,
) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val windowId = LocalWindowId.current.name
    // Reads hover from the source passed in, so in the animated path the content and the
    // background react to the same hover.
    val isHovered by interactionSource.collectIsHoveredAsState()

    // A click logs the subscription event and then navigates. The accessible text names the
    // subscription and says a click leads to more details.
    Tool(
        title = {
            Column(verticalArrangement = Arrangement.Center) {
                Text(subscription.name)
                Text(subscription.description.localize(i18n = i18n), color = descriptionColor)
            }
        },
        accessibleContent = i18n.tr("{{subscriptionName}} subscription. Click to learn more.", "subscriptionName" to subscription.name),
        modifier = modifier,
        contentPadding = AvailableToolItemPadding,
        interactionSource = interactionSource,
        action = {
            Image(
                subscription.icon.image,
                null,
                modifier = Modifier.size(26.dp, 40.dp).padding(start = 8.dp, top = 0.dp, end = 16.dp),
            )
        },
        onClick = remember(statisticsManager, subscription, windowId, navigator) { { logSubscriptionAndOpen(statisticsManager, navigator, subscription, windowId) } },
        description = {
            AnimatedVisibility(
                isHovered,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    Modifier.padding(start = 24.dp, end = 20.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                }
            }
        },
    )
}

/**
 * Draws an image cropped to fill its box, anchored at the top-start corner.
 */
@Composable
private fun SubscriptionBackground(image: Image, modifier: Modifier = Modifier, imageModifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(image, modifier = imageModifier, contentScale = ContentScale.Crop)
    }
}

/**
 * Draws one installed tool row. A click launches the tool unless it still needs enterprise
 * configuration, in which case a dialog opens. The row also holds the description and progress,
 * the Update button and the tool menu; focus and secondary clicks feed the menu state.
 */
@Composable
internal fun InstalledTool(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    draggable: Boolean,
    opening: Boolean,
    modifier: Modifier = Modifier,
    onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    onUninstallRequest: () -> Unit,
    onContinueUpdateRequest: () -> Unit,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    // Updated by onFocusChanged and passed to the row content along with the menu state.
    val isFocused = remember { mutableStateOf(false) }
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Reset whenever the tool status or its enterprise configuration state changes
    val displayConfigurationByEnterpriseStatus = remember(
        toolState.description.status,
        toolState.isBeingConfiguredByEnterprise,
    ) { mutableStateOf(false) }
    // Set by a click that is blocked by pending enterprise configuration, and cleared by either
    // dialog callback.
    val showEnterpriseConfigurationInProgressDialog = remember { mutableStateOf(false) }
    val itemContentPadding = DefaultGatewayItemContentPadding
    val licenseUIEnabled = toolsListViewModel.licenseUIEnabled.collectAsState()
    val settings = LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
    // Unmanaged handling applies only when the tool is unmanaged and the enterprise setting is
    // exactly true.
    val isUnmanaged = toolState.isUnmanaged &&
        (settings.value?.allowUnmanagedIdeInstallation?.value ?: false)

    // Gathers the row's state for installedToolHandleClick; the row click passes false so the
    // enterprise check applies, and the dialog path passes true.
    fun handleClick(ignoreEnterpriseConfiguration: Boolean) = installedToolHandleClick(
        toolState,
        isUnmanaged,
        toolsListViewModel,
        onLaunchRequest,
        displayConfigurationByEnterpriseStatus,
        showEnterpriseConfigurationInProgressDialog,
        ignoreEnterpriseConfiguration,
    )

    // Composed before the row but rendered only while visible; closing it only hides it, while the
    // open path hides it and launches with the enterprise check skipped.
    EnterpriseConfigurationInProgressDialog(
        visible = showEnterpriseConfigurationInProgressDialog.value,
        onCloseRequest = { hideEnterpriseDialog(showEnterpriseConfigurationInProgressDialog, it) },
        onOpenRequest = {
            openEnterpriseDialog(
                showEnterpriseConfigurationInProgressDialog,
                toolState,
                isUnmanaged,
                toolsListViewModel,
                onLaunchRequest,
                displayConfigurationByEnterpriseStatus,
                it,
            )
        },
    )

    // The test tag joins "installedTool:" with the tool name, so tests can find a row by name.
    Tool(
        title = {
            installedToolContent(toolState, i18n, licenseUIEnabled)
        },
        accessibleContent = toolState.accessibleContent.localize(i18n),
        modifier = modifier
            .onFocusChanged { handleFocusChange(isFocused, it) }
            .onSecondaryClick { contextMenuExpandedState.value = true }
            .testTag(ToolsListTestTags.installedToolTestTag(toolState.name)),
        contentPadding = PaddingValues(
            start = itemContentPadding.calculateStartPadding(layoutDirection),
            top = itemContentPadding.calculateTopPadding(),
            end = itemContentPadding.calculateEndPadding(layoutDirection),
            bottom = itemContentPadding.calculateBottomPadding(),
        ),
        icon = { size ->
            installedToolIcon(toolState, displayConfigurationByEnterpriseStatus, size)
        },
        isDraggable = draggable,
        onClick = if (toolState.childTools.isEmpty() && toolState.canRun) {
            { handleClick(false) }
        } else null,
        description = {
            installedToolColumnContent(
                toolState,
                opening,
                toolsListViewModel,
                displayConfigurationByEnterpriseStatus,
                this,
            )
        },
        action = {
            installedToolRowContent(
                toolState,
                toolsListViewModel,
                i18n,
                isFocused,
                onContinueUpdateRequest,
                onLaunchRequest,
                onUninstallRequest,
                contextMenuExpandedState,
                onInstallUnmanagedRequest,
                this,
            )
        },
    )
}

/**
 * Chooses the icon badge: a delayed IconBadge progress wins once its delay has passed, then
 * enterprise configuring without a status, then a running tool, then an error, else none.
 */
@Composable
private fun ToolIcon(
    toolState: InstalledToolViewState,
    size: Dp,
    displayConfigurationByEnterpriseStatus: Boolean,
) {
    val progressBadge = when {
        // Shows progress only when no status exists yet, so a real status always replaces the
        // configuring indicator.
        displayConfigurationByEnterpriseStatus && toolState.description.status == null -> Badge.Progress
        toolState.toolStatus == ToolStatus.RUNNING -> Badge.Active
        toolState.toolStatus == ToolStatus.ERROR -> Badge.Error
        else -> Badge.None
    }
    val status = toolState.description.status
    // Only the IconBadge indication drives the badge; Measured progress is drawn as a bar in the
    // description instead.
    val badgeStatus = if (status?.progress == InstalledToolViewState.ToolStatusViewState.ProgressIndication.IconBadge) {
        status
    } else {
        null
    }
    // rememberDelayElapsed is called only while a badge status exists; when the status changes
    // kind the call leaves composition and its wait is dropped.
    val shouldDisplayIconProgressBadge = if (badgeStatus != null) {
        rememberDelayElapsed(badgeStatus)
    } else {
        false
    }
    val shownBadge = if (shouldDisplayIconProgressBadge) {
        Badge.Progress
    } else {
        progressBadge
    }

    // The test tag is added only while the progress badge shows, so tests can wait for it to
    // appear or disappear.
    WithBadge(
        badge = shownBadge,
        modifier = if (shownBadge == Badge.Progress) {
            Modifier.testTag("toolIconProgressBadge")
        } else {
            Modifier
        }
    ) {
        ToolIconContent(toolState, size)
    }
}

@Composable
private fun ToolIconContent(toolState: InstalledToolViewState, size: Dp) {
    // Fully qualified so it calls the shared ToolIcon component, not the private ToolIcon above
    // with the same name; a disabled tool draws its icon as disabled.
    com.jetbrains.toolbox.ui.components.ToolIcon(
        toolState.icon,
        size = size,
        enabled = toolState.isEnabled
    )
}

/**
 * The installed variant always shows the version and always passes a cancel handler.
 */
@Composable
private fun ToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    opening: Boolean,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier,
    onCancelProgressRequest: () -> Unit,
) {
    ToolDescriptionLayout(
        state = state,
        modifier = modifier,
        displayToolVersion = true,
        opening = opening,
        displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
        onCancelProgressRequest = onCancelProgressRequest
    )
}

private fun handleFocusChange(isFocused: MutableState<Boolean>, focusState: FocusState) {
    isFocused.value = focusState.isFocused
}

/**
 * Closing only hides the dialog; the launch request is dropped.
 */
private fun hideEnterpriseDialog(showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>, event: EventGenerator) {
    showEnterpriseConfigurationInProgressDialog.value = false
}

/**
 * Reads the configuration flag inside the icon slot, so only the icon recomposes when it changes.
 */
@Composable
private fun installedToolIcon(toolState: InstalledToolViewState, displayConfigurationByEnterpriseStatus: State<Boolean>, size: Dp) =
    ToolIcon(toolState, size, displayConfigurationByEnterpriseStatus.value)

@Composable
private fun installedToolColumnContent(
    toolState: InstalledToolViewState,
    opening: Boolean,
    toolsListViewModel: ToolsListViewModel,
    displayConfigurationByEnterpriseStatus: State<Boolean>,
    columnScope: ColumnScope,
) = ToolDescription(toolState.description, opening, displayConfigurationByEnterpriseStatus.value) {
    // Cancelling the shown status cancels the work on the tool's channel.
    toolsListViewModel.cancel(toolState.channelId)
}

/** Test tags of the tools list's rows. */
object ToolsListTestTags {
    /**
     * Example: a tool named Foo gets the tag "installedTool:Foo".
     */
    fun installedToolTestTag(toolName: String) = "installedTool:$toolName"
}

/** A tool that still needs its enterprise configuration opens the in-progress dialog instead of launching, unless [ignoreEnterpriseConfiguration]. */
private fun installedToolHandleClick(
    toolState: InstalledToolViewState,
    isUnmanaged: Boolean,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
    showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
    ignoreEnterpriseConfiguration: Boolean,
) {
    // The dialog path passes ignoreEnterpriseConfiguration true, so a second call launches instead
    // of reopening the dialog.
    if (toolState.needsEnterpriseConfiguration && !ignoreEnterpriseConfiguration) {
        showEnterpriseConfigurationInProgressDialog.value = true
    } else {
        // Launches with the tool's default run mode and false as the second argument, as the
        // menu's Run-as item also does.
        onLaunchRequest(toolState.runAsModes.default, false)
    }
}

private fun openEnterpriseDialog(
    showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
    toolState: InstalledToolViewState,
    isUnmanaged: Boolean,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
    event: EventGenerator,
) {
    // The dialog is hidden before launching, so it is gone by the time the launch request runs.
    showEnterpriseConfigurationInProgressDialog.value = false
    installedToolHandleClick(toolState, isUnmanaged, toolsListViewModel, onLaunchRequest, displayConfigurationByEnterpriseStatus, showEnterpriseConfigurationInProgressDialog, true)
}

/**
 * Shows a modal telling the user to wait while configuration completes; its only button is Close,
 * wired to onCloseRequest.
 */
@Composable
private fun EnterpriseConfigurationInProgressDialog(
    visible: Boolean,
    onCloseRequest: (EventGenerator) -> Unit,
    onOpenRequest: (EventGenerator) -> Unit
) {
    // Returning early means a hidden dialog is not composed at all.
    if (!visible) return
    val i18n = LocalI18n.current
    Dialog(
        primaryButton = i18n.tr("Close"),
        onPrimaryAction = onCloseRequest,
        titleContent = { Text(i18n.tr("Wait for completion")) },
    ) {
        Text(i18n.tr("Limited mode with disabled updates is now being enabled as a fallback while the main flow is being sorted out."))
    }
}

/**
 * Draws the installed tool's title with vendor and help popup, plus badges. Licensed and fallback
 * badges need the license UI enabled, and the unmanaged badge also depends on the enterprise
 * setting checked in ToolBadgesRow.
 */
@Composable
private fun installedToolContent(toolState: InstalledToolViewState, i18n: I18n, licenseUIEnabled: State<Boolean>) {
    // Reading licenseUIEnabled.value inside the badges lambda limits recomposition to that slot
    // when the flag changes.
    ToolTitleFlowRow(
        title = { titleModifier ->
            ItemTitle(
                title = toolState.name,
                modifier = titleModifier,
                description = toolState.vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) },
                displayIcon = toolState.isToolTitleIconVisible,
                icon = getTitleIconContent { iconDescription ->
                    ToolTitleContextHelp("${toolState.toolTitleIconTooltipText(i18n)} [url]${toolState.helpUrl()}|${i18n.tr("Learn more")}[/url]", iconDescription)
                },
            )
        },
        badges = { badgesRowModifier ->
            ToolBadgesRow(
                badgesRowModifier,
                isLicensed = licenseUIEnabled.value && toolState.licenseInfo?.type == LicenseType.GENERAL,
                isFallback = licenseUIEnabled.value && toolState.licenseInfo?.type == LicenseType.FALLBACK,
                isRenamed = toolState.isRenamed,
                isUnmanaged = toolState.isUnmanaged,
                toolIsInstalled = true,
                fusContext = remember<FusFieldDescriptions.UIToolAction.() -> Unit>(toolState) {
                    {
                        source = FusEnums.UISource.TOOL_TAB
                        tool = toolState.toolId
                    }
                },
            )
        }
    )
}

/** The row's end: an Update button while an update waits and the tool is idle, and the tool's menu. */
@Composable
private fun installedToolRowContent(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    i18n: I18n,
    isFocused: MutableState<Boolean>,
    onContinueUpdateRequest: () -> Unit,
    onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    onUninstallRequest: () -> Unit,
    contextMenuExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
    rowScope: RowScope,
) {
    // Both are captured for the Settings item, which navigates to the tool's settings screen for
    // this environment.
    val navigator = LocalNavigator.current
    val remDevId = LocalRemoteEnvironmentId.current
    // The Update button needs both an available update and an idle tool, so it is hidden while any
    // operation is running.
    if (toolState.updateItem != null && toolState.isIdle) {
        Button(i18n.tr("Update"), onClick = { toolsListViewModel.updateApplication(toolState.channelId) })
    }
    // listOfNotNull drops the optional Run-as and downgrade items when their modes or items are
    // null; Settings and Uninstall are always listed, and Settings is disabled unless the tool is
    // installed with settings available.
    ItemMenu(
        i18n.tr("Tool actions"),
        listOfNotNull(
            toolState.runAsModes.fromMenu?.let { mode -> MenuItem(i18n.tr("Run as {{mode}}", "mode" to mode.name), onClick = { onLaunchRequest(mode, false) }) },
            // The first commit's installed-tool menu (Tool.7) opens the tool's settings from here.
            MenuItem(i18n.tr("Settings"), enabled = toolState.isInstalled && toolState.settingsAvailable, testTag = "InstalledToolMenu.Settings",
                onClick = { navigator.navigate(Screen.InstalledToolMeta(remDevId, InstalledToolData(toolState.channelId, toolState.toolId, toolState.build, toolState.name, toolState.version, null))) }),
            // The first commit's installed-tool menu (Tool.10) offers the kept previous version from here.
            toolState.downgradeItem?.let { MenuItem(i18n.tr("Downgrade to {{version}}", "version" to getToolVersion(it, false)), enabled = toolState.canBeUpdated, testTag = "InstalledToolMenu.Downgrade",
                onClick = { toolsListViewModel.downgrade(toolState.channelId) }) },
            MenuItem(i18n.tr("Uninstall"), onClick = onUninstallRequest),
        ),
        Modifier.testTag("installedToolMenu"),
        contextExpandedState = contextMenuExpandedState,
        anchorContent = { description, tint -> MoreIcon(description, i18n.tr("{{toolName}} menu", "toolName" to toolState.name), tint) })
}
