/*
 * Compose pieces that copy text to the clipboard and show a hover tooltip that changes from a copy
 * prompt to a copied confirmation. CopyToClipboard gives its content a scope whose copy writes to
 * the platform clipboard, and wraps that content in CopyTooltip. CopyToClipboardButton builds on
 * it and shows a checkmark icon for a second after each copy. CopyTooltip keeps remembered state:
 * the content bounds, the popup position, the showing and enabled flags and two pending jobs. The
 * private helpers change that state from pointer handlers and from a LaunchedEffect. Showing and
 * enabling each wait the delay in a job that is cancelled and replaced on every new request.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.material.Text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.geometry.unit

/**
 * Default button size for both CopyToClipboardButton overloads.
 */
val COPY_BUTTON_SIZE = 2.25.unit

@Composable
fun CopyToClipboard(enabled: Boolean = true, content: @Composable CopyToClipboardScope.() -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Remembered without keys, so the scope object is built once and keeps the clipboard manager
    // read on the first composition.
    val contentScope = remember {
        object : CopyToClipboardScope {
            override fun copy(value: String) {
                clipboard.setText(AnnotatedString(value))
            }
        }
    }

    // The enabled flag only gates the tooltip here; the content itself stays interactive.
    CopyTooltip(enabled = enabled) {
        contentScope.content()
    }
}

@Composable
fun CopyToClipboardButton(
    contentDescription: String,
    enabled: Boolean = true,
    imageSize: Dp = 2.unit,
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    textProvider: () -> String
) {
    // Chooses between the checkmark and the copy image; it is set on click and cleared by
    // resetCopiedState.
    val isClicked = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    CopyToClipboard {
        IconButton(
            if (isClicked.value) GenericImageKeys.Checkmark else GenericImageKeys.Copy,
            Modifier.pointerHoverIcon(PointerIcon.Hand),
            contentDescription = contentDescription,
            enabled = enabled,
            imageSize = imageSize,
            size = size,
            tint = tint
        ) {
            // textProvider is called at click time, so the copied text is whatever the provider
            // returns at that moment.
            if (enabled) {
                this.copy(textProvider())
                isClicked.value = true

                // Runs in the composable's scope, so the reset is cancelled if the button leaves
                // composition.
                scope.launch {
                    resetCopiedState(isClicked)
                }
            }
        }
    }
}

@Composable
fun CopyToClipboardButton(
    textToCopy: String,
    contentDescription: String,
    imageSize: Dp = 2.unit,
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
    // Wraps the fixed string as a provider; enabled keeps its default of true.
    CopyToClipboardButton(contentDescription, imageSize = imageSize, size = size, tint = tint) { textToCopy }
}

@Composable
fun CopyTooltip(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    delay: Duration = 500.milliseconds,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp)),
    content: @Composable () -> Unit,
) {
    val i18n = LocalI18n.current
    val initialTooltip = i18n.tr("Copy to clipboard")
    val copiedTooltip = i18n.tr("Copied!")

    val tooltip = rememberResettableState(initialTooltip)
    // Content bounds in window coordinates; hideIfNotHovered checks pointer positions against
    // them.
    val parentGlobalBounds = remember { mutableStateOf(Rect.Zero) }
    // The popup's window position, used to turn pointer positions inside the popup into window
    // coordinates.
    val globalPosition = remember { mutableStateOf(Offset.Zero) }
    val isShowing = remember { mutableStateOf(false) }
    // Seeded from the first enabled value only; later changes arrive through the LaunchedEffect
    // below.
    val isEnabled = remember { mutableStateOf(enabled) }

    val coroutineScope = rememberCoroutineScope()
    val showingJob = remember { mutableStateOf<Job?>(null) }
    val enablingJob = remember { mutableStateOf<Job?>(null) }

    Box(
        modifier
            .onGloballyPositioned { coordinates ->
                parentGlobalBounds.value = coordinates.boundsInWindow()
            }
            .onPointerEvent(PointerEventType.Enter) {
                startShowing(coroutineScope, showingJob, delay, isShowing)
            }
            .onPointerEvent(PointerEventType.Move) {
                // Event positions are local to this Box, so the top-left corner is added to
                // compare them with window bounds. For example, topLeft (100, 40) plus pointer (5,
                // 3) gives (105, 43).
                val absolutePosition = parentGlobalBounds.value.topLeft + it.getPosition()
                hideIfNotHovered(parentGlobalBounds, initialTooltip, showingJob, isShowing, tooltip, absolutePosition)
            }
            .onPointerEvent(PointerEventType.Exit) {
                // On Exit the pointer is usually outside the bounds, so this normally hides the
                // tooltip and restores the initial text.
                val absolutePosition = parentGlobalBounds.value.topLeft + it.getPosition()
                hideIfNotHovered(parentGlobalBounds, initialTooltip, showingJob, isShowing, tooltip, absolutePosition)
            }
            .pointerInput(Unit) {
                // Watches the Initial pass, which reaches this parent before its children. The
                // press is not consumed, so the content still gets its click while the text
                // switches to the copied message.
                detectDown {
                    tooltip.value = copiedTooltip
                }
            },
        Alignment.TopStart
    ) {
        content()

        // The popup needs both the hover delay to have passed and the tooltip to be enabled.
        if (isShowing.value && isEnabled.value) {
            Popup(tooltipPlacement.positionProvider(Offset.Zero), onDismissRequest = { isShowing.value = false }) {
                Box(
                    Modifier
                        .onGloballyPositioned {
                            globalPosition.value = it.positionInWindow()
                        }
                        .onPointerEvent(PointerEventType.Move) {
                            // Moving over the popup itself hides it unless that point also falls
                            // inside the content bounds.
                            val absolutePosition = globalPosition.value + it.getPosition()
                            hideIfNotHovered(
                                parentGlobalBounds,
                                initialTooltip,
                                showingJob,
                                isShowing,
                                tooltip,
                                absolutePosition
                            )
                        }.onPointerEvent(PointerEventType.Exit) {
                            val absolutePosition = globalPosition.value + it.getPosition()
                            hideIfNotHovered(
                                parentGlobalBounds,
                                initialTooltip,
                                showingJob,
                                isShowing,
                                tooltip,
                                absolutePosition
                            )
                        },
                    Alignment.TopStart
                ) {
                    RichTooltip {
                        Text(tooltip.value)
                    }
                }
            }
        }
    }

    // Runs again whenever enabled changes. Enabling waits the same delay before taking effect,
    // while disabling is immediate and restores the prompt text.
    LaunchedEffect(enabled) {
        if (enabled) {
            enable(coroutineScope, enablingJob, delay, isEnabled)
        } else {
            disable(initialTooltip, enablingJob, isEnabled, tooltip)
        }
    }
}

