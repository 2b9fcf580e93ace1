package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun KitchenSink(
    viewmodel: KitchenSinkViewModel,
) = View(title = ViewTitle(label = "Kitchen Sink".notr())) {
    // The index into tabs. It starts on the first entry and lives only while KitchenSink stays in
    // the composition.
    var selectedTabIndex by remember { mutableStateOf(0) }

    // The list order defines the tab indices, so reordering it changes which tab opens first and
    // what each stored index points to.
    val tabs = listOf(
        TabSwitchItemTitleImpl(
            title = "Toolbox App",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = { ToolboxAppComponents(viewmodel) }
        ),
        TabSwitchItemTitleImpl(
            title = "Gateway",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = { GatewayComponents() }
        ),
        TabSwitchItemTitleImpl(
            title = "Station",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = { StationComponents(viewmodel) }
        ),
        TabSwitchItemTitleImpl(
            title = "IDE Services",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = { IdeServicesComponents(viewmodel) }
        ),
        TabSwitchItemTitleImpl(
            title = "Utils",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = { UtilComponents() }
        ),
    )

    // Remembered so TabSwitch gets the same lambda instance on every recomposition. The
    // EventGenerator argument is ignored; only the index matters.
    val onTabSelected = remember {
        { index: Int, _: EventGenerator -> selectedTabIndex = index }
    }

    TabSwitch(
        tabs,
        selectedTabIndex = selectedTabIndex,
        onTabSelected = onTabSelected
    )
}

/**
 * Each sample gets a full-width row, so wide variants like fullWidth and fillMaxWidth have the
 * whole column to expand into.
 */
@Composable
private fun Component(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) = Row(modifier.fillMaxWidth(), content = content)

@Composable
fun IconsRow(icons: List<ImageVector>) = HorizontalZebra(gap = 1.unit) {
    for (icon in icons) {
        // The tooltip shows the vector's name, which identifies each icon while browsing the pack.
        TooltipArea(
            content = {
                Icon(icon, contentDescription = "")
            },
            tooltip = icon.name
        )
    }
}

@Composable
private fun IconsExplorer(iconPack: List<ImageVector>, rowItemCount: Int = 9) =
    VerticalZebra(gap = 1.unit) {
        // Splits the pack into rows of rowItemCount. For example, 20 icons with 9 per row give 2
        // full rows and a last row of 2. An empty pack draws no rows, and rowItemCount must be
        // above zero or the division fails.
        val completeChunksCount = iconPack.size / rowItemCount
        val lastChunkSize = iconPack.size % rowItemCount
        var index = 0
        repeat(completeChunksCount) {
            IconsRow(iconPack.subList(index, index + rowItemCount))
            index += rowItemCount
        }
        // After the loop, index equals completeChunksCount * rowItemCount, so this sublist covers
        // exactly the leftover icons. It is skipped when the size divides evenly, so no empty row
        // is drawn.
        if (lastChunkSize > 0) {
            IconsRow(iconPack.subList(index, index + lastChunkSize))
        }
    }

@Composable
private fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel) = VerticalZebra(gap = 3.unit) {
    Component { Primary(text = "Primary") }
    Component { Primary(text = "Primary (enabled = false)", enabled = false) }
    Component { Primary(text = "Primary (wide)", fullWidth = true) }
    Component { PrimaryBig("Primary Big") }
    Component { PrimaryBig("Primary Big (enabled = false)", enabled = false) }
    Component { PrimaryBig("Primary Big (wide)", modifier = Modifier.fillMaxWidth()) }
    Component { PrimaryBigToggle(icon = PrimaryBigToggleIcons(false)) }
    Component { Secondary("Secondary") }
    Component { Secondary("Secondary (enabled = false)", enabled = false) }
    Component { Secondary(text = "Secondary (wide)", fullWidth = true) }
    Component { Borderless("Borderless") }
    Component { Borderless("Borderless (enabled = false)", enabled = false) }
    Component { Borderless(text = "Borderless (wide)", fullWidth = true) }
    Component { Gradient("Hop In!") {} }
    Component { LinkMedium("Documentation") }
    Component { Tabber() }
    Component { ContextMenu() }
    Component { LoadIndicator(progress = 24) }
    Component { DropDownSelector() }
    Component { RadioButtonGroup() }
    Component { TextFieldSingleLine() }
    Component { NumberField() }
    Component { NumberWithTwoButtons() }
    Component { NumberWithTwoRowButtons() }
    Component { Checkbox() }
    Component { Checkbox(indeterminate = true) }
    Component { CheckboxWithLabel() }
    Component { CheckboxWithEditField() }
    Component { Zoomer() }
    Component { Error("Error") }
    Component { Busy("Busy...") }
    Component { PathSelector() }
    Component { SmallToggle(checked = true) }
    Component { SmallToggle() }
    Component { ParametersList() }
    Component { toolboxAppComponent(viewmodel) }
    Component { ListView() }
    Component { TreeLayout() }
}


@Composable
private fun GatewayComponents() = VerticalZebra(gap = 3.unit) {
    IconsExplorer(GatewayIcons.ImageVectors)
}

@Composable
private fun UtilComponents() = VerticalZebra(gap = 3.unit) {
    IconsExplorer(UtilsIcons.ImageVectors)
}

@Composable
private fun StationComponents(viewmodel: KitchenSinkViewModel) = VerticalZebra(gap = 2.unit) {
    Component {
        stationComponent1(viewmodel)
    }
    Component {
        stationComponent2(viewmodel)
    }
    Component {
        stationComponent3(viewmodel)
    }
}

@Composable
private fun IdeServicesComponents(viewmodel: KitchenSinkViewModel) = VerticalZebra(gap = 2.unit) {
    Component {
        ideServicesComponent(viewmodel)
    }
}
