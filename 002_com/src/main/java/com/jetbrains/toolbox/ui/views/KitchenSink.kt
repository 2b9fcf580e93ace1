/*
 * Builds a showcase screen of UI component samples inside a View and picks its layout from
 * LocalGatewayIntegration. With Gateway integration it uses tighter padding, turns scrolling off
 * and shows a two-tab switch between the Toolbox App samples and the Gateway log items. Without
 * it, the Toolbox App samples are shown directly. ToolboxAppComponents wraps each sample in
 * Component and stacks them in a VerticalZebra, and IconsExplorer splits an icon list into rows
 * drawn by IconsRow. The only state held here is the selected tab index, which remember keeps
 * across recompositions.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.components.TabSwitch as GatewayAwareTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.DefaultTabSwitchContentPadding as defaultTabSwitchContentPadding
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun KitchenSink(viewmodel: KitchenSinkViewModel) {
    val isGateway = LocalGatewayIntegration.current
    View(
        title = ViewTitle(notr("Kitchen Sink")),
        contentPadding = when (isGateway) {
            // The two-argument PaddingValues gives 1 unit on the left and right, and
            // APP_VERTICAL_PADDING on the top and bottom.
            true -> PaddingValues(1.unit, APP_VERTICAL_PADDING)
            false -> DefaultViewContentPaddings
        },
        scrollable = !isGateway
    ) {
        when (isGateway) {
            true -> {
                // Start and end padding are set here (1 and 1.5 units), while the top and bottom
                // padding are copied from the tab switch's default padding.
                val tabContentPadding = PaddingValues(
                    1.unit,
                    defaultTabSwitchContentPadding.calculateTopPadding(),
                    1.5.unit,
                    defaultTabSwitchContentPadding.calculateBottomPadding()
                )

                // The index starts at 0, which is the "Toolbox App" tab. Writing to it recomposes
                // the switch so the new tab is shown.
                var selectedTabIndex by remember { mutableStateOf(0) }
                // The list order defines the tab indices: 0 is Toolbox App and 1 is Gateway. This
                // must match what selectedTabIndex holds.
                val tabs = listOf(
                    TabSwitchItemTitleImpl(
                        title = "Toolbox App",
                        contentPadding = tabContentPadding,
                    ) {
                        ToolboxAppComponents(viewmodel)
                    },
                    TabSwitchItemTitleImpl(
                        title = "Gateway",
                        contentPadding = tabContentPadding
                    ) {
                        GatewayComponents()
                    }
                )

                // The lambda is remembered, so the switch gets the same instance on each
                // recomposition. It ignores the EventGenerator and only stores the clicked index.
                val onTabSelected = remember {
                    { index: Int, _: EventGenerator ->
                        selectedTabIndex = index
                    }
                }
                GatewayAwareTabSwitch(
                    tabs = tabs,
                    selectedTabIndex = selectedTabIndex,
                    onClick = onTabSelected
                )
            }
            false -> ToolboxAppComponents(viewmodel)
        }
    }
}

/**
 * Every sample row fills the width, packs its children from the start and aligns them to the top.
 * The content runs in RowScope.
 */
@Composable
private fun Component(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        content()
    }
}

/**
 * Each icon is drawn at 3 units inside a 4-unit container, with a 1-unit gap between icons and a
 * tooltip showing the icon's name.
 */
@Composable
fun IconsRow(icons: List<ImageVector>) {
    HorizontalZebra(gap = 1.unit) {
        for (it in icons) {
            TooltipArea(it.name) {
                Icon(it, size = 3.unit, containerSize = 4.unit)
            }
        }
    }
}

