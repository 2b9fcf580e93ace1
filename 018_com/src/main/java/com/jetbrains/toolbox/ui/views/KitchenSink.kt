/*
 * Renders one long, vertically scrolling column that puts the app's UI components on screen with
 * sample data, and it is annotated for the desktop Compose preview. Most callbacks are empty or
 * print to standard output. Only a few pieces of local state change: the form state behind the
 * username and password inputs, one float that drives the animated icons, the open flags of the
 * dropdowns and menus, a selector index and a gallery index. Tapping the column's background
 * clears keyboard focus. The two lazy lists get fixed heights because they are nested inside the
 * scrolling column.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.desktop.ui.tooling.preview.Preview
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Clock
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle

// a list of the UI components to showcase them
@Composable
@Preview
internal fun KitchenSink() {
    // Read once at composition, and captured by the tap-gesture lambda below so a tap can drop
    // focus from whichever input holds it.
    val focusManager = LocalFocusManager.current
    // The builder declares two fields keyed "username" and "password". The `from` lookups further
    // down use the same string keys, so renaming a field here means renaming it at every lookup
    // too.
    val formState =
        rememberMutableFormState(strict = true) {
            "username" withRules
                {
                    // Set the same way for both fields, so the username and password rules behave
                    // alike.
                    consumeEvents = true
                    required("empty username")
                }
            "password" withRules
                {
                    consumeEvents = true
                    required("empty password")
                }
        }
    // Modifier order matters here: the 12dp padding comes before the background, so it stays
    // outside the yellow area. The scroll also comes before the tap detector, so taps are detected
    // over the whole scrolled content.
    Column(
        Modifier
            .padding(12.dp)
            .fillMaxSize()
            .background(Color.Yellow)
            .verticalScroll(rememberScrollState())
            .pointerInput(Unit) {
                // The key `Unit` keeps the same gesture coroutine across recompositions instead of
                // restarting it each time.
                detectTapGestures { focusManager.clearFocus() }
            }
    ) {
        H1 { Text("Typography") }
        H2 { Text("H2") }
        H3 { Text("H3") }
        H4 { Text("H4") }
        H5 { Text("H5") }
        // The plain Text calls pass Modifier positionally so the style can be given as the third
        // argument, one call per typography level.
        Text("Body 1 XL", Modifier, TextStyle.BodyXL)
        Text("Body 1", Modifier, TextStyle.Body1)
        Text("Body 1 bold", Modifier, TextStyle.Body1.Bold)
        Text("Body 1 semibold", Modifier, TextStyle.Body1.SemiBold)
        Text("Body 2", Modifier, TextStyle.Body2)
        Text("Body 2 bold", Modifier, TextStyle.Body2.Bold)
        Text("Body 2 semibold", Modifier, TextStyle.Body2.SemiBold)
        MonospaceTextL("Code Large")
        MonospaceTextM { Text("Code Medium") }
        MonospaceTextS { Text("Code Small") }
        Text("Caps label", Modifier, TextStyle.CapsLabel)
        Text("Caps label medium", Modifier, TextStyle.CapsLabelMedium)

        TextLinkXL("Link XL", {})
        TextLink("Link") {}
        TextLinkS(text = "Link S", onClick = {})

        HorizontalDivider()
        // The second divider differs from the first only in its explicit Orange2 color.
        HorizontalDivider(color = Orange2)

        Label("Bullet", LabelMode.Bullet, LabelSize.Big)
        Label("Bullet Live", LabelMode.Bullet, LabelSize.Big, LabelColor.Live)
        Label("Bullet Live", LabelMode.Bullet, LabelSize.Small, LabelColor.Live)
        Label("Badge", LabelMode.Badge, LabelSize.Big)
        // Shows the number 300 with the outline mode at the small size.
        LabelNumber(300, LabelNumberMode.Outline(), LabelSize.Small)

        DefaultDropDown(
            items = listOf("One", "Two", "Three"),
            selectedIndex = 1,
            label = "Default Dropdown",
            onSelected = {}
        )
        MultiSelect(
            items = listOf("First", "Second", "Third", "Fourth"),
            selectedItems = setOf("First", "Third"),
            label = "Multi Select"
        ) {
        }
        // `::println` is passed positionally after named arguments, so whatever this component
        // hands to its callback is printed to standard output.
        MultiSelectAction(
            items = listOf("Maple", "Birch", "Elm", "Fir", "Pine"),
            selectedItems = listOf(
                "Fir",
                "Elm"
            ),
            label = "Multi Select Action",
            ::println,
            selectAllItemsText = "Select all"
        )
        UninstallAction("Uninstall App") {}
        Badge("PUBLIC") { Text("PUBLIC") }

        // Shared by both icon buttons below. Reading `floatValue` in the second Icon call makes
        // that part recompose whenever the rate changes.
        val animationRate = remember { mutableFloatStateOf(0.0f) }
        // Trace: the rate starts at 0.0, and the first click sets it to 1.0. While it is exactly
        // 1.0 every later click is ignored, and nothing in this function sets it back. A value
        // above 1.0 would switch it to 0.0.
        fun onClickHandler() {
            if (animationRate.floatValue != 1.0f) { // check: if playing -> ignore
                animationRate.floatValue = if (animationRate.floatValue < 1.0f) 1.0f else 0.0f
            }
        }
        Row {
            // The Play button has no icon state of its own. It only advances the shared rate, so
            // clicking it starts the Home icon's animation as well.
            IconButton(::onClickHandler) {
                Icon(
                    AllIconsKeys.Actions.Execute,
                    contentDescription = "Play",
                    tint = JewelTheme.iconButtonStyle.colors.foreground
                )
            }
            IconButton(::onClickHandler) {
                Icon(
                    AnimatedIcons.Menu.home_go,
                    rate = animationRate.floatValue,
                    contentDescription = "Home",
                    tint = JewelTheme.iconButtonStyle.colors.foreground,
                    hint = Tooltip { Text("Home") }
                )
            }
        }

        VerticalNavigation(
            selectedKey = "Home",
            onSelectionChange = {}
        ) {
            // The keys given to item must match selectedKey above; "Home" is the one shown as
            // selected.
            item("Home", Icon = AllIconsKeys.Navigation.Home) { Text("Home") }
            item("Git", Icon = AnimatedIcons.Vcs.commit) { Text("Git") }
            item("Terminal", Icon = AllIconsKeys.Actions.QuickfixOffBulb) { Text("Terminal") }
            item("Settings", Icon = AllIconsKeys.Actions.Encoding) { Text("Settings") }
        }

        // Each dropdown and menu in this block remembers its own open flag, starting closed, so
        // opening one does not open the others.
        SimpleJDropDownToggleable(
            items = listOf("One", "Two", "Three"),
            selectedItem = "One",
            onItemSelected = {},
            isOpen = remember { mutableStateOf(false) },
            indexToDivide = -1
        )

        // The same HashCode value is built twice, once for the list and once as the selection.
        SimpleJDropDowntWithIcons(
            isOpen = remember { mutableStateOf(false) },
            items = listOf(HashCode(AllIconsKeys.Actions.Copy, "Item")),
            selectedItem = HashCode(AllIconsKeys.Actions.Copy, "Item"),
            onItemSelected = {},
            indexToDivide = -1
        )

        MenuSelect(
            selectedItemIndex = 3,
            items = listOf("Item 1", "Item 2", "Item 3", "Item 4"),
            onItemSelected = {},
            isOpen = remember { mutableStateOf(false) }
        )
        MenuSelectIcons(
            selectedItemIndex = 3,
            items = listOf(AllIconsKeys.Actions.RemoveAll, AllIconsKeys.Actions.Share),
            onItemSelected = {},
            isOpen = remember { mutableStateOf(false) }
        )

        // A remembered index starting at 0. The trailing lambda receives a value from the selector
        // and forwards it to SelectableIcon under the fixed label "Action".
        VcsStateSelector(
            setOf(StateSelectorParams("Action", MakeProvider("Action"))),
            remember { mutableIntStateOf(0) },
            onItemSelected = {}
        ) {
            SelectableIcon("Action", it)
        }

        // A disabled variant with an empty event handler, for comparing against the enabled
        // buttons above.
        IconButton(events = {}, enabled = false) {
            Icon(
                key = AllIconsKeys.Actions.AddFile,
                contentDescription = "Add File",
                tint = JewelTheme.iconButtonStyle.colors.foreground
            )
        }

        // Both rounded inputs look up the "username" field, so they share one field state. Their
        // text is fixed to an empty string and onTextChange discards input.
        RoundedTextInput(
            text = "",
            placeholder = "Type something here",
            state = "username" from formState,
            onTextChange = {},
            enabled = true,
            Modifier.focusable(true)
        )
        RoundedTextInput(
            text = "",
            placeholder = "Type something here",
            state = "username" from formState,
            onTextChange = {},
            modifier = Modifier.focusable(true)
        ) {
            // The trailing action branches on the text it is given: a non-empty string is printed,
            // and an empty one prints a fallback line.
            if (it.isNotEmpty()) {
                println("Action with text $it")
            } else {
                println("Another action")
            }
        }
        PasswordInput("", placeholder = "Password", state = "password" from formState, onTextChange = {})
        // Unlike the inputs above, this one gets a fresh FormField built during composition, so it
        // is not part of formState.
        TextInputTitle(
            title = "TextInput inside a Title",
            text = "",
            placeholder = "Placeholder",
            state = FormField(),
            modifier = Modifier.focusable(true),
            onTextChange = {}
        )
        TextWithIcon(text = "Some text", icon = AllIconsKeys.General.GearPlain)

        ErrorMessage(text = "This is an error message")
        WarningMessage(text = "This is a warning message")

        Card {
            Text("Children text")
        }

        CardWith(icon = AllIconsKeys.General.Error, iconDescription = "Error", iconAction = {}, "Card with icon") {
            Text("Children text")
        }

        // Not remembered, so the instant is taken again on every recomposition. The same value
        // feeds both TimePassed and the Spacer's time modifier.
        val instant = Clock.System.now()
        TimePassed(instant)

        // The instant is converted to milliseconds since the Unix epoch before being passed to the
        // modifier.
        Spacer(Modifier.time(instant.toEpochMilliseconds()))
        MarketplaceButton(url = "https://plugins.jetbrains.com/plugin", onClick = {})
        // The reversed variant adds a bundled icon resource path and a click handler that prints
        // to standard output.
        MarketplaceButton(
            url = "https://plugins.jetbrains.com/plugin",
            reversed = true,
            icon = "/icons/settings@20x20.svg",
            contentDescription = "rocket"
        ) { println("Open link") }
        ButtonWithIcon("Switch", "/icons/change_20x20.svg", "Change") { println("Switching") }

        // Seven dots of 24dp each, mixing the strong flag across several colors; Orange appears
        // with both settings for comparison.
        CircleStatus(strong = false, color = PineLight, Modifier.size(24.dp))
        CircleStatus(strong = false, color = TealLight, Modifier.size(24.dp))
        CircleStatus(strong = true, color = Teal, Modifier.size(24.dp))
        CircleStatus(strong = false, color = Orange, Modifier.size(24.dp))
        CircleStatus(strong = true, color = Orange, Modifier.size(24.dp))
        CircleStatus(strong = false, color = Red, Modifier.size(24.dp))
        CircleStatus(strong = false, color = PurpleLight, Modifier.size(24.dp))

        ChangeDescription("Add tests", "2 files")
        // The second entry passes a count with a leading minus sign.
        ChangeDescription("Add tests", "-2 files")
        MenuButton("Menu")
        ItemLink("Item Lick")
        OptionSelector({ Text("Option Selector") }, { Text("Expandable Content") }) {
        }
        OptionalControl("onOffKey") {
            Text("Optional Control")
        }
        IconSwitcher(key = AllIconsKeys.Vcs.Modified, key2 = AllIconsKeys.Vcs.File, isSecond = false)
        // The first two buttons differ in how the option icons are given: resource path strings in
        // one, icon keys in the other. The second and third preselect RIGHT, and the third has no
        // title.
        SegmentedButton(
            title = "Normal SegmentedButton <>",
            onSelect = {},
            options = listOf(
                ModeConfig(SegmentedButtonMode.LEFT, "/icons/chevron-left_16x16.svg"),
                ModeConfig(SegmentedButtonMode.RIGHT, "/icons/chevron-right_16x16.svg")
            )
        )
        SegmentedButton(
            title = "Normal SegmentedButton Selected",
            selectedMode = SegmentedButtonMode.RIGHT,
            onSelect = {},
            options = listOf(
                ModeConfig(SegmentedButtonMode.LEFT, AllIconsKeys.Actions.ChevronLeft),
                ModeConfig(SegmentedButtonMode.RIGHT, AllIconsKeys.Actions.ChevronRight)
            )
        )
        SegmentedButton(
            selectedMode = SegmentedButtonMode.RIGHT,
            onSelect = {},
            options = listOf(
                ModeConfig(SegmentedButtonMode.LEFT, "/icons/plus_16x16.svg"),
                ModeConfig(SegmentedButtonMode.RIGHT, "/icons/minus_16x16.svg")
            )
        )
        Box(Modifier.height(50.dp).background(Color.Yellow))
        // The same 50dp box as the one above it, but with a Teal background and hide() applied.
        Box(Modifier.height(50.dp).background(Teal).hide())
        DefaultButton("/icons/general/add.svg", color = Permanent.Black, onClick = {})
        SecondaryButton("Secondary button", size = ButtonSize.L, color = Permanent.Black, onClick = {})
        PrimaryButton(
            "Primary  button",
            icon = "/icons/settings@20x20.svg",
            contentDescription = "config",
            size = ButtonSize.M,
            onClick = {}
        )
        DeclineButton("Decline", size = ButtonSize.S, onClick = {})

        // Clicking a thumbnail writes its index into this state. The state is read back as
        // selectedImageIndex, so the gallery recomposes showing the new selection.
        val selectedImage = remember { mutableIntStateOf(0) }
        ThumbnailGallery(
            selectedImageIndex = selectedImage.intValue,
            backgrounds = listOf("/Users/alex.doe/Desktop/1.jpg"),
            onThumbnailClicked = { selectedImage.intValue = it }
        )
        // This LazyListState is passed to the first list below; the second list remembers its own.
        val listState = rememberLazyListState()
        // A lazy list inside a verticalScroll column must have a bounded height, or Compose throws
        // when it measures it with infinite height; hence the fixed 300dp. The entries are 101
        // integers, 0 through 100.
        MultiLineLoadableList(
            iconsState = IconMap(),
            entries = (0..100).toList(),
            selectedIndex = -1,
            listState = listState,
            onLoadMore = {},
            loadState = LoadState.READY_TO_LOAD,
            modifier = Modifier.height(300.dp)
        ) { item: Int ->
            Column {
                Text("Item $item")
                Spacer(modifier = Modifier.size(12.dp))
                Text("Subtitle item $item")
            }
        }
        // It has the same 101 entries and the same 300dp bound as the list above, but each row is
        // a single Text.
        SingleLineLoadableList(
            iconsState = IconMap(),
            entries = (0..100).toList(),
            selectedIndex = -1,
            listState = rememberLazyListState(),
            onLoadMore = {},
            loadState = LoadState.READY_TO_LOAD,
            modifier = Modifier.height(300.dp)
        ) { item: Int -> Text("Item $item") }
        TooltipAreaWrapper({ Text("Tooltip") }) {
            Text("Element with tooltip")
        }
        TooltipIcon(
            icon = AllIconsKeys.General.ConfigurableDefault,
            contentDescription = "Settings",
            tooltip = { Text("Settings") },
            onClick = {}
        )
        TooltipButton({ Text("Tooltip") }) {
            Text("TooltipButton")
        }
        RowWithTooltip("Regular row text") { ItemLinkWithIcon("Link with icon") }
        // The info bar carries a refresh ButtonWithIcon whose click handler is empty.
        InfoBar("Async links could be in ether state") {
            ButtonWithIcon("/icons/refresh_20x20.svg", contentDescription = "Refresh") {
            }
        }
        // Also given a fixed 300dp height inside the scrolling column. Its trailing lambda is
        // empty.
        SmartMenu(iconsState = IconMap(), modifier = Modifier.height(300.dp)) {
        }
    }
}
