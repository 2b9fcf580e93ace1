/*
 * Renders the list of chat sessions in one of two forms: a dropdown selector when the sidebar is
 * hidden, or a scrollable sidebar list with the newest sessions first. Both forms build their rows
 * with ChatHistoryEntry. Each row switches between a one-line title and an inline editor, and it
 * shows a tooltip when the title overflows. Renames, deletions and selection flow out through
 * callbacks, most of them wrapped by changeDatabase. Selecting a session sets the current session
 * on ChatCommonStateEntity. Each composable keeps its own UI state with remember: dropdown
 * expansion, context-menu expansion, edit mode and the editable text.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.ui.components.layout.DefaultClickablePadding
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.traversal.ensureKeyboardInputMode
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.DefaultIndicationColor
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle

/**
 * Dropdown of sessions whose anchor shows the selected session's title and whose rows each carry a
 * hover menu for rename and delete.
 */
@Composable
private fun ChatHistorySelector(
    items: List<ChatSessionEntity>,
    selected: ChatSessionEntity?,
    modifier: Modifier = Modifier,
    maxHeight: Dp = 560.dp,
    onTitleChange: (ChatSessionEntity, String) -> Unit,
    onSelectedChange: (ChatSessionEntity) -> Unit
) {
    // require throws IllegalArgumentException when the list is empty, so callers must pass at
    // least one session.
    require(items.isNotEmpty()) { "Items are empty" }

    // Shared between the Dropdown and each row's delete handler, so a delete can collapse the open
    // menu.
    val expanded = remember { mutableStateOf(false) }
    // Resolves to the list's own matching instance using ==, and is null when selected is null or
    // is not among items.
    val selectedEntity = items.firstOrNull { it == selected }

    Dropdown(
        items = items.map { item ->
            SelectItem(value = item) {
                // Built per row so the handler captures that row's item, and calling it runs
                // delete(item) through changeDatabase.
                val handleDelete = changeDatabase {
                    delete(item)
                }
                // Leaves showActionsButton at true and useContextMenu at false, so these rows
                // offer their actions through the hover menu.
                ChatHistoryEntry(
                    item = item,
                    onDeleteRequest = {
                        expanded.value = false
                        handleDelete()
                    },
                    onTitleChange = onTitleChange
                )
            }
        },
        modifier = modifier,
        maxHeight = maxHeight,
        onItemSelect = {
            when (it) {
                is SelectItem -> {
                    // Every item built above wraps a ChatSessionEntity, so this cast holds for
                    // them; other selection kinds fall through and are ignored.
                    onSelectedChange(it.value as ChatSessionEntity)
                }

                else -> {}
            }
        },
        expanded = expanded,
        anchor = {
            SelectAnchor(
                expanded = expanded.value,
                contentPadding = DefaultClickablePadding
            ) {
                // Stays "History" when nothing is selected or the selection is not in the list; a
                // matching session with a null title sets this to null, which ChatTitle shows as
                // "Untitled".
                var anchorText: String? = "History"
                if (selected != null && selectedEntity != null) {
                    val selectedValue = selectedEntity
                    anchorText = selectedValue.title
                }
                ChatTitle(anchorText)
            }
        }
    )
}

/**
 * Inline title editor that takes focus on entry and intercepts keys in the preview pass, before
 * the text field handles them.
 */
@Composable
private fun ChatHistoryEntryEditor(
    editableValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
    textStyle: TextStyle,
    textColor: Color,
    focusRequester: FocusRequester
) {
    val inputModeManager = LocalInputModeManager.current
    val focusManager = LocalFocusManager.current

    BasicTextField(
        value = editableValue,
        onValueChange = onValueChange,
        modifier = Modifier
            .focusRequester(focusRequester)
            .fillMaxWidth()
            .padding(vertical = 0.5.unit)
            .heightIn(min = 2.unit)
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) {
                    // Only key-down events are handled, and key-up events pass through unconsumed.
                    return@onPreviewKeyEvent false
                }

                when (keyEvent.key) {
                    // Enter is always consumed, so no line break is ever inserted; "  Notes "
                    // submits "Notes", while all-blank text leaves the editor open and submits
                    // nothing.
                    Key.Enter -> {
                        if (editableValue.text.isNotBlank()) {
                            onSubmit(editableValue.text.trim())
                        }
                        true
                    }

                    // Tab moves focus forward, or backward when Shift is held, and then cancels
                    // the edit, so leaving by keyboard discards the typed text.
                    Key.Tab -> {
                        inputModeManager.ensureKeyboardInputMode()
                        focusManager.moveFocus(if (keyEvent.isShiftPressed) FocusDirection.Previous else FocusDirection.Next)
                        onCancel()
                        true
                    }

                    // Space is consumed here and is not passed on to later key handlers.
                    Key.Spacebar -> true
                    else -> false
                }
            },
        enabled = true,
        textStyle = textStyle,
        cursorBrush = SolidColor(textColor)
    )
    // Runs once when the editor enters composition, after focusRequester is attached to the field,
    // so the field receives focus right away.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}


