/*
 * Builds the app's standard alert dialog on top of Material's AlertDialog, with an optional themed
 * title, body content, a button row and an optional footer row. Both callbacks go through
 * rememberUpdatedState, so button clicks and outside dismiss requests reach the latest lambdas
 * passed in, and each reports EventGenerator.Mouse. The dialog is as wide as the application
 * window. DialogShape supplies both the shadow outline and the surface shape, so the two corners
 * match.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.crystal.theme.dialogText
import org.jetbrains.crystal.theme.dialogTitle
import org.jetbrains.crystal.geometry.unit

@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    backgroundColor: Color = DIALOG_BACKGROUND.current,
    contentColor: Color = SECONDARY_TEXT_COLOR.current,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    footerContent: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The click lambdas below read these delegates when invoked, so they call the newest
    // onPrimaryAction and onDismissAction after recomposition rather than the ones captured when
    // the lambdas were built.
    val currentOnPrimaryAction by rememberUpdatedState(onPrimaryAction)
    val currentOnDismissAction by rememberUpdatedState(onDismissAction)

    // The dialog takes its width from the window's dpSize read from this composition local.
    val windowsSize = LocalApplicationWindow.current.dpSize
    // onDismissRequest routes to the same dismiss callback as the dismiss button and always
    // reports EventGenerator.Mouse, whatever triggered the request.
    AlertDialog(
        onDismissRequest = { currentOnDismissAction.invoke(EventGenerator.Mouse) },
        modifier = modifier
            .width(windowsSize.width)
            .shadow(1.25.unit, DialogShape()),
        title = title?.let {
            {
                // Composed only when a title was given; for a null title the whole slot is null
                // rather than an empty Text.
                Text(
                    text = title,
                    color = MaterialTheme.colors.onSurface,
                    style = MaterialTheme.typography.dialogTitle
                )
            }
        },
        text = {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.dialogText,
                LocalContentAlpha provides ContentAlpha.high
            ) {
                // Text inside content inherits the dialogText style and full content alpha unless
                // it sets its own.
                content()
            }
        },
        buttons = {
            Column(
                modifier = Modifier.padding(start = 3.unit, end = 3.unit, bottom = 3.unit),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the primary button takes enabled and danger; the dismiss button is
                    // always enabled. Tests find the buttons by these test tags.
                    Button(
                        text = primaryButton,
                        enabled = enabled,
                        primary = true,
                        danger = danger,
                        onClick = { currentOnPrimaryAction.invoke(EventGenerator.Mouse) },
                        modifier = Modifier.testTag(DialogTestTags.primaryButton),
                    )
                    // The spacer and dismiss button appear only when a dismissButton label is
                    // given. The button then shares the dismiss callback with onDismissRequest.
                    dismissButton?.let {
                        Spacer(Modifier.width(1.unit))
                        Button(
                            text = dismissButton,
                            secondary = true,
                            onClick = { currentOnDismissAction.invoke(EventGenerator.Mouse) },
                            modifier = Modifier.testTag(DialogTestTags.secondaryButton),
                        )
                    }
                }
                // A footer, if given, sits 2.5 units below the buttons and uses body2 as its
                // default text style.
                footerContent?.let {
                    Spacer(Modifier.height(2.5.unit))
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        CompositionLocalProvider(
                            LocalTextStyle provides MaterialTheme.typography.body2
                        ) {
                            footerContent()
                        }
                    }
                }
            }
        },
        shape = DialogShape(),
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        properties = DialogProperties(
            scrimColor = Color.Transparent
        )
    )
}

/**
 * Copies the theme's medium shape with every corner set to 1.25 units, so it changes if the
 * theme's medium shape changes.
 */
@Composable
fun DialogShape(): CornerBasedShape = MaterialTheme.shapes.medium.copy(CornerSize(1.25.unit))
