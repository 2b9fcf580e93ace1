package org.jetbrains.crystal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.AlertDialog
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.crystal.theme.dialogText
import org.jetbrains.crystal.theme.dialogTitle
import org.jetbrains.crystal.geometry.unit

/**
 * A wrapper for Compose's `AlertDialog`. When the user clicks outside of the window, or presses the escape button,
 * [onDismissAction] is fired with [EventGenerator.Mouse].
 *
 * @param title The title of the dialog. If this is `null`, no title will be generated.
 * @param primaryButton The text to display on the primary button.
 * @param onPrimaryAction The action to take when the primary button is clicked.
 * @param enabled If false, `onPrimaryAction` cannot be triggered. When this is `false`, the primary button will be displayed darkened.
 * @param danger If true, the primary button will be considered a danger button, and will use danger styling.
 * @param dismissButton The text to display on the secondary button, that causes the dialog to be dismissed.
 * The dialog can also be dismissed by clicking outside the dialog without triggering this button.
 * @param onDismissAction The action to take when the dismiss button or outside of the dialog is clicked.
 * @param footerContent A composable to be displayed inside the footer of the dialog.
 * @param content The main content of the dialog.
 */
@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    footerContent: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Read through updated state so the dialog's lambdas always call the latest callback after
    // recomposition, without rebuilding the dialog content.
    val currentOnPrimaryAction by rememberUpdatedState(onPrimaryAction)
    val currentOnDismissAction by rememberUpdatedState(onDismissAction)
    // The dialog is sized to the full width of the application window, not to its content.
    val windowSize = LocalApplicationWindow.current.dpSize

    // Every dismiss path (outside click, escape, dismiss button) reports EventGenerator.Mouse, so
    // callers cannot tell them apart.
    AlertDialog(
        onDismissRequest = { currentOnDismissAction(EventGenerator.Mouse) },
        buttons = {
            Column(
                modifier = Modifier.padding(
                    start = 3.unit,
                    end = 3.unit,
                    bottom = 3.unit,
                )
            ) {
                Row {
                    // The primary button is always shown, and only it follows `enabled`. The
                    // dismiss button below stays clickable even when `enabled` is false.
                    Button(
                        text = primaryButton,
                        onClick = { currentOnPrimaryAction(EventGenerator.Mouse) },
                        modifier = Modifier.testTag(DialogTestTags.primaryButton),
                        enabled = enabled,
                        primary = true,
                        danger = danger,
                    )
                    // The spacer belongs with the dismiss button, so a lone primary button gets no
                    // trailing gap.
                    if (dismissButton != null) {
                        Spacer(Modifier.width(1.unit))
                        Button(
                            text = dismissButton,
                            onClick = { currentOnDismissAction(EventGenerator.Mouse) },
                            modifier = Modifier.testTag(DialogTestTags.secondaryButton),
                            secondary = true,
                        )
                    }
                }
                // The 2.5-unit gap is added only when a footer exists, so a dialog without one
                // ends right below the buttons.
                if (footerContent != null) {
                    Spacer(Modifier.height(2.5.unit))
                    Row(modifier = Modifier) {
                        // The footer sits in the buttons slot, outside the dialogText provider
                        // used for the body, so it gets body2 styling here instead.
                        CompositionLocalProvider(
                            LocalTextStyle provides MaterialTheme.typography.body2,
                            content = { footerContent() },
                        )
                    }
                }
            }
        },
        modifier = modifier
            .width(windowSize.width)
            .shadow(
                elevation = 1.25.unit,
                shape = DialogShape(),
            ),
        title = if (title != null) {
            {
                // The title lambda is passed only when `title` is non-null. A null slot leaves
                // AlertDialog with no title area at all.
                Text(
                    text = title,
                    color = MaterialTheme.colors.onSurface,
                    style = MaterialTheme.typography.dialogTitle,
                )
            }
        } else { null },
        text = {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.dialogText,
                LocalContentAlpha provides ContentAlpha.high,
                content = { content() },
            )
        },
        shape = DialogShape(),
        backgroundColor = DIALOG_BACKGROUND.current,
        contentColor = SECONDARY_TEXT_COLOR.current,
        properties = DialogProperties(
            scrimColor = Color.Transparent,
        ),
    )
}

/**
 * A wrapper for Compose's `AlertDialog`. When the user clicks outside of the window, or presses the escape button,
 * [onDismissAction] is fired with [EventGenerator.Mouse].
 *
 * @param text The higher-level description text, displayed above the footer text.
 * @param title The title of the dialog. If this is `null`, no title will be generated.
 * @param primaryButton The text to display on the primary button.
 * @param onPrimaryAction The action to take when the primary button is clicked.
 * @param enabled If false, `onPrimaryAction` cannot be triggered. When this is `false`, the primary button will be displayed darkened.
 * @param dismissButton The text to display on the secondary button, that causes the dialog to be dismissed.
 * The dialog can also be dismissed by clicking outside the dialog without triggering this button.
 * @param onDismissAction The action to take when the dismiss button or outside of the dialog is clicked.
 * @param footerContent A composable to be displayed inside the footer of the dialog.
 */
@Composable
fun Dialog(
    text: String,
    primaryButton: String,
    enabled: Boolean = true,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    footerContent: (@Composable RowScope.() -> Unit)? = null,
) {
    // This overload has no `danger` parameter, so its primary button always uses the default
    // non-danger styling.
    Dialog(
        primaryButton = primaryButton,
        enabled = enabled,
        onPrimaryAction = onPrimaryAction,
        modifier = modifier,
        title = title,
        dismissButton = dismissButton,
        onDismissAction = onDismissAction,
        footerContent = footerContent,
    ) {
        // Picks up the dialogText style and high content alpha that the full Dialog provides
        // around its content.
        Text(text)
    }
}

/**
 * The shape of a `Dialog`.
 */
@Composable
fun DialogShape(): CornerBasedShape = MaterialTheme.shapes.medium.copy(CornerSize(1.25.unit))
