/*
 * Renders a chat message box: a growing text field that shows pasted images and files as
 * attachment tiles above the typed text, and a send or stop button beside it. MessageInput holds
 * the text, the attachment list, a short-lived warning and focus in remembered state. The Enter
 * key and the send button both send through onSendMessageInternal, which clears that state before
 * calling onSendMessage. Paste goes through processAttachments, which reads the clipboard and
 * hands each attachment to a callback that filters it and caps the list. ChatAttachment draws one
 * tile and calls back to remove it.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.input

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.common.mime.FileMatcherManager
import com.jetbrains.toolbox.desktop.clipboard.AttachmentTypes
import com.jetbrains.toolbox.desktop.clipboard.ClipboardImpl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.icons.LanguageIcon
import com.jetbrains.toolbox.ui.navigation.Enter
import com.jetbrains.toolbox.ui.navigation.LineBreak
import com.jetbrains.toolbox.ui.navigation.Paste

import java.awt.image.BufferedImage

import kotlinx.coroutines.delay

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.DefaultIconContainerSize as defaultIconContainerSize
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.hotkeys.matches
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.tinylog.kotlin.Logger

/**
 * Lower and upper bounds passed to heightIn on the text field, so its height stays between these
 * two values whatever the text length.
 */
val TextFieldMinHeight = 21.dp
val TextFieldMaxHeight = 16.unit

/**
 * All input state lives inside this composable, so callers see only finished text through
 * onSendMessage. isProcessing blocks sending from both Enter and the button, but typing and
 * pasting still work.
 */