/**
 * One session row that shows its title or the inline editor; showActionsButton adds hover tracking
 * and a hover menu, and useContextMenu adds a right-click menu, and both open the editor by
 * setting editMode.
 */
@Composable
fun ChatHistoryEntry(
    item: ChatSessionEntity,
    modifier: Modifier = Modifier,
    showActionsButton: Boolean = true,
    useContextMenu: Boolean = false,
    onDeleteRequest: () -> Unit,
    onTitleChange: (entity: ChatSessionEntity, newTitle: String) -> Unit
) {
    // Folds the content alpha into the color, so the editor text and cursor match the surrounding
    // text.
    val textColor = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    val textStyle = LocalTextStyle.current.copy(color = textColor)
    val interactionSource = remember { MutableInteractionSource() }
    val contextMenuExpanded = remember { mutableStateOf(false) }
    val editMode = remember { mutableStateOf(false) }

    Box {
        // The optional right-click and hover modifiers come first, and the caller's modifier is
        // appended last, so a caller's background or click handling wraps the whole row.
        HorizontalZebra(
            modifier = Modifier
                .let {
                    if (useContextMenu) {
                        it.onRightClick {
                            contextMenuExpanded.value = true
                        }
                    } else {
                        it
                    }
                }.let {
                    if (showActionsButton) {
                        it.hoverable(interactionSource)
                    } else {
                        it
                    }
                }
                .then(modifier),
            verticalAlignment = if (showActionsButton) {
                // Top alignment is used when the menu is present, because the title and the menu
                // then line up by baseline instead of by center.
                Alignment.Top
            } else {
                Alignment.CenterVertically
            },
            space = 1.unit
        ) {
            // A null title is treated as empty here, so it later displays as "Untitled".
            val title = item.title ?: ""
            // Keyed on item.title, so a stored rename rebuilds the value; the initial selection
            // covers the whole title, for example 0..4 for "Plan", so typing replaces it.
            val editableValue = remember(item.title) {
                mutableStateOf(
                    TextFieldValue(
                        text = title,
                        selection = TextRange(0, title.length)
                    )
                )
            }
            // Remembered outside the edit branch, so the same requester survives each toggle in
            // and out of edit mode.
            val focusRequester = remember { FocusRequester() }

            if (editMode.value) {
                // Submit passes the trimmed text to onTitleChange and leaves edit mode while
                // keeping the typed text, and cancel restores the stored title with full
                // selection.
                ChatHistoryEntryEditor(
                    editableValue = editableValue.value,
                    onValueChange = { editableValue.value = it },
                    onSubmit = {
                        onTitleChange(item, it)
                        editMode.value = false
                    },
                    onCancel = {
                        editableValue.value = TextFieldValue(
                            text = title,
                            selection = TextRange(0, title.length)
                        )
                        editMode.value = false
                    },
                    textStyle = textStyle,
                    textColor = textColor,
                    focusRequester = focusRequester,
                )
            } else {
                // Keyed on editMode, so the tooltip resets to null each time the row leaves
                // editing, until onTextLayout measures the title again.
                val tooltipText = remember(editMode.value) {
                    mutableStateOf<String?>(null)
                }
                // Reads the editable text rather than item.title, so a submitted rename shows at
                // once; empty text displays as "Untitled".
                val computedTitle = editableValue.value.text.ifEmpty {
                    "Untitled"
                }
                TooltipArea(
                    tooltip = tooltipText.value,
                    modifier = Modifier
                        .weight(1f)
                        .let {
                            if (showActionsButton) {
                                it.alignByBaseline()
                            } else {
                                it
                            }
                        }
                ) {
                    Text(
                        modifier = Modifier
                            .weight(1f)
                            .let {
                                // Baseline alignment is dropped whenever a tooltip is active, so
                                // the title only joins the baseline row when it fits.
                                if (showActionsButton && tooltipText.value == null) {
                                    it.alignByBaseline()
                                } else {
                                    it
                                }
                            },
                        text = computedTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        onTextLayout = { res ->
                            tooltipText.value = if (res.hasVisualOverflow) {
                                // A tooltip with the full title appears only when layout reports
                                // that the single line was cut off with an ellipsis.
                                computedTitle
                            } else null
                        }
                    )
                }
                if (showActionsButton) {
                    // Hover events reach interactionSource only because the row was made hoverable
                    // when showActionsButton is true.
                    val isRowHovered by interactionSource.collectIsHoveredAsState()

                    alignedByBaseline {
                        // When the row is not hovered the menu stays in the layout at zero alpha,
                        // so it keeps its space and the title width does not jump on hover.
                        ChatHistoryMenu(
                            modifier = Modifier.alpha(if (isRowHovered) 1f else 0f),
                            isVisible = isRowHovered,
                            onRenameRequest = {
                                editMode.value = true
                            },
                            onDeleteRequest = onDeleteRequest
                        )
                    }
                }
            }
        }
        // Composed as a sibling inside the Box and opened by the right-click handler, which sets
        // contextMenuExpanded.
        if (useContextMenu) {
            ChatHistoryContextMenu(
                expanded = contextMenuExpanded,
                onDismissRequest = {
                    contextMenuExpanded.value = false
                },
                onStartEdit = {
                    editMode.value = true
                },
                onDeleteRequest = onDeleteRequest
            )
        }
    }
}

