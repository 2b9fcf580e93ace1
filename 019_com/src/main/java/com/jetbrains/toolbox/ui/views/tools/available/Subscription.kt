/*
 * Renders a subscription overview screen with Compose. Subscription collects the view model's
 * state and passes each new state through SubscriptionViewBackground, which can paint a gradient
 * for that subscription behind SubscriptionView. SubscriptionView builds an island with a titled
 * icon, a scrollable list of tool categories and a footer button. The button logs a usage counter
 * and then opens the call-to-action link. Each tool entry is a clickable card that opens a URL or
 * navigates inside the app, depending on its access kind. Its hover and focus state drives the
 * trailing action icon, and its description shows a platform note and an animated installed line.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.available.components.AppBackground
import com.jetbrains.toolbox.ui.views.tools.available.components.DulBackground
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolCategoryViewState.ToolEntryViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun Subscription(viewModel: SubscriptionOverviewViewModel) {
    // The delegate reads the collected state, so every new emission from the view model recomposes
    // this screen with the latest overview.
    val subscription by viewModel.state.collectAsState()
    // The lambda parameter shadows the outer value. The background hands the same state straight
    // back to the content it wraps.
    SubscriptionViewBackground(subscription) { subscription ->
        SubscriptionView(subscription)
    }
}

@Composable
internal fun SubscriptionView(subscription: SubscriptionOverviewViewState) {
    IslandView(
        title = ViewTitle(
            title = subscription.name.notr(),
            icon = { modifier ->
                Image(
                    subscription.icon,
                    modifier = Modifier.size(3.unit).then(modifier),
                )
            }
        ),
        footer = { SubscriptionViewFooter(subscription) },
    ) {
        SubscriptionViewContent(subscription)
    }
}

@Composable
private fun SubscriptionViewContent(subscription: SubscriptionOverviewViewState) {
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // PaddingValues takes start, top, end and bottom, so the start inset is 1.5 units and the
    // other three sides are 2.5 units.
    ScrollableColumn(
        contentPadding = PaddingValues(1.5.unit, 2.5.unit, 2.5.unit, 2.5.unit),
        scrollbarPadding = PaddingValues(0.25.unit, 1.unit),
    ){
        VerticalZebra(
            spacing = 2.unit,
        ) {
            // Categories and their entries render in the order the state lists them. Each category
            // is a header row followed by its entry cards.
            subscription.categories.forEach { category ->
                ToolCategory(
                    headerContent = { Text(category.title.localize(i18n)) },
                ) {
                    category.entries.forEach { entry ->
                        ToolEntry(entry) {
                            // Online tools open in the browser, the rest inside the app
                            when (val access = entry.overviewAccess) {
                                is OverviewAccess.Online -> uriHandler.openUri(access.url.localize(i18n))
                                else -> navigator.navigate(access)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SubscriptionViewFooter(subscription: SubscriptionOverviewViewState) {
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current
    Box(
        modifier = Modifier
            .height(3.5.unit),
        contentAlignment = Alignment.CenterStart,
    ) {
        Button(
            onClick = remember(statisticsManager, subscription, uriHandler, i18n) {
                {
                    // The counter is logged before the link opens, so the open action and the
                    // subscription id are recorded first.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptionsOpenLink) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        // The qualifier is needed because the logging builder has its own
                        // subscription property. The right-hand side still refers to this
                        // function's parameter.
                        this.subscription = subscription.id
                    }
                    uriHandler.openUri(subscription.callToAction.url.localize(i18n))
                }
            },
            primary = true,
        ) {
            HorizontalZebra(0.25.unit) {
                Text(subscription.callToAction.title.localize(i18n))
            }
        }
    }
}

@Composable
private fun SubscriptionViewBackground(
    subscription: SubscriptionOverviewViewState,
    modifier: Modifier = Modifier,
    content: @Composable (subscription: SubscriptionOverviewViewState) -> Unit
) = run {
    val useBackgroundGradients = LocalUseBackgroundGradients.current
    // Without gradients, content is drawn directly, with no window background, no fillMaxSize and
    // no decorative layer.
    if (!useBackgroundGradients) {
        content(subscription)
        return@run
    }
    Box(
        modifier = modifier
            .background(CrystalPalette.General.windowBackground.current)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Only APP and DUL get a decorative background. Any other id leaves just the window
        // background color behind the content.
        when (subscription.id) {
            SubscriptionId.Registry.APP -> AppBackground()
            SubscriptionId.Registry.DUL -> DulBackground()
        }
        // Box stacks children in call order, so calling content after the background keeps it on
        // top of the gradient.
        content(subscription)
    }
}

// Tools

@Composable
internal fun HeaderContainer(content: @Composable RowScope.() -> Unit) {
    // The 1-unit horizontal padding keeps header text in line with the padded entry cards below
    // it.
    Row(
        modifier = Modifier.padding(horizontal = 1.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        content = content
    )
}

@Composable
internal fun ToolCategory(
    headerContent: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    VerticalZebra(spacing = 1.unit) {
        HeaderContainer(content = headerContent)
        content()
    }
}

@Composable
internal fun ToolEntry(entry: ToolEntryViewState, onClick: () -> Unit) = entry.run {
    // A single interaction source is shared by clickable and both collectors, so the action icon
    // reacts to the same pointer and focus events as the card.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Padding comes after clickable in the modifier chain, so the click and indication area
    // includes the padding. The card is fixed at 158 dp wide with at least 4 units of height.
    Box(
        modifier = Modifier
            .cursor(PointerIcon.Hand)
            .clickable(
                interactionSource = interactionSource,
                indication = rememberDefaultIndication(1.unit),
                onClick = onClick
            )
            .padding(1.unit, 0.5.unit)
            .width(158.dp)
            .heightIn(min = 4.unit),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalZebra(spacing = 1.unit) {
            Image(
                icon,
                modifier = Modifier.padding(vertical = 0.5.unit).size(3.unit)
            )
            // The 4-unit minimum height matches the card and the action box. Short text therefore
            // centers vertically beside the 3-unit icon.
            Box(modifier = Modifier.heightIn(min = 4.unit), contentAlignment = Alignment.CenterStart) {
                VerticalZebra(spacing = 0.25.unit) {
                    Text(
                        title.localize(LocalI18n.current),
                    )
                    // IntrinsicSize.Min keeps the description no wider than its minimum intrinsic
                    // width, so it wraps instead of widening the column.
                    ToolDescription(entry, Modifier.width(IntrinsicSize.Min))
                }
            }
        }
        // Aligned to TopEnd, this box overlays the card's top-right corner. Its 4-unit height
        // centers the action icon against the first row.
        Box(
            modifier = Modifier.height(4.unit).align(Alignment.TopEnd),
            contentAlignment = Alignment.Center
        ) {
            // The action shows its highlighted look when the card is either hovered or
            // keyboard-focused.
            ToolAction(entry, isHovered || isFocused)
        }
    }
}

@Composable
internal fun ToolDescription(
    entry: ToolEntryViewState,
    modifier: Modifier = Modifier,
) = entry.run {
    // A null platform adds no note and Windows adds the extension note. Any other platform calls
    // error, which throws during composition.
    when (platform) {
        null -> Unit
        Os.Windows -> WindowsToolDescription(modifier)
        else -> error("Platform '$platform' is not supported for display yet.")
    }
    // The installed line expands in and shrinks out vertically when isInstalled changes, instead
    // of appearing abruptly.
    FastFadeInOut(
        visible = isInstalled,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition,
    ) {
        InstalledToolDescription(modifier)
    }
}

@Composable
private fun ToolDescriptionContainer(content: @Composable () -> Unit) {
    // Every text inside content picks up the tertiary text color and the body2 style from here.
    WithContentColor(
        CrystalPalette.General.tertiaryText.current,
        LocalTextStyle provides MaterialTheme.typography.body2,
        content = content,
    )
}

@Composable
private fun WindowsToolDescription(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    ToolDescriptionContainer {
        // FlowRow wraps its children onto new lines when the constrained width is too narrow, with
        // 0.25-unit gaps between them.
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(0.25.unit),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(i18n.tr("… with Extension for Windows"))
        }
    }
}

@Composable
private fun InstalledToolDescription(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    ToolDescriptionContainer {
        Text(i18n.tr("Installed"), modifier = modifier)
    }
}

@Composable
private fun ToolAction(entry: ToolEntryViewState, isHovered: Boolean, modifier: Modifier = Modifier) {
    // Online entries get an external-link icon and all others get a right arrow, matching the
    // open-in-browser versus navigate choice made on click.
    val online = entry.overviewAccess is OverviewAccess.Online
    // The full package path is required because this private function has the same name as the
    // shared component it delegates to.
    com.jetbrains.toolbox.ui.components.tools.ToolAction(
        isHovered,
        modifier,
        icon = if (online) GenericImageKeys.ExternalLink else GenericImageKeys.ArrowRight,
    )
}