@Composable
public fun MessageInput(
    isProcessing: Boolean = false,
    modifier: Modifier = Modifier,
    textFieldModifier: Modifier = Modifier,
    tooltipPlacement: TooltipPlacement = SendButtonTooltipPlacement,
    onSendMessage: (String) -> Unit,
    onStopGeneration: (() -> Unit)? = null,
) {
    val i18n = LocalI18n.current
    // A TextFieldValue rather than a String, so the key handler can read the selection and place
    // the caret when it inserts a line break.
    val messageState = remember { mutableStateOf(TextFieldValue("")) }
    val attachments = remember { mutableStateListOf<ChatAttachmentModel>() }
    // A blank value means no warning is shown. Setting any non-blank text shows it until the timer
    // below clears it.
    val notification = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    // The key changes each time isProcessing flips, so the effect reruns. It requests focus only
    // when processing has just ended, or on first composition if nothing is processing.
    LaunchedEffect(!isProcessing) {
        if (!isProcessing) {
            focusRequester.requestFocus()
        }
    }

    if (notification.value.isNotBlank()) {
        WarningMessage {
            Text(notification.value)
            // The timer starts when the warning enters composition. A second warning raised while
            // one is still visible does not restart it, so the later text can disappear sooner
            // than 3 seconds.
            LaunchedEffect(Unit) {
                delay(3000)
                notification.value = ""
            }
        }
    }

    Row(modifier = modifier) {
        BasicTextField(
            value = messageState.value,
            onValueChange = { messageState.value = it },
            modifier = textFieldModifier
                .heightIn(TextFieldMinHeight, TextFieldMaxHeight)
                .weight(1f)
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

                    when {
                        // Checked before Enter, so a key that matches both inserts a newline
                        // instead of sending.
                        ev.matches(LineBreak) -> {
                            // The selection is normalised so start <= end. Example: in "abcd" with
                            // a reversed selection start=3, end=1, start becomes 1 and end becomes
                            // 3, the text becomes "a\nd", and the caret lands at 2, just after the
                            // newline.
                            val text = messageState.value.text
                            val sel = messageState.value.selection
                            val start = if (sel.reversed) sel.end else sel.start
                            val end = if (sel.reversed) sel.start else sel.end
                            messageState.value = messageState.value.copy(
                                text = text.take(start) + "\n" + text.substring(end),
                                selection = TextRange(start + 1),
                            )
                            true
                        }

                        ev.matches(Enter) -> {
                            // The key is consumed while processing so the field does not insert a
                            // newline either. Enter does nothing until processing ends.
                            if (isProcessing) {
                                return@onPreviewKeyEvent true
                            }
                            // The handler returns true even when the message is blank and nothing
                            // is sent, so Enter never reaches the field.
                            onSendMessageInternal(attachments, onSendMessage, messageState)
                            true
                        }

                        // The result of processAttachments is the key handler's result. True
                        // consumes the Paste so the field does not also insert clipboard text.
                        // False lets the field's own Paste run.
                        ev.matches(Paste) -> {
                            // return@processAttachments ends handling of the current attachment
                            // only. processAttachments still returns true for that clipboard
                            // content, so a skipped attachment still consumes the Paste.
                            processAttachments { att ->
                                when (att) {
                                    is ChatAttachmentModel.File -> {
                                        if (!att.mediaType.isSupported()) {
                                            Logger.debug { "Skipping unsupported media type: ${att.mediaType}" }
                                            return@processAttachments
                                        }
                                    }

                                    else -> Unit
                                }

                                // The count is checked before adding, so the list never holds more
                                // than 10 items. The eleventh Paste only shows the warning.
                                if (attachments.size >= 10) {
                                    Logger.debug { "Skipping attachment, too many attachments: $att" }
                                    notification.value = i18n.tr("Can't attach more than 10 files")
                                    return@processAttachments
                                }

                                attachments.add(att)
                            }
                        }

                        else -> false
                    }
                }
                .focusRequester(focusRequester),
            textStyle = TextFieldTextStyle,
            cursorBrush = SolidColor(CrystalPalette.General.primaryText.current),
            decorationBox = { inner ->
                VerticalZebra(1.unit) {
                    // The tiles are drawn inside the decoration box above inner(), so they sit
                    // within the field's own bounds and count toward its height limits.
                    if (attachments.isNotEmpty()) {
                        Row {
                            for (attachment in attachments) {
                                // The remove call drops the first list element equal to this
                                // attachment.
                                ChatAttachment(attachment, onClose = { attachments.remove(attachment) })
                            }
                        }
                    }
                    inner()
                }
            },
        )
        Box(
            modifier = Modifier.size(defaultIconContainerSize),
            contentAlignment = Alignment.Center,
        ) {
            // Only one button is shown at a time. When processing without an onStopGeneration
            // callback, the box stays empty but keeps its fixed size, so the text field's width
            // does not jump.
            if (!isProcessing) {
                TooltipArea(
                    tooltip = { HotkeyTooltip(i18n.tr("Send"), Enter) },
                    delayMillis = 1000,
                    tooltipPlacement = tooltipPlacement,
                ) {
                    IconButton(
                        GenericImageKeys.chatSend,
                        onClick = { onSendMessageInternal(attachments, onSendMessage, messageState) },
                        tint = SendButtonTintColor.current,
                    )
                }
            } else if (onStopGeneration != null) {
                TooltipArea(
                    tooltip = { HotkeyTooltip(i18n.tr("Stop")) },
                    delayMillis = 1000,
                    tooltipPlacement = tooltipPlacement,
                ) {
                    IconButton(
                        GenericImageKeys.chatStop,
                        containerSize = defaultIconContainerSize,
                        onClick = { onStopGeneration() },
                    )
                }
            }
        }
    }
}

