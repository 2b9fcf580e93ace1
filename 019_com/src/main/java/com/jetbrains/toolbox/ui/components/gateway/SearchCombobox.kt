/*
 * A searchable combobox: the selected item is shown as a bordered, clickable row with a chevron,
 * and clicking it opens a dropdown menu with a search field and the items whose labels contain the
 * search text, ignoring case. Opening and closing go through a three-step OpenState: openDropdown
 * only moves Closed to Opened, and closeDropdown sets Closing, then Closed after 200 ms, and
 * clears the filter. The menu takes the width measured from the input column. Each item can carry
 * rows of fields, which FieldRows draws by field type, recursing into nested RowGroups.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.ui.components.IconField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.compatibility.toImageData
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponent
import com.jetbrains.toolbox.ui.views.GatewayUiFormField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun SearchCombobox(
    label: String? = null,
    value: String,
    items: List<SearchComboboxItem>,
    searchLabel: String? = null,
    onChange: (String) -> Unit,
) {

    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current

    val menuStyle = LocalMenuStyle.current

    val i18n = LocalI18n.current

    // Search text for the menu. It is remembered across recompositions and reset only when
    // closeDropdown finishes, so it survives while the menu is collapsing.
    val filter = remember { mutableStateOf(TextFieldValue("")) }

    // Closing lies between Opened and Closed. The menu is hidden in it, but openDropdown ignores
    // clicks until the delayed switch to Closed.
    val openState: MutableState<OpenState> = remember { mutableStateOf(OpenState.Closed) }

    val coroutineScope = rememberCoroutineScope()

    // Zero until the first layout pass reports the input's size. Until then the menu gets zero
    // width.
    val width: MutableState<Dp> = remember { mutableStateOf(0.unit) }

    val inputBottomToWindowBottomDp = remember { mutableStateOf(0.dp) }

    // Recomputed on every recomposition from the current filter. An empty filter keeps every item,
    // because any label contains the empty string.
    val filteredItems = items.filter { it.label.contains(filter.value.text, ignoreCase = true) }

    // Falls back to the first item when no item has the given value. An empty items list makes
    // first() throw, so callers must pass at least one item.
    val valueItem = items.find { it.value == value } ?: items.first()

    val searchFieldFocus = remember { FocusRequester() }

    VerticalZebra(
        spacing = 1.unit,
        modifier = Modifier
            .onGloballyPositioned {
                // Distance from the input's bottom edge to the window's bottom edge. For example,
                // a window 800 px high with the input ending at 500 px and density 2 gives (800 −
                // 500) / 2 = 150 dp.
                val inputBottom = it.boundsInWindow().bottom
                val windowHeight = windowInfo.containerSize.height.toFloat()
                inputBottomToWindowBottomDp.value = with(density) { (windowHeight - inputBottom).toDp() }
                // Pixel width converted to dp and later applied to the DropdownMenu, so the menu
                // matches the input's width.
                width.value = with(density) { it.size.width.toDp() }
            }
    ) {
        label?.let {
            Label(
                label = it,
                modifier = Modifier.padding(horizontal = 1.unit),
            )
        }
        // The selected item is drawn with the same renderer as the menu entries, and clicking it
        // only requests opening. The trailing lambda puts a chevron that flips while the menu is
        // Opened.
        ListItemRender(
            valueItem,
            onItemClick = { openDropdown(openState) },
            modifier = Modifier.border(
                1.dp,
                CrystalPalette.General.secondaryBorder.current,
                RoundedCornerShape(1.unit)
            ),
        ) { ToggleIcon(openState.value == OpenState.Opened) }
    }

    WithContentColor(menuStyle.contentColor, LocalElevationOverlay provides DropdownElevationOverlay) {
        // expanded is true only in Opened, so the menu collapses as soon as closeDropdown sets
        // Closing. If a dismissing click lands on the input row, openDropdown sees Closing and
        // does not reopen it.
        DropdownMenu(
            expanded = openState.value == OpenState.Opened,
            onDismissRequest = remember(coroutineScope) {
                { closeDropdown(coroutineScope, openState, filter) }
            },
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = menuStyle.borderColor.current,
                    shape = RoundedCornerShape(menuStyle.cornerRadius),
                )
                .background(
                    color = menuStyle.backgroundColor.current,
                    shape = RoundedCornerShape(menuStyle.cornerRadius),
                )
                .width(width.value)
        ) {
            // Each keystroke writes the filter state, which recomposes and recomputes
            // filteredItems.
            TextField(
                value = filter.value,
                onValueChange = { filter.value = it },
                placeholder = searchLabel?.let { text -> @Composable { Text(text) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().focusRequester(searchFieldFocus),
            )
            // Keyed on Unit, so it runs once each time the menu content enters composition,
            // focusing the search field on every opening.
            LaunchedEffect(Unit) { searchFieldFocus.requestFocus() }
            // Picking an entry reports its value first and then starts closing. The empty trailing
            // lambda leaves menu entries without the chevron.
            filteredItems.forEach { item ->
                ListItemRender(
                    item,
                    onItemClick = {
                        onChange(it.value)
                        closeDropdown(coroutineScope, openState, filter)
                    },
                    filter = filter.value.text,
                ) {}
            }
        }
    }
}

/**
 * Draws one item as a clickable column: a bold label with optional trailing content, then the
 * item's field rows. When a filter is given, the matching parts of the label are highlighted.
 */
