/*
 * Shows the overview screen for one subscription, driven by the state flow of
 * SubscriptionOverviewViewModel. The collected state may first be wrapped in a
 * subscription-specific gradient background. It is then laid out as an island with a titled
 * header, a scrollable list of tool categories and a footer call-to-action button. A click on a
 * tool tile logs a usage counter, then either navigates inside the app or opens a localized URL,
 * depending on the tile's overview access. Each tile keeps one interaction source whose hover and
 * focus state drives its trailing action icon, and it shows platform and animated "Installed"
 * labels.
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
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
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.tools.ToolAction
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.components.AppBackground
import com.jetbrains.toolbox.ui.views.tools.available.components.DulBackground
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolCategoryViewState.ToolEntryViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun Subscription(viewModel: SubscriptionOverviewViewModel) {
    // Recomposes on every emission of the view model's state flow, and the same snapshot is passed
    // unchanged to every child below.
    val subscription by viewModel.state.collectAsState()
    SubscriptionViewBackground(
        subscription = subscription,
        content = {
            SubscriptionView(it)
        },
    )
}

@Composable
private fun SubscriptionView(subscription: SubscriptionOverviewViewState) {
    // IslandView supplies a modifier to the title icon lambda, and it is chained after the fixed
    // 3-unit size rather than replacing it.
    IslandView(
        viewTitle = ViewTitle(
            title = subscription.name.notr(),
            icon = {
                Image(
                    subscription.icon.uiImage,
                    modifier = Modifier.size(3.unit) then it
                )
            }
        ),
        footerContent = { SubscriptionViewFooter(subscription) },
    ) {
        SubscriptionViewContent(subscription)
    }
}

@Composable
private fun SubscriptionViewContent(subscription: SubscriptionOverviewViewState) {
    // The composition locals are read here in composable scope because the onClick lambdas below
    // run outside composition, where .current cannot be called.
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    ScrollableColumn(
        contentPadding = PaddingValues(
            start = 1.5.unit,
            top = 2.5.unit,
            end = 2.5.unit,
            bottom = 2.5.unit
        ),
        scrollbarPadding = PaddingValues(
            horizontal = 0.25.unit,
            vertical = 1.unit
        ),
    ) {
        VerticalZebra(
            spacing = 2.unit
        ) {
            HeaderContainer {
                Text(subscription.description.localize(i18n))
            }
            subscription.toolCategories.forEach { category ->
                ToolCategory(
                    headerContent = {
                        SecondaryText(
                            text = category.name.localize(i18n),
                        )
                    },
                ) {
                    // The tiles have a fixed 158 dp width, so how many fit on a row depends only
                    // on the available width, and the rest wrap onto new lines.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(1.5.unit)
                    ) {
                        // Each click logs the open-tool counter first and then branches on
                        // overviewAccess. InApp navigates to the NewAvailableTool screen with a
                        // null first argument plus the access's tool id and name. Online opens the
                        // localized URL through the platform URI handler.
                        category.tools.forEach { entry ->
                            ToolEntry(
                                entry = entry,
                                onClick = {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptionsOpenToolLink) {
                                        action = FusEnums.UIAction.OPEN
                                        generator = FusEnums.UIGenerator.MOUSE
                                        // The this. qualifier targets the logging receiver's
                                        // property. Unqualified, the name resolves to the outer
                                        // subscription parameter, because locals take precedence
                                        // over implicit receiver members.
                                        this.subscription = subscription.id
                                        tool = entry.toolId
                                    }
                                    when (val access = entry.overviewAccess) {
                                        is OverviewAccess.InApp -> navigator.navigate(
                                            Screen.NewAvailableTool(
                                                null,
                                                access.toolId,
                                                access.toolName
                                            )
                                        )

                                        is OverviewAccess.Online -> uriHandler.openUri(access.url.localize(i18n))
                                    }
                                }
                            )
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
    // The footer has a fixed height of 3.5 units, and the button is vertically centered at its
    // start edge.
    Box(
        modifier = Modifier.height(3.5.unit),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Mirrors the tile click: the open-link counter, tagged with the subscription id, is
        // logged before the localized call-to-action URL is opened.
        Button(
            onClick = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptionsOpenLink) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    this.subscription = subscription.id
                }
                uriHandler.openUri(subscription.callToAction.url.localize(i18n))
            },
            primary = true,
        ) {
            // The label and the external-link icon are aligned by baseline, so the icon sits on
            // the text line instead of being centered against the text's full height.
            HorizontalZebra(spacing = 0.25.unit) {
                Text(
                    text = subscription.callToAction.text.localize(i18n),
                    modifier = Modifier.alignByBaseline()
                )
                alignedByBaseline {
                    Icon(
                        key = GenericImageKeys.ExternalLink,
                    )
                }
            }
        }
    }
}

@Composable
private fun SubscriptionViewBackground(
    subscription: SubscriptionOverviewViewState,
    modifier: Modifier = Modifier,
    content: @Composable (SubscriptionOverviewViewState) -> Unit
) {
    // Without gradients the content is shown as is, on the parent's background
    if (!LocalUseBackgroundGradients.current) {
        content(subscription)
        return
    }

    // Box draws its children in order, so the background composable is placed behind the content
    // drawn after it.
    Box(
        modifier = modifier
            .background(CrystalPalette.General.windowBackground.current)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Subscription ids other than APP and DUL match no branch and get only the plain window
        // background color.
        when (subscription.id) {
            SubscriptionId.registry.APP -> AppBackground()
            SubscriptionId.registry.DUL -> DulBackground()
        }
        content(subscription)
    }
}

@Composable
private fun HeaderContainer(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = 1.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

/**
 * Stacks a category header above its tiles with a 1-unit gap, tighter than the 2-unit spacing
 * between categories in the parent column.
 */