/**
 * The checkmark stays for a second after a copy, then the copy image returns.
 */
private suspend fun resetCopiedState(isClicked: MutableState<Boolean>) {
    // Keeps the checkmark for one second before the copy image returns.
    delay(1000.milliseconds)
    isClicked.value = false
}

/**
 * Uses the first pointer change as the event's position.
 */
private fun PointerEvent.getPosition(): Offset = changes.first().position

// Calls onEvent for every pointer event of the given type
private fun Modifier.onPointerEvent(
    eventType: PointerEventType, pass: PointerEventPass = PointerEventPass.Main, onEvent: AwaitPointerEventScope.(PointerEvent) -> Unit
): Modifier = pointerInput(eventType, pass, onEvent) {
    awaitPointerEventScope {
        // Loops until the pointer input coroutine is cancelled, for example when the modifier
        // leaves composition.
        while (true) {
            val event = awaitPointerEvent(pass)
            if (event.type == eventType) {
                onEvent(event)
            }
        }
    }
}

/**
 * Each loop iteration awaits one event and reports the position of the first change that went down
 * in it.
 */
private suspend fun PointerInputScope.detectDown(onDown: (Offset) -> Unit) {
    while (true) {
        awaitPointerEventScope {
            val downChange = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.changedToDown() }
            if (downChange != null) {
                onDown(downChange.position)
            }
        }
    }
}

/**
 * Cancelling first means a repeated Enter restarts the delay instead of stacking a second job.
 */
private fun startShowing(coroutineScope: CoroutineScope, showingJob: MutableState<Job?>, tooltipDelay: Duration, isShowing: MutableState<Boolean>) {
    showingJob.value?.cancel()
    showingJob.value = coroutineScope.launch {
        delay(tooltipDelay)
        isShowing.value = true
    }
}

private fun hide(initialTooltip: String, showingJob: MutableState<Job?>, isShowing: MutableState<Boolean>, tooltip: MutableState<String>) {
    // Cancelling the pending show keeps a tooltip from appearing after the pointer has already
    // left.
    showingJob.value?.cancel()
    isShowing.value = false
    // Restores the prompt so the next hover does not start with the copied message.
    tooltip.value = initialTooltip
}

/**
 * Same cancel-and-relaunch pattern as startShowing, applied to the enabled flag.
 */
private fun enable(coroutineScope: CoroutineScope, enablingJob: MutableState<Job?>, tooltipDelay: Duration, isEnabled: MutableState<Boolean>) {
    enablingJob.value?.cancel()
    enablingJob.value = coroutineScope.launch {
        delay(tooltipDelay)
        isEnabled.value = true
    }
}

private fun disable(initialTooltip: String, enablingJob: MutableState<Job?>, isEnabled: MutableState<Boolean>, tooltip: MutableState<String>) {
    enablingJob.value?.cancel()
    isEnabled.value = false
    tooltip.value = initialTooltip
}

private fun hideIfNotHovered(
    parentGlobalBounds: MutableState<Rect>,
    initialTooltip: String,
    showingJob: MutableState<Job?>,
    isShowing: MutableState<Boolean>,
    tooltip: MutableState<String>,
    globalPosition: Offset
) {
    // Rect.contains includes the left and top edges and excludes the right and bottom edges. With
    // bounds (0, 0, 100, 40), the point (100, 20) counts as outside, so the tooltip hides.
    if (!parentGlobalBounds.value.contains(globalPosition)) {
        hide(initialTooltip, showingJob, isShowing, tooltip)
    }
}
