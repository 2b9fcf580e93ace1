/*
 * A searchable dropdown selector: the chosen item appears in a bordered, clickable row with a
 * chevron, and clicking it opens a menu holding a filter text field and a lazy list of the items
 * whose labels contain the filter. The open state goes Closed, then Opened on click, then Closing
 * on dismiss, escape or a choice, then back to Closed after a short delay, when the filter is
 * cleared. Each item row draws its label, with the filter text highlighted, and then any nested
 * rows of label, link, icon or group fields. The input's measured position in the window sets the
 * menu width and caps the list height.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.IconField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.ImageFromData
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.chevronDown
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import com.jetbrains.toolbox.ui.views.GatewayUiFormField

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

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Renders the closed input and the dropdown menu, and reports a choice only through onChange. The
 * caller must pass the new value back in as value for the shown selection to change.
 */
@Composable
fun SearchCombobox(
    label: String? = null,
    value: String,
    items: List<SearchComboboxItem>,
    searchLabel: String? = null,
    onChange: (String) -> Unit
) {
    val window = LocalWindowInfo.current
    val density = LocalDensity.current
    val dropdownStyle = LocalMenuStyle.current
    val i18n = LocalI18n.current

    // Holds the whole text field value, cursor included, so typing keeps its selection; only its
    // text is used for matching.
    var filter by remember { mutableStateOf(TextFieldValue("")) }
    var state by remember { mutableStateOf(OpenState.Closed) }
    val scope = rememberCoroutineScope()
    // Both measurements start at zero and are filled in by the first layout pass of the input
    // below.
    var dropdownWidth by remember { mutableStateOf(0.unit) }
    var inputBottomToWindowBottom by remember { mutableStateOf(0.dp) }

    // Matching is a case-insensitive substring test. For example, filter "ab" keeps "Lab" and
    // "ABC", and an empty filter keeps every item, because any string contains "".
    val filteredItems = items.filter { it.label.contains(filter.text, ignoreCase = true) }

    // When no item's value equals value, the first item is shown as selected.
    val selectedItem = items.find { it.value == value } ?: items.first()

    val focusRequester = remember { FocusRequester() }

    // Stays in the closing state for a short delay, then closes and clears the filter
    fun closeDropdown() {
        // Until the delayed reset runs, openDropdown ignores clicks, because it only opens from
        // Closed. A click on the input that also dismisses the menu therefore does not reopen it
        // at once.
        state = OpenState.Closing
        scope.launch {
            delay(200)
            state = OpenState.Closed
            filter = TextFieldValue("")
        }
    }

    fun openDropdown() {
        if (state == OpenState.Closed) {
            state = OpenState.Opened
        }
    }

    // Measured in pixels and converted to dp. For example, a window 800 px high, an input bottom
    // at 500 px and a density of 2 give a list height cap of 150 dp. The menu takes the input's
    // full width.
    VerticalZebra(1.unit, Modifier.onGloballyPositioned {
        val bottomOfInput = it.boundsInWindow().bottom
        val windowHeight = window.containerSize.height.toFloat()
        with(density) {
            inputBottomToWindowBottom = (windowHeight - bottomOfInput).toDp()
            dropdownWidth = it.size.width.toDp()
        }
    }) {
        if (label != null) {
            Label(
                text = label,
                modifier = Modifier.padding(horizontal = 1.unit)
            )
        }
        // No filter is passed here, so the selected label is drawn without highlighting.
        ListItemRender(selectedItem, { openDropdown() },
            modifier = Modifier
                .border(1.dp, CrystalPalette.General.separator.current, RoundedCornerShape(1.unit))
        ) {
            // The chevron turns back as soon as the state leaves Opened, so it is already rotating
            // while the menu is in Closing.
            ToggleIcon(state == OpenState.Opened)
        }
    }

    WithContentColor(
        dropdownStyle.contentColor,
        LocalElevationOverlay provides DropdownElevationOverlay,
    ) {
        // The menu counts as expanded only in Opened. Every dismiss path goes through
        // closeDropdown, so the filter is reset the same way each time.
        DropdownMenu(
            state == OpenState.Opened,
            onDismissRequest = ::closeDropdown,
            modifier = Modifier
                .width(dropdownWidth)
                .background(dropdownStyle.backgroundColor.current, RoundedCornerShape(dropdownStyle.cornerRadius))
        ) {
            if (searchLabel != null) {
                Label(
                    text = searchLabel,
                    modifier = Modifier.padding(horizontal = 1.unit)
                )
            }
            IntelliJOutlinedTextField(
                value = filter,
                onValueChange = {
                    filter = it
                },
                onEscapePressed = { closeDropdown() },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            )
            Spacer(Modifier.size(1.unit))
            LazyColumn(
                Modifier.fillMaxWidth()
                    .heightIn(max = inputBottomToWindowBottom),
            ) {
                items(filteredItems) {
                    // Choosing an item reports its value through onChange and then closes the
                    // dropdown.
                    ListItemRender(it, { item -> onChange(item.value); closeDropdown() }, filter.text) {}
                }
            }
        }
    }
}

