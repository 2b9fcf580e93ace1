/*
 * Draws a dialog-styled snackbar from a SnackbarData. Its message is split into a title and a body
 * text, and its action label is split into up to two buttons. The first button and the Enter key
 * both call performAction, while the second button and the Escape key both call dismiss. When
 * there is no action label, the action slot is null and Snackbar shows only the content.
 */
package compose.components.snackbars

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.material.Text
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.Strings

import compose.components.DialogRippleTheme
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.decorations.keyboardActions

import jewel.Button
import org.jetbrains.crystal.theme.dialogText
import org.jetbrains.crystal.theme.dialogTitle
import org.jetbrains.crystal.geometry.unit

import org.jetbrains.crystal.DIALOG_BACKGROUND
import unnamed.DIALOG_TEXT_COLOR
import unnamed.DIALOG_TITLE_COLOR

/**
 * The caller's modifier comes first in the chain, before the 2-unit padding and the keyboard
 * handlers.
 */
@Composable
fun DismissableSnackbar(
    data: SnackbarData,
    modifier: Modifier = Modifier
) {
    // The message holds the title and the text as two parts
    val content: @Composable () -> Unit = {
        val titleStr = Strings.split(data.message)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The title keeps the dialogTitle typography and swaps in the current
                // DIALOG_TITLE_COLOR, and string1 must be non-null here or the !! throws.
                Text(
                    text = titleStr.string1!!,
                    style = MaterialTheme.typography.dialogTitle
                        .copy(color = DIALOG_TITLE_COLOR.current()),
                )
            }
            // This puts a 0.75-unit gap between the title row and the text row.
            Spacer(modifier = Modifier.height(0.75.unit))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The body text uses the second part, which also must be non-null.
                Text(
                    text = titleStr.string2!!,
                    style = MaterialTheme.typography.dialogText
                        .copy(color = DIALOG_TEXT_COLOR.current()),
                )
            }
        }
    }

    val legacyActionLabel = data.actionLabel
    // A null label yields a null action, so Snackbar gets no action slot at all.
    val action: (@Composable () -> Unit)? = if (legacyActionLabel == null) null else {
        {
            // DialogRippleTheme applies only to the buttons inside this provider scope.
            CompositionLocalProvider(
                LocalRippleTheme provides DialogRippleTheme()
            ) {
                // Because actionOnNewLine is true, this row sits below the content, with 1.25
                // units of padding beneath it.
                Row(
                    modifier = Modifier
                        .padding(bottom = 1.25.unit)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The action label may hold a confirm and a dismiss label
                    val actionStr = Strings.split(legacyActionLabel)
                    // The first part becomes the default button, which calls performAction.
                    actionStr.string1?.let {
                        Button(it, { data.performAction() }, isDefault = true)
                    }
                    // The gap appears only between two buttons, so a label with one part gives a
                    // single button and no spacer.
                    if (actionStr.string1 != null && actionStr.string2 != null) {
                        Spacer(modifier = Modifier.width(1.unit))
                    }
                    actionStr.string2?.let {
                        // The second part becomes the cancel button, which dismisses the snackbar.
                        Button(it, { data.dismiss() }, isCancel = true)
                    }
                }
            }
        }
    }
    // Enter and Escape call performAction and dismiss even when there is no action label.
    return Snackbar(
        modifier = modifier.padding(2.unit).keyboardActions(
            onEnter = {
                data.performAction()
            },
            onEscape = {
                data.dismiss()
            }
        ),
        action = action,
        actionOnNewLine = true,
        shape = DialogShape(),
        backgroundColor = DIALOG_BACKGROUND.current(),
        content = content,
    )
}
