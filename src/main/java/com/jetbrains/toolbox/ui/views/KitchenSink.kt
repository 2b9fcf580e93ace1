/*
 * Builds a developer showcase screen: a titled view whose tab switch holds five fixed tabs,
 * followed by one tab for each tab entity in the store. Each fixed tab calls a group composable
 * that stacks demo widgets in a vertical zebra, and most widgets sit in their own full-width row.
 * The selected tab index and each widget's input state are remembered locally and are lost when
 * that composable leaves the composition. The view model and tray icon manager are only called
 * from click handlers, except for the installed-tools list, which the Station tab collects as
 * state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.material.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.gateway.DescriptionList
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DefaultButtonShape
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.AllIcons
import org.jetbrains.crystal.icons.icon.Favorite
import org.jetbrains.crystal.icons.icon.FavoriteOutlined
import org.jetbrains.crystal.primaryContentColor
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The tabs list is built inside the view's content, so it is rebuilt and
 * KitchenSinkTabEntity.all() is called again each time that content recomposes.
 */
@Composable
fun KitchenSink(
    viewmodel: KitchenSinkViewModel,
    trayIconManager: TrayIconManager,
) = View(ViewTitle("Kitchen Sink".notr())) {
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
            content = { ScrollableColumn(contentPadding = PaddingValues(2.5.unit)) { ToolboxAppComponents(viewmodel, trayIconManager) } }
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
            content = { ScrollableColumn(contentPadding = PaddingValues(2.5.unit)) { StationComponents(viewmodel) } }
        ),
        TabSwitchItemTitleImpl(
            title = "IDE Services",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = { ScrollableColumn(contentPadding = PaddingValues(2.5.unit)) { IdeServicesComponents(viewmodel) } }
        ),
        TabSwitchItemTitleImpl(
            title = "Utils",
            scrollable = false,
            contentPadding = PaddingValues(),
            content = { UtilComponents() }
        ),
    ) + KitchenSinkTabEntity.all().map {
        // Tabs from the store come after the fixed ones, in the order all() returns them.
        TabSwitchItemTitleImpl(it.name, scrollable = false, contentPadding = (it.type as? KitchenSinkTabEntity.Type.Basic)?.paddingValues ?: PaddingValues()) {
            // Each store tab captures its own entity, so its content always renders that entity's
            // content, whatever its position in the list.
            tabEntityContent(it)
        }
    }

    // Remembered so TabSwitch gets the same lambda instance on every recomposition. The
    // EventGenerator argument is ignored; only the index matters.
    val onTabSelected = remember {
        { index: Int, _: EventGenerator -> selectedTabIndex = index }
    }

    // This is the toolbox TabSwitch wrapper, not the crystal one that Tabber calls directly.
    TabSwitch(
        tabs,
        selectedTabIndex = selectedTabIndex,
        onSwitch = onTabSelected
    )
}

/** A tab from the store draws its content entity with the renderer registered for it. */
@Composable
private fun tabEntityContent(tab: KitchenSinkTabEntity) = LocalEntityRendererHelper.current.renderDynamic(tab.content)

/**
 * Each sample gets a full-width row, so wide variants like fullWidth and fillMaxWidth have the
 * whole column to expand into.
 */
@Composable
private fun Component(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) = Row(modifier.fillMaxWidth(), content = content)

/**
 * The icons appear left to right in list order, one unit apart. An empty list adds no icons.
 */
@Composable
fun IconsRow(icons: List<ImageVector>) = HorizontalZebra(gap = 1.unit) {
    for (icon in icons) {
        // The tooltip shows the vector's name, which identifies each icon while browsing the pack.
        TooltipArea(icon.name) {
                // The icon's name is exposed only through the tooltip, because the content
                // description is left empty.
                Icon(icon, contentDescription = "")
        }
    }
}

/**
 * Lays out a whole pack as a grid, nine icons per row unless the caller passes another count.
 */