/**
 * Single-line title that shows "Untitled" for null and cuts long text with an ellipsis.
 */
@Composable
private fun ChatTitle(
    title: String?,
    color: Color = CrystalPalette.General.primaryText.current,
    modifier: Modifier = Modifier
) {
    Text(
        modifier = modifier,
        text = title ?: "Untitled",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = color
    )
}

/**
 * Shows only the current title when the sidebar is visible, because the sidebar lists the sessions
 * itself; otherwise it shows the dropdown selector.
 */
@Composable
fun ChatHistory(
    sessions: List<ChatSessionEntity>,
    sidebarIsVisible: Boolean,
    modifier: Modifier = Modifier
) {
    // Null when no ChatCommonStateEntity exists or it has no current session.
    val current = ChatCommonStateEntity.singleOrNull()?.currentSession
    if (sidebarIsVisible) {
        val entry = sessions.firstOrNull {
            it == current
        }
        // Renders nothing when the current session is missing from sessions, including when there
        // is no current session at all.
        if (entry == null) {
            return
        }
        ChatTitle(
            title = entry.title,
            color = CrystalPalette.General.secondaryText.current,
            modifier = modifier.padding(DefaultClickablePadding)
        )
    } else {
        // Overrides only the menu padding for the dropdown, and keeps the rest of the inherited
        // menu style.
        CompositionLocalProvider(
            LocalMenuStyle provides LocalMenuStyle.current.copy(
                padding = PaddingValues(
                    1.5.unit,
                    1.unit,
                    1.unit,
                    1.unit
                )
            )
        ) {
            // Renames call setTitle and selection sets the current session, each through
            // changeDatabase; sessions is passed unchecked into the selector's non-empty
            // requirement.
            ChatHistorySelector(
                items = sessions,
                selected = current,
                modifier = modifier,
                onTitleChange =
                changeDatabase { entity, title ->
                    entity.setTitle(title)
                },
                onSelectedChange = changeDatabase {
                    ChatCommonStateEntity.setCurrentSession(it)
                }
            )
        }
    }
}


/**
 * Sidebar list of all sessions, newest first, where the current session is highlighted and any
 * other session is selected with a click.
 */
@Composable
fun ChatHistorySidebar(
    modifier: Modifier = Modifier,
    onTitleChange: (entity: ChatSessionEntity, newTitle: String) -> Unit,
    onSelectedChange: (ChatSessionEntity) -> Unit,
) {
    // Takes the highlight color and corner radius from the indication factory when it is a
    // DefaultIndicationFactory, and otherwise falls back to DefaultIndicationColor and a corner of
    // 1 unit.
    val defaultModifications = LocalIndication.current as? DefaultIndicationFactory
    val current =
        ChatCommonStateEntity.singleOrNull()?.currentSession
    // Loads the sessions directly rather than through a parameter, and sorts them by created in
    // descending order.
    val sessions = ChatSessionEntity.all().sortedByDescending { it.created }
    // An empty list renders nothing, not even the scroll container.
    if (sessions.isEmpty()) return
    ScrollableColumn(
        modifier = modifier,
        contentPadding = PaddingValues()
    ) {
        VerticalZebra(
            space = 0.5.unit
        ) {
            sessions.forEach { session ->
                val selected = session == current
                // The selected row gets a highlight and no click handler, so clicking it again
                // does nothing; every other row shows a hand cursor and selects its session on
                // click.
                val chatEntryModifier = when (selected) {
                    true ->
                        Modifier
                            .background(
                                defaultModifications?.backgroundColor
                                    ?: DefaultIndicationColor.current,
                                RoundedCornerShape(defaultModifications?.cornerRadius ?: 1.unit)
                            )

                    else -> Modifier
                        .cursor(PointerIcon.Hand)
                        .clickable { onSelectedChange(session) }
                }
                // The padding comes after the background, so the highlight fills the padded area
                // of the row.
                ChatHistoryEntry(
                    item = session,
                    modifier = chatEntryModifier
                        .padding(horizontal = 1.unit, vertical = 0.5.unit)
                        .heightIn(min = 3.unit),
                    showActionsButton = false,
                    useContextMenu = true,
                    onDeleteRequest = changeDatabase {
                        // Captures this row's session, so each delete removes only that session
                        // through changeDatabase.
                        delete(session)
                    },
                    onTitleChange = onTitleChange
                )
            }
        }
    }
}