@Composable
private fun ListItemRender(
    item: SearchComboboxItem,
    onItemClick: (SearchComboboxItem) -> Unit,
    filter: String? = null,
    modifier: Modifier = Modifier,
    labelContent: @Composable () -> Unit,
) {
    // clickable comes before the caller's modifier and the padding, so the border and the padded
    // area both belong to the click target.
    VerticalZebra(
        spacing = 1.25.unit,
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
            ) { onItemClick(item) }
            .then(modifier)
            .padding(1.5.unit)
            .cursor(PointerIcon.Hand),
    ) {
        // Without a non-blank filter the label is shown as one plain, breakable string.
        val labelContentString = when {
            filter.isNullOrBlank() -> AnnotatedString(item.label.breakable())

            else -> buildAnnotatedString {
                // Each segment is compared with the filter ignoring case. Segments that match get
                // the highlight background, and the rest are appended unchanged.
                val components = splitTextIncludingSubstrings(item.label, filter)
                components.forEachIndexed { idx, it ->
                    if (idx > 0) append('\u00AD')
                    when {
                        it.equals(filter, ignoreCase = true) -> {
                            pushStyle(SpanStyle(background = CrystalPalette.General.searchTextSelection.current))
                            append(it.breakable())
                            pop()
                        }

                        else -> {
                            append(it.breakable())
                        }
                    }
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) lets the label take the remaining width, so the trailing content stays at
            // the row's end and long labels wrap.
            Text(
                text = labelContentString,
                style = TextStyle(fontWeight = FontWeight.W700),
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(1.unit))
            labelContent()
        }
        // Each inner list of content becomes one horizontal row, and the rows are stacked
        // vertically.
        if (item.content.isNotEmpty()) {
            VerticalZebra(spacing = 1.25.unit) {
                item.content.forEach {
                    FieldRows(it)
                }
            }
        }
    }
}

/**
 * Lays out one list of row fields horizontally, choosing a renderer by each field's runtime type.
 */
@Composable
private fun FieldRows(
    rows: List<RowGroup.RowField>
) {
    HorizontalZebra(1.unit) {
        rows.forEach {
            val field = it.field
            // Visibility is collected before the check, so a hidden field stays subscribed and
            // reappears when its state turns true.
            val visible by field.visibility.collectAsState()
            if (!visible) return@forEach
            // A weight of zero or less keeps the field at its natural width. Otherwise it shares
            // the spare width by weight, with fill deciding whether it must take its whole share.
            val fieldModifier = if (it.settings.weight <= 0f) {
                Modifier
            } else {
                Modifier.weight(it.settings.weight, it.settings.fill)
            }

            Row(
                modifier = fieldModifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Ties the remembered state inside each branch to the field instance, so
                // reordering fields does not carry state from one field to another.
                key(it.field) {
                    // Branches are tried in order, so ComposableUiComponent wins over the later
                    // types. Unknown fields fall through to GatewayUiFormField.
                    when (field) {
                        is ComposableUiComponent -> field.render(Modifier)
                        is LabelField -> {
                            val text by field.textState.collectAsState()
                            val style by field.labelStyleState.collectAsState()
                            // Both styles localize the text and make it breakable; they differ
                            // only in the text composable used.
                            when (style) {
                                LabelStyleType.Normal -> Text(
                                    text = text.localize(LocalI18n.current).breakable(),
                                    style = MaterialTheme.typography.body1
                                )

                                LabelStyleType.Secondary -> SecondaryText(
                                    text = text.localize(LocalI18n.current).breakable(),
                                    style = MaterialTheme.typography.body1
                                )
                            }
                        }

                        is LinkField -> {
                            val text by field.textState.collectAsState()
                            val url by field.urlState.collectAsState()
                            Link(
                                text = text.localize(LocalI18n.current),
                                url = url,
                                external = true,
                            )
                        }

                        is IconField -> LabelIcon(field)
                        is RowGroup -> FieldRows(field.fields.toList())
                        else -> GatewayUiFormField(field = field)
                    }
                }
            }
        }
    }
}

/**
 * Draws the icon at a fixed 16×16 dp. Masked icons are tinted with the secondary text color, and
 * other icon types keep their own colors.
 */
@Composable
@Deprecated("Deprecated together with `IconField`")
private fun LabelIcon(field: IconField) {
    val icon by field.iconState.collectAsState()
    ImageFromData(
        image = icon.toImageData(),
        modifier = Modifier.size(16.dp, 16.dp),
        colorFilter = when (icon.type) {
            SvgIcon.IconType.Masked -> ColorFilter.tint(CrystalPalette.General.secondaryText.current)
            else -> null
        }
    )
}

@Composable
private fun ToggleIcon(expanded: Boolean) {
    // Animates between 0° and −180°, so the chevron points up while the menu is open and turns
    // back when it closes.
    val iconRotateAngle = animateFloatAsState(
        targetValue = if (expanded) -180f else 0f,
        animationSpec = fastTween()
    )
    Icon(
        imageData = GenericImageKeys.chevronDown,
        modifier = Modifier.rotate(iconRotateAngle.value),
    )
}

/**
 * Each call launches its own delayed reset. Repeated calls just set Closed and clear the filter
 * more than once. The filter is cleared only after the delay, so the list is not reset while the
 * menu is still collapsing.
 */
private fun closeDropdown(
    coroutineScope: CoroutineScope,
    openState: MutableState<OpenState>,
    filter: MutableState<TextFieldValue>
) {
    openState.value = OpenState.Closing
    coroutineScope.launch {
        delay(200)
        openState.value = OpenState.Closed
        filter.value = TextFieldValue("")
    }
}

/**
 * Opening is allowed only from Closed, so clicks during Opened or Closing change nothing.
 */
private fun openDropdown(openState: MutableState<OpenState>) {
    if (openState.value == OpenState.Closed) openState.value = OpenState.Opened
}