@Composable
private fun IconsExplorer(iconPack: List<ImageVector>, rowItemCount: Int = 9) =
    VerticalZebra(gap = 1.unit) {
        // Splits the pack into rows of rowItemCount. For example, 20 icons with 9 per row give 2
        // full rows and a last row of 2. An empty pack draws no rows, and rowItemCount must be
        // above zero or the division fails.
        val completeChunksCount = iconPack.size / rowItemCount
        val lastChunkSize = iconPack.size % rowItemCount
        var index = 0
        // Each pass takes the next rowItemCount icons; subList's end is exclusive. With 20 icons
        // and 9 per row, the passes cover 0 to 9 and 9 to 18, which leaves index at 18.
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

/**
 * The samples appear top to bottom in call order. Only the dialog and tray-icon buttons reach
 * outside this file; every other sample keeps its own state.
 */
@Composable
private fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) = VerticalZebra(gap = 3.unit) {
    Component { Primary(text = "Primary") }
    Component { Primary(text = "Primary (enabled = false)", enabled = false) }
    Component { Primary(text = "Primary (wide)", fullWidth = true) }
    Component { PrimaryBig("Primary Big") }
    Component { PrimaryBig("Primary Big (enabled = false)", enabled = false) }
    Component { PrimaryBig("Primary Big (wide)", modifier = Modifier.fillMaxWidth()) }
    // Passing false starts the toggle on the outlined favorite icon.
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
    // Progress is given in percent, so 24 becomes a 0.24 fill.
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
    // A click asks the view model to open its test dialog. Nothing is shown until the button is
    // pressed.
    Component { Button(textContent = "Show test dialog", onClick = { viewmodel.showTestDialog() }) }
    Component { ListView() }
    Component { TreeLayout() }
    // The trailing lambda is the click handler, so each press asks the manager to update the tray
    // icon.
    Component { Button(textContent = "Update tray icon") { trayIconManager.updateIcon() } }
}


/**
 * Gateway and Utils show the same full crystal icon pack.
 */
@Composable
private fun GatewayComponents() = VerticalZebra(gap = 3.unit) {
    IconsExplorer(org.jetbrains.crystal.icons.Icon.AllIcons)
}

@Composable
private fun UtilComponents() = VerticalZebra(gap = 3.unit) {
    IconsExplorer(org.jetbrains.crystal.icons.Icon.AllIcons)
}

/**
 * Three rows: one popup button, one window button, and one button for each installed tool.
 */
@Composable
private fun StationComponents(viewmodel: KitchenSinkViewModel) = VerticalZebra(gap = 2.unit) {
    Component {
        Button(textContent = "Show test popup", onClick = { viewmodel.showBasicPopup() })
    }
    Component {
        Button(textContent = "Show test window", onClick = { viewmodel.showTestWindow() })
    }
    Component {
        // collectAsState without an initial value needs a StateFlow, so the current list is
        // available at once. This row recomposes whenever the flow emits a new list.
        val realToolList by viewmodel.installedTools.collectAsState()
        VerticalZebra(gap = 1.unit) {
            for (tool in realToolList) {
                // The label shows the tool's name and version. The click passes the raw value of
                // the tool's channel id. An empty list draws no buttons.
                Button(textContent = "Project popup for ${tool.name} (${tool.version})", onClick = {
                    viewmodel.showIdeProjectPopup(tool.channelId.value)
                })
            }
        }
    }
}

/**
 * Holds a single sign-out link that calls the view model.
 */
@Composable
private fun IdeServicesComponents(viewmodel: KitchenSinkViewModel) = VerticalZebra(gap = 2.unit) {
    Component {
        Link("Sign out", onClick = { viewmodel.ideServicesSignOut() })
    }
}

// The demo widgets below show the kit's components one by one, each under the name the list above gives it.

@Composable
private fun Primary(text: String, enabled: Boolean = true, fullWidth: Boolean = false) =
    Button(textContent = text, modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier, enabled = enabled, primary = true) {}

/**
 * Takes a modifier instead of a fullWidth flag, so a caller widens it by passing fillMaxWidth
 * itself.
 */