@Composable
fun ChatAttachment(attachment: ChatAttachmentModel, onClose: () -> Unit) {
    // The clickable handler is empty. It supplies the hand cursor and the press indication for the
    // tile, not an action.
    val modifier = Modifier
        .cursor(PointerIcon.Hand)
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = rememberDefaultIndication(cornerSize = 1.unit),
        ) {
        }
    // sizeIn with equal minimum and maximum fixes the tile at exactly 10 units square, whatever
    // the image or file name inside.
    Box(
        modifier = modifier
            .border(
                BorderStroke(1.dp, CrystalPalette.General.secondaryBorder.current),
                RoundedCornerShape(1.unit),
            )
            .padding(0.5.unit)
            .sizeIn(10.unit, 10.unit, 10.unit, 10.unit),
        contentAlignment = Alignment.TopStart
    ) {
        when (attachment) {
            is ChatAttachmentModel.Image -> {
                // The stored bitmap value must be a BufferedImage, otherwise this cast throws
                // during composition.
                Image(
                    bitmap = (attachment.imageBitmap.value as BufferedImage).toComposeImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(10.unit),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Fit,
                )
            }

            is ChatAttachmentModel.File -> {
                VerticalZebra(spacing = 0.5.unit) {
                    LanguageIcon(
                        attachment.mediaType.presentation(),
                        10.unit,
                        6.unit,
                        Modifier,
                        Color.Unspecified,
                    )
                    Text(
                        text = attachment.path.name,
                        color = CrystalPalette.General.secondaryText.current,
                        style = MaterialTheme.typography.body1,
                    )
                }
            }
        }

        // It is declared after the content in the same Box, so it draws on top, pinned to the
        // tile's top-right corner.
        IconButton(
            GenericImageKeys.close,
            onClick = onClose,
            modifier = Modifier
                .background(
                    attachmentCloseTintColor.current,
                    RoundedCornerShape(0.5.unit),
                )
                .align(Alignment.TopEnd),
        )
    }
}

val TextFieldTextStyle: TextStyle
    @Composable
    @JvmName("getTextFieldTextStyle")
    get() = MaterialTheme.typography.body1.copy(
        color = CrystalPalette.General.primaryText.current,
        fontSize = 14.sp,
        lineHeight = 17.sp,
    )

private fun MediaType.isSupported(): Boolean {
    // Every media type is currently accepted.
    return true
}

/**
 * A ThemeColor built from two grays. It is read through .current for the close button's
 * background.
 */
private val attachmentCloseTintColor =
    ThemeColor(CrystalPalette.Grays.white26, CrystalPalette.Grays.black20)

/**
 * Clipboard formats are tried in a fixed order: an image wins over files, and files over URIs.
 * Only the first format present yields attachments. The result tells the key handler whether to
 * consume the Paste.
 */
private fun processAttachments(
    append: (ChatAttachmentModel) -> Unit,
): Boolean {
    val content = ClipboardImpl.content

    val image = content?.getData(AttachmentTypes.Image.IMAGE)
    if (image != null) {
        append(ChatAttachmentModel.Image("", image))
        return true
    }

    val paths = content?.getData(AttachmentTypes.Application.FILES)
    if (paths != null) {
        var appended = false
        // An empty file list appends nothing and leaves appended false, so control falls through
        // to the URI check and the function returns false.
        for (path in paths) {
            // Files whose media type the matcher cannot determine are attached as plain text, so
            // every file path produces an attachment.
            val mediaType = FileMatcherManager.getMediaType(path) ?: MediaTypes.Text.PLAIN
            append(ChatAttachmentModel.File(path, mediaType))
            appended = true
        }
        if (appended) return true
    }

    val uris = content?.getData(AttachmentTypes.Text.URI)
    if (uris != null) {
        // URIs are not turned into attachments.
        return false
    }

    return false
}

/**
 * A blank message returns early and leaves both the text and the attachments untouched. Otherwise
 * the text is passed on exactly as typed, without trimming.
 */
private fun onSendMessageInternal(
    attachments: SnapshotStateList<ChatAttachmentModel>,
    onSendMessage: (String) -> Unit,
    messageState: MutableState<TextFieldValue>
) {
    val message = messageState.value.text
    if (message.isBlank()) return

    // State is cleared before the callback runs, so the field is already empty when onSendMessage
    // executes.
    messageState.value = TextFieldValue("")
    attachments.clear()
    onSendMessage(message)
}

/**
 * Anchors the tooltip's top-left corner at the left-centre of the button, shifted half a unit
 * further left.
 */
val SendButtonTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.CenterStart,
    alignment = Alignment.TopStart,
    offset = DpOffset(x = (-0.5).unit, y = 0.unit),
)
/**
 * Tint for the send button, chosen from two grays and read through .current when the button is
 * drawn.
 */
val SendButtonTintColor = CrystalPalette.Grays.let { ThemeColor(it.gray6, it.gray11) }