@Composable
private fun IconsExplorer(
    iconPack: List<ImageVector>,
    rowItemCount: Int = 9,
) {
    // rowItemCount must be positive, because zero makes the division below throw
    // ArithmeticException.
    VerticalZebra(gap = 1.unit) {
        // Full rows first, then whatever is left over in a shorter last row.
        val rows = iconPack.size / rowItemCount
        // For example, 20 icons with 9 per row gives rows = 2 and lastRowItemCount = 2, so the
        // slices are 0..9, 9..18 and 18..20. With fewer than 9 icons, rows is 0, the loop range
        // 1..0 is empty, and only the short row is drawn.
        val lastRowItemCount = iconPack.size % rowItemCount
        var fromIndex = 0
        for (idx in 1..rows) {
            IconsRow(icons = iconPack.subList(fromIndex, fromIndex + rowItemCount))
            fromIndex += rowItemCount
        }
        // When the size is an exact multiple of rowItemCount, no empty trailing row is drawn.
        if (lastRowItemCount > 0) {
            IconsRow(icons = iconPack.subList(fromIndex, fromIndex + lastRowItemCount))
        }
    }
}

@Composable
private fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel) {
    // Samples appear in the order listed, with a 2-unit gap between them.
    VerticalZebra(gap = 2.unit) {
        Component {
            AttentionBanner_anxious()
        }
        Component {
            AttentionBanner_warning()
        }
        Component {
            AttentionBanner_success()
        }
        Component {
            AttentionBanner_info()
        }
        Component {
            AttentionBanner_default()
        }
        Component {
            AttentionBanner_info_with_link()
        }
        Component {
            AttentionBanner_anxious_hidden()
        }
        Component {
            RadioButtons()
        }
        Component {
            TextBoxesSingleLine()
        }
        Component {
            TextBoxesMultiline()
        }
        Component {
            CheckBoxes()
        }
        Component {
            RoundButtons()
        }
        Component {
            LinkButtons()
        }
        Component {
            OutlineButtons()
        }
        Component {
            Switches()
        }
        Component {
            DropDownButtons()
        }
        Component {
            Dropdown()
        }
        Component {
            DropdownList()
        }
        Component {
            ImagePreviews()
        }
        Component {
            ProgressAndLoading()
        }
        Component {
            ProgressWithPercent()
        }
        Component {
            SegmentedButtons()
        }
        Component {
            Toasts()
        }
        Component {
            BorderBox()
        }
        Component {
            actionButtonSample()
        }
        Component {
            raherOneOfThese()
        }
        Component {
            InfoCircle()
        }
        Component {
            InfoIconCircle()
        }
        Component {
            orText()
        }
        Component {
            ForPreview()
        }
        Component {
            ForFatalPreview()
        }
        Component {
            textWithIcon()
        }
        Component {
            simpleContentCard()
        }
        Component {
            Link()
        }
        // The same card is shown in four variants: plain, with subtitle and dot, selected, and
        // selected with subtitle and dot.
        Component {
            simpleActionCard()
        }
        Component {
            simpleActionCard(withSubTitle = true, withDot = true)
        }
        Component {
            simpleActionCard(selected = true)
        }
        Component {
            simpleActionCard(selected = true, withSubTitle = true, withDot = true)
        }
        Component {
            preferenceTextField()
        }
        Component {
            preferencePasswordField()
        }
        Component {
            // The navigator is read here, during composition, because the onClick lambdas are not
            // composable and cannot read LocalNavigator.current themselves.
            val navigator = LocalNavigator.current
            HorizontalZebra(gap = 1.unit) {
                LinkButton("Onboarding demo", onClick = {
                    navigator.navigate(
                        com.jetbrains.toolbox.ui.navigation.Screen.Onboarding
                    )
                })
                // This link calls resetOnboarding before navigating, while the first link
                // navigates without resetting.
                LinkButton("Restart Onboarding", onClick = {
                    viewmodel.resetOnboarding()
                    navigator.navigate(Screen.Onboarding)
                })
            }
        }
        Component {
            // If preferenceButton has no trailing part, nothing is drawn in this row. Otherwise
            // its contents are drawn inside a PrimaryButton whose click does nothing.
            preferenceButton("Primary button").trailing?.let { button ->
                PrimaryButton({ }, UiContext.local()) {
                    button.contents(this)
                }
            }
        }
        Component {
            // Uses the default of 9 icons per row.
            IconsExplorer(AllIcons)
        }
    }
}

@Composable
private fun GatewayComponents() {
    // The Gateway tab shows only the log items, without a Component wrapper.
    VerticalZebra(gap = 2.unit) {
        GatewayLogItems()
    }
}