@Composable
private fun PrimaryBig(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) =
    Button(textContent = text, modifier = modifier, enabled = enabled, primary = true, large = true) {}

/**
 * The icon argument is shown only while untoggled. Once toggled, the filled favorite is shown
 * whatever icon was passed.
 */
@Composable
private fun PrimaryBigToggle(icon: ImageVector) {
    var toggled by remember { mutableStateOf(false) }
    Button(onClick = { toggled = !toggled }, primary = true, large = true) {
        // The icon is tinted with primaryContentColor, the content color used on primary buttons.
        Icon(if (toggled) PrimaryBigToggleIcons(true) else icon, tint = primaryContentColor)
    }
}

/**
 * true maps to the filled favorite and false to the outlined one.
 */
private fun PrimaryBigToggleIcons(toggled: Boolean): ImageVector =
    if (toggled) org.jetbrains.crystal.icons.Icon.Favorite else org.jetbrains.crystal.icons.Icon.FavoriteOutlined

@Composable
private fun Secondary(text: String, enabled: Boolean = true, fullWidth: Boolean = false) =
    Button(textContent = text, modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier, enabled = enabled) {}

@Composable
private fun Borderless(text: String, enabled: Boolean = true, fullWidth: Boolean = false) =
    Button(textContent = text, modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier, enabled = enabled, text = true) {}

/**
 * A text-style button with a horizontal blue gradient drawn behind it in the default button shape.
 * Both colors are read from the palette when the button composes.
 */
@Composable
private fun Gradient(text: String, onClick: () -> Unit) = Button(
    textContent = text,
    modifier = Modifier.background(
        Brush.horizontalGradient(listOf(CrystalPalette.Blues.primaryAccent.current, CrystalPalette.Blues.primaryAccentHover.current)),
        DefaultButtonShape
    ),
    text = true,
    onClick = onClick,
)

@Composable
private fun LinkMedium(text: String) = Link(text, onClick = {})

/**
 * Calls the crystal TabSwitch directly, with its own remembered index that starts on the first
 * tab.
 */
@Composable
private fun Tabber() {
    var selected by remember { mutableStateOf(0) }
    val tabs: List<TabSwitchItem> = listOf(
        TabSwitchItemTitleImpl("First", scrollable = false, content = { Text("First tab") }),
        TabSwitchItemTitleImpl("Second", scrollable = false, content = { Text("Second tab") }),
    )
    // The switch callback's second argument is ignored; only the new index is stored.
    org.jetbrains.crystal.TabSwitch(tabs, selected, { index, _ -> selected = index })
}

@Composable
private fun ContextMenu() = Menu(listOf(MenuItem("Menu item 1") {}, MenuItem("Menu item 2") {}, MenuItem("Menu item 3") {})) {
    Text("Open menu")
}

/**
 * Integer division is avoided by dividing by 100f; for example, 50 becomes 0.5.
 */
@Composable
private fun LoadIndicator(progress: Int) = Loader(progress = progress / 100f)

@Composable
private fun DropDownSelector() {
    var selected by remember { mutableStateOf("1") }
    // Items are matched by their string ids, so selected holds "1", "2" or "3", not the label
    // text.
    Select(listOf(SelectItem("1", "Item 1"), SelectItem("2", "Item 2"), SelectItem("3", "Item 3")), selected) { selected = it }
}

@Composable
private fun RadioButtonGroup() {
    var selected by remember { mutableStateOf(1) }
    // Builds one item per number, labelled "Option n". Selection starts on 1, and the callback
    // stores the chosen number.
    org.jetbrains.crystal.RadioButtonGroup(listOf(1, 2, 3).map { RadioItem(it) { Text("Option $it") } }, selected) { selected = it }
}

@Composable
private fun TextFieldSingleLine() {
    var value by remember { mutableStateOf(TextFieldValue("")) }
    Input(value, onValueChange = { value = it }, placeholder = "Single line")
}