/**
 * Draws one item as a clickable column: a bold label with a trailing slot, then the item's field
 * rows. It serves both the selected row and each list entry.
 */
@Composable
internal fun ListItemRender(item: SearchComboboxItem, onItemClick: (item: SearchComboboxItem) -> Unit, filter: String? = null, modifier: Modifier = Modifier,
		labelContent: @Composable () -> Unit) {
	// The caller's modifier comes after clickable and before padding, so a border passed in
	// surrounds the padded content and the whole bordered area takes clicks.
	VerticalZebra(
		spacing = 1.25.unit,
		Modifier
			.clickable(interactionSource = remember {MutableInteractionSource()}, indication = LocalIndication.current) { onItemClick(item) }
			.then(modifier)
			.padding(1.5.unit)
			.cursor(PointerIcon.Hand)
	) {
		// A blank filter skips splitting and highlighting entirely.
		val nameAnnotated = if (filter.isNullOrBlank()) {
			AnnotatedString(item.label.breakable())
		} else {
			buildAnnotatedString {
				val splitted = splitTextIncludingSubstrings(item.label, filter)
				// Each piece that equals the filter, ignoring case, gets the search highlight
				// background. The other pieces are appended plain, so the full label text is kept.
				splitted.forEachIndexed { index, s ->
					if (index > 0) {
						// A soft hyphen between pieces allows a line break at piece boundaries and
						// stays invisible unless the line breaks there.
						append('\u00AD')
					}

					if (s.equals(filter, ignoreCase = true)) {
						// pushStyle and pop are paired so the highlight covers only this one
						// piece.
						pushStyle(
							SpanStyle(
								background = CrystalPalette.General.searchTextSelection.current
							)
						)
						append(s.breakable())
						pop()
					} else {
						append(s.breakable())
					}
				}
			}
		}

		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.SpaceBetween,
			verticalAlignment = Alignment.Top,
		) {
			// With weight 1f the label takes all the width the trailing content leaves free, which
			// keeps that content at the right edge.
			Text(
				text = nameAnnotated,
				modifier = Modifier.weight(1f),
				style = TextStyle(fontWeight = FontWeight.W700)
			)
			Spacer(Modifier.width(1.unit))
			labelContent()
		}

		// content is a list of row lists, and each inner list becomes one horizontal run of
		// fields.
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
 * Lays out one horizontal run of fields. Fields whose visibility is false are skipped, and a
 * RowGroup field recurses into its own fields.
 */
@Composable
internal fun FieldRows(rows: List<RowGroup.RowField>) {
	HorizontalZebra(spacing = 1.unit) {
		rows.forEach { row ->
			if (row.field.visibility.collectAsState().value) {
				Row(
					modifier = if (row.settings.weight <= 0f) {
						Modifier
					} else {
						Modifier.weight(row.settings.weight, row.settings.fill)
					},
					verticalAlignment = Alignment.Top
				) {
					// Keying by the field object keeps each field's collected state tied to that
					// field when earlier fields in the run are hidden or reordered.
					key(row.field) {
						// The Label, Link, Icon and group field types are drawn here; any other
						// field type is handed to GatewayUiFormField.
						when (val field = row.field) {
							is LabelField -> {
								val text by field.textState.collectAsState()
								val style by field.labelStyleState.collectAsState()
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
									url = url
								)
							}
							is IconField -> {
								LabelIcon(field)
							}
							is RowGroup -> {
								FieldRows(field.fields.toList())
							}

							else -> GatewayUiFormField(field)
						}
					}
				}
			}
		}
	}
}

/**
 * Draws the icon's SVG bytes at 16 by 16 dp. Masked icons are tinted with the secondary text
 * colour; other icons keep their own colours.
 */
@Composable
private fun LabelIcon(field: IconField) {
	val iconContent by field.iconState.collectAsState()
	val data = ImageData(iconContent.bytes,
		ImageType.SVG, iconContent.type == SvgIcon.IconType.Masked)
	ImageFromData(data, Modifier.size(16.dp, 16.dp),
		colorFilter = if (iconContent.type == SvgIcon.IconType.Masked) ColorFilter.tint(CrystalPalette.General.secondaryText.current) else null)
}

/**
 * Animates the chevron between 0 and -180 degrees, so it points the other way while expanded.
 */
@Composable
internal fun ToggleIcon(expanded: Boolean) {
    val iconRotateAngle by animateFloatAsState(
        targetValue = if (expanded) {
            -180f
        } else {
            0f
        },
        animationSpec = fastTween()
    )

    Icon(
        icon = Gateway.chevronDown,
        modifier = Modifier.rotate(iconRotateAngle)
    )
}
