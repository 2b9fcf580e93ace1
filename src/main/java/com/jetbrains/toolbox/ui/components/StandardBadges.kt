/*
 * Composable status badges for an IDE entry: new, free for non-commercial use, unified product,
 * licensed, unmanaged and fallback. Each one draws the shared Badge with content and background
 * colors read from BadgeColors. Its text is translated through LocalI18n. The hover-aware badges
 * keep a remembered flag that blends the palette hover color over green. Free and Licensed go
 * through InfoBadge for a hover tooltip and open a link on a primary mouse click, and Free logs a
 * statistics event before opening its link. UnifiedProduct instead hosts a ContextHelp popup whose
 * open state it owns.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.onClick
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Every public badge puts its own testTag first and then appends the caller's modifier, so tests
 * can find each badge by a fixed tag whatever modifier is passed in.
 */
object StandardBadges {
    @Composable
    fun New(modifier: Modifier = Modifier) {
        Badge(
            contentColor = BadgeColors.Content.white.current,
            backgroundColor = BadgeColors.Background.pink.current,
            modifier = Modifier.testTag("New").then(modifier)
        ) {
            // The translation is looked up on each composition, so the label follows the I18n
            // instance currently provided.
            BasicText(LocalI18n.current.tr("NEW"))
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Free(
        fusContext: FusFieldDescriptions.UIToolAction.() -> Unit = {},
        modifier: Modifier = Modifier
    ) {
        // CompositionLocals are read here because the click handler runs outside composition,
        // where .current cannot be read.
        val i18n = LocalI18n.current
        val uriHandler = LocalUriHandler.current
        val statisticsManager = LocalStatisticsManager.current

        // The hoverable enter and exit callbacks below set and clear this flag, and reading it
        // during composition recomposes the badge with the blended color.
        var isHovered by remember { mutableStateOf(false) }
        // On hover, the hover color is composited over green rather than replacing it, so a
        // translucent hover tint only shades the green background.
        InfoBadge(
            textColor = BadgeColors.Content.green.current,
            backgroundColor = if (isHovered) CrystalPalette.General.hover.current.compositeOver(BadgeColors.Background.green.current) else BadgeColors.Background.green.current,
            tooltip = i18n.tr("This IDE is free to use for non-commercial purposes"),
            modifier = Modifier
                .hoverable({ isHovered = true }, { isHovered = false })
                .testTag("Non-commercial: free")
                .onClick(matcher = PointerMatcher.mouse(PointerButton.Primary)) {
                    // Caller-supplied fusContext runs after the defaults, so it can override
                    // action and generator. The event is logged before the link opens, so it is
                    // recorded even if opening the link fails.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.freeNonCommercialUse) {
                        // These defaults are assigned before fusContext runs, so a caller's block
                        // sees them and may replace them.
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        fusContext(this)
                    }
                    // The link opens through the handler captured at composition, not one read
                    // inside the click.
                    uriHandler.openUri("https://links.example/license-non-commercial")
                }
                .then(modifier),
            popupContent = { freeContent(i18n) }
        )

    }


    /**
     * tooltipText is shown untranslated, above a translated link. Unlike the other badges, the
     * popup here is driven by ContextHelp instead of TooltipArea.
     */
    @Composable
    fun UnifiedProduct(modifier: Modifier = Modifier, tooltipText: String) {
        val i18n = LocalI18n.current
        val uriHandler = LocalUriHandler.current
        var isHovered by remember { mutableStateOf(false) }

        // This is recomputed on every recomposition from isHovered, using the same blend as Free
        // and Licensed.
        val statusColor = if (isHovered) {
            CrystalPalette.General.hover.current.compositeOver(BadgeColors.Background.green.current)
        } else {
            BadgeColors.Background.green.current

        }

        // Tooltip visibility is held here, and ContextHelp changes it only through onExpand and
        // onCollapse.
        var isTooltipVisible by remember { mutableStateOf(false) }

        // The open and dismiss callbacks only flip isTooltipVisible, and the new value comes back
        // in through expanded on the next recomposition.
        ContextHelp(
            expanded = isTooltipVisible,
            onOpenRequest = { isTooltipVisible = true },
            onDismissRequest = { isTooltipVisible = false },
            tooltip = {
                Column {
                    BasicText(tooltipText)
                    // The link reuses the uriHandler read at the top of UnifiedProduct, because
                    // the link click handler runs outside composition.
                    ContextHelpLink(uriHandler)
                }
            },
            anchor = {
                Badge(
                    contentColor = BadgeColors.Content.green.current,
                    backgroundColor = statusColor,
                    modifier = Modifier
                        .hoverable({ isHovered = true }, { isHovered = false })
                        .testTag("Unified product")
                        .then(modifier)
                ) {
                    BasicText(i18n.tr("Unified product"))
                }
            },
        )

    }

    /**
     * Licensed mirrors Free in hover color and tooltip, but it takes no fusContext parameter and
     * opens a different link.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Licensed(modifier: Modifier = Modifier) {
        val i18n = LocalI18n.current
        val uriHandler = LocalUriHandler.current

        // This flag only affects the background color. The tooltip is shown by TooltipArea
        // independently of it.
        var isHovered by remember { mutableStateOf(false) }
        InfoBadge(
            textColor = BadgeColors.Content.green.current,
            backgroundColor = if (isHovered) CrystalPalette.General.hover.current.compositeOver(BadgeColors.Background.green.current) else BadgeColors.Background.green.current,
            tooltip = i18n.tr("This IDE has a valid commercial license"),
            modifier = Modifier
                .hoverable({ isHovered = true }, { isHovered = false })
                .testTag("Licensed")
                .onClick(matcher = PointerMatcher.mouse(PointerButton.Primary)) {
                    // Unlike Free, clicking this badge logs no usage event.
                    uriHandler.openUri("https://account.example/licenses")
                }
                .then(modifier),
            popupContent = { licensedContent(i18n) }
        )
    }

    /**
     * Unmanaged and Fallback are identical gray badges that differ only in their test tag and
     * label.
     */
    @Composable
    fun Unmanaged(modifier: Modifier = Modifier) {
        Badge(
            contentColor = BadgeColors.Content.gray.current,
            backgroundColor = BadgeColors.Background.gray.current,
            modifier = Modifier.testTag("Unmanaged").then(modifier)
        ) {
            BadgeText(LocalI18n.current.tr("Unmanaged"))
        }
    }

    @Composable
    fun Fallback(modifier: Modifier = Modifier) {
        Badge(
            contentColor = BadgeColors.Content.gray.current,
            backgroundColor = BadgeColors.Background.gray.current,
            modifier = Modifier.testTag("Fallback").then(modifier)
        ) {
            BadgeText(LocalI18n.current.tr("Fallback"))
        }
    }
}

/** A [Badge] whose [tooltip] shows on hover; [popupContent] is the badge's text. */
@Composable
private fun InfoBadge(textColor: Color, backgroundColor: Color, tooltip: String, modifier: Modifier, popupContent: @Composable () -> Unit) {
    // The modifier goes to the Badge inside TooltipArea, so hover tracking and clicks apply to the
    // badge itself.
    TooltipArea(tooltip) {
        Badge(contentColor = textColor, backgroundColor = backgroundColor, modifier = modifier, text = popupContent)
    }
}

/**
 * An expression-bodied composable that returns whatever BadgeText returns. The translation is done
 * with the I18n passed in, not LocalI18n.
 */
@Composable
private fun freeContent(i18n: I18n) = BadgeText(i18n.tr("Free non-commercial use"))

@Composable
private fun licensedContent(i18n: I18n) = BadgeText(i18n.tr("Licensed"))

@Composable
private fun ContextHelpLink(uriHandler: UriHandler) {
    // The link markup is rendered by TaggedText, which hands the clicked link to onLinkClick, and
    // that forwards it to the given uriHandler. The label is translated at composition.
    TaggedText("[url]https://links.example/phycharm-single-product|${LocalI18n.current.tr("Learn more")}[/url]", onLinkClick = { uriHandler.openUri(it) })
}