@Composable
private fun NumberField() {
    var value by remember { mutableStateOf(TextFieldValue("0")) }
    // An edit is kept only if every character is a digit. Otherwise the old value stays, so typing
    // "12a" leaves "12" in the field.
    Input(value, onValueChange = { if (it.text.all(Char::isDigit)) value = it })
}

@Composable
private fun NumberWithTwoButtons() = HorizontalZebra(gap = 1.unit) {
    var number by remember { mutableStateOf(0) }
    // The counter has no bounds, so it can go below zero.
    Button(textContent = "-") { number-- }
    Text("$number")
    Button(textContent = "+") { number++ }
}

@Composable
private fun NumberWithTwoRowButtons() = HorizontalZebra(gap = 1.unit) {
    var number by remember { mutableStateOf(0) }
    Text("$number")
    // The column stacks plus above minus, to the right of the number.
    Column {
        Button(textContent = "+") { number++ }
        Button(textContent = "-") { number-- }
    }
}

@Composable
private fun Checkbox(indeterminate: Boolean = false) {
    var checked by remember { mutableStateOf(false) }
    // The indeterminate variant is fixed: its click handler does nothing, so it never leaves the
    // indeterminate state.
    if (indeterminate) TriStateCheckbox(ToggleableState.Indeterminate, onClick = {})
    else org.jetbrains.crystal.Checkbox(checked, { checked = it })
}

@Composable
private fun CheckboxWithLabel() {
    var checked by remember { mutableStateOf(false) }
    org.jetbrains.crystal.Checkbox(checked, { checked = it }, label = "Checkbox with label")
}

@Composable
private fun CheckboxWithEditField() {
    var checked by remember { mutableStateOf(false) }
    var value by remember { mutableStateOf(TextFieldValue("")) }
    // The edit field is enabled only while the box is checked. Its text is kept when the box is
    // unchecked.
    org.jetbrains.crystal.Checkbox(checked, { checked = it }) {
        Input(value, onValueChange = { value = it }, enabled = checked)
    }
}

@Composable
private fun Zoomer() = HorizontalZebra(gap = 0.75.unit) {
    // Zoom starts at 1, shown as 100%. Each press moves it by 0.2, so one plus shows 120%. toInt
    // truncates, and no bounds are applied.
    var zoom by remember { mutableStateOf(1f) }
    Text("Zoom ${(zoom * 100).toInt()}%")
    Button(textContent = "+") { zoom += 0.2f }
    Button(textContent = "-") { zoom -= 0.2f }
}

/**
 * The text uses the palette's red status color.
 */
@Composable
private fun Error(text: String) = Text(text, color = CrystalPalette.Statuses.redText.current)

/**
 * The Loader is given a text label here, unlike LoadIndicator, which passes a progress fraction.
 */
@Composable
private fun Busy(text: String) = Loader(text)

@Composable
private fun PathSelector() {
    var path by remember { mutableStateOf("") }
    // The callback stores the new path and also yields that same string as its value.
    PathInput(path, onValueChange = { path = it; it }, filePickerLabel = "Select path")
}

@Composable
private fun SmallToggle(checked: Boolean = false) {
    // remember has no key, so checked only seeds the first value. Later changes to the argument
    // are ignored while this stays composed.
    var state by remember { mutableStateOf(checked) }
    Toggle(state, { state = it })
}

@Composable
private fun ParametersList() = Column {
    // Each pair is destructured and shown as "name = value".
    listOf("name" to "value", "key" to "value").forEach { (name, value) -> Text("$name = $value") }
}

@Composable
private fun ListView() = VerticalZebra(gap = 1.unit) {
    // repeat counts from zero, so the labels read Item 1 to Item 3.
    repeat(3) { Text("Item ${it + 1}") }
}

/**
 * The tree is a text node followed by a bullet list of two leaves, all marked with notr.
 */
@Composable
private fun TreeLayout() = DescriptionList(
    listOf(DescriptionTree.Text("Tree".notr()), DescriptionTree.Bulletpoints(listOf("Leaf 1".notr(), "Leaf 2".notr())))
)