@Composable
private fun ToolCategory(headerContent: @Composable RowScope.() -> Unit, content: @Composable () -> Unit) {
    VerticalZebra(
        spacing = 1.unit
    ) {
        HeaderContainer(headerContent)
        content()
    }
}

@Composable
private fun ToolEntry(
    entry: ToolEntryViewState,
    onClick: () -> Unit
) {
    // The interaction source is remembered so it survives recomposition. It is shared by clickable
    // and the two state collectors, so pointer hover and keyboard focus both reach the action
    // icon.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Padding is applied after clickable, so the clickable area and its rounded indication include
    // the padding around the tile.
    val modifier = Modifier
        .cursor(PointerIcon.Hand)
        .clickable(
            interactionSource = interactionSource,
            indication = rememberDefaultIndication(cornerRadius = 1.unit),
            onClick = onClick
        )
        .padding(horizontal = 1.unit, vertical = 0.5.unit)

    // The width and minimum height are appended after the padding, so 158 dp and 4 units constrain
    // the content inside the padding, not the whole clickable area.
    Box(
        modifier = modifier then
                Modifier
                    .width(158.dp)
                    .heightIn(min = 4.unit),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalZebra(
            spacing = 1.unit
        ) {
            Image(
                entry.icon,
                modifier = Modifier.padding(vertical = 0.5.unit).size(3.unit)
            )
            Box(
                modifier = Modifier.heightIn(min = 4.unit),
                contentAlignment = Alignment.CenterStart,
            ) {
                VerticalZebra(
                    spacing = 0.25.unit
                ) {
                    // The ReSharper for VS Code name is split so that "VS Code" starts a new line
                    val normalizedName = if (entry.toolId == ToolEntry.registry.ReSharperVsCode) {
                        // replace rewrites every occurrence. A name that does not contain the text
                        // comes back unchanged.
                        entry.name.replace("VS Code", "\nVS Code")
                    } else {
                        entry.name
                    }
                    Text(normalizedName)
                    // The same 14 dp fixed height is passed to both the platform label and the
                    // installed label.
                    ToolDescription(entry, Modifier.height(14.dp))
                }
            }
        }
        // This Box comes after the row in the enclosing Box, so the action icon is drawn over the
        // tile's top-end corner. Its 4-unit height matches the tile's minimum height, so the icon
        // is vertically centered in a single-line tile.
        Box(
            modifier = Modifier.height(4.unit) then Modifier
                .align(Alignment.TopEnd),
            contentAlignment = Alignment.Center,
        ) {
            ToolAction(
                entry = entry,
                isHovered = isHovered || isFocused
            )
        }
    }
}

@Composable
private fun ToolDescription(entry: ToolEntryViewState, modifier: Modifier = Modifier) {
    // A null platform shows no platform label, and Windows shows the Windows-only label. Any other
    // Os value throws through error() while composing.
    when (entry.platform) {
        null -> {}
        Os.Windows -> WindowsToolDescription(modifier)
        else -> error("Platform '${entry.platform}' is not supported for display yet.")
    }

    // The installed label expands and fades in when isInstalled turns true and shrinks out when it
    // turns false. The platform label above stays in place.
    FastFadeInOut(
        visible = entry.isInstalled,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition
    ) {
        InstalledToolDescription(modifier)
    }
}

@Composable
private fun ToolDescriptionContainer(content: @Composable () -> Unit) {
    // Sets the tertiary text color and the body2 text style for everything composed inside, so
    // both description labels share one look.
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
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(0.25.unit),
            verticalArrangement = Arrangement.Center
        ) {
            // The tint is read from LocalContentColor, which ToolDescriptionContainer has just
            // set, so the Windows icon takes the same tertiary color as its label.
            Icon(
                key = ThirdPartyImageKeys.windows,
                modifier = Modifier.size(2.unit),
                tint = LocalContentColor.current
            )
            Text(i18n.trc("This label marks tools which can only be installed on Windows", "Windows-only"))
        }
    }
}

@Composable
private fun InstalledToolDescription(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    ToolDescriptionContainer {
        Text(
            text = i18n.tr("Installed"),
            modifier = modifier
        )
    }
}

@Composable
private fun ToolAction(entry: ToolEntryViewState, isHovered: Boolean, modifier: Modifier = Modifier) {
    // The icon mirrors the click behavior in SubscriptionViewContent: Online access opens an
    // external URL and gets the external-link icon, while any other access navigates in-app and
    // gets the right arrow. The call goes to the shared ToolAction component, picked by its
    // different parameter list.
    ToolAction(
        imageKey = if (entry.overviewAccess is OverviewAccess.Online) {
            GenericImageKeys.ExternalLink
        } else {
            GenericImageKeys.ArrowRight
        },
        isHovered = isHovered,
        modifier = modifier
    )
}
