/*
 * Shows a modal dialog with a text body, an optional title, a primary button, an optional dismiss
 * button and optional footer content, built on AlertDialog with a remembered DialogProvider that
 * both buttons close. The full Dialog builds the title, body and footer slots and passes them to
 * AlertDialog. The text-only Dialog overload delegates to it. Shared enter and exit transitions
 * and the dialog corner shape are also defined here.
 */
package org.jetbrains.crystal

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.theme.dialogText
import org.jetbrains.crystal.theme.dialogTitle
import org.jetbrains.crystal.geometry.unit

/**
 * The dialog fades in from fully transparent while scaling up from 80% of its size, both over 150
 * ms.
 */
public val enterAnimation: EnterTransition = fadeIn(
    animationSpec = defaultTween(durationMillis = 150, easing = FastOutSlowInEasing),
    initialAlpha = 0f
) + scaleIn(
    animationSpec = defaultTween(durationMillis = 150, easing = FastOutSlowInEasing),
    initialScale = 0.8f
)

/**
 * Exit mirrors the entry but takes 75 ms, half the entry time, ending fully transparent at 80%
 * scale.
 */
public val exitAnimation: ExitTransition = fadeOut(
    animationSpec = defaultTween(durationMillis = 75, easing = FastOutSlowInEasing),
    targetAlpha = 0f
) + scaleOut(
    animationSpec = defaultTween(durationMillis = 75, easing = FastOutSlowInEasing),
    targetScale = 0.8f
)

/**
 * Both buttons close the dialog through the same provider. Their close calls differ only in the
 * second argument.
 */
@Composable
public fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    footerContent: (@Composable (RowScope.() -> Unit))? = null,
    content: @Composable () -> Unit
) {
    // The provider below is created once, so these updated-state holders let it always call the
    // latest callbacks passed in on recomposition, not the ones captured at first composition.
    val currentPrimaryAction by rememberUpdatedState(onPrimaryAction)
    val currentDismissAction by rememberUpdatedState(onDismissAction)
    // The remembered lambdas read the state holders each time they run instead of capturing
    // onPrimaryAction and onDismissAction directly.
    val dialogProvider = remember {
        DialogProvider(
            onPrimaryAction = { currentPrimaryAction(it) },
            onDismissAction = { currentDismissAction(it) }
        )
    }
    // The dialog width is set to the full current window width in dp, ignoring any width the
    // caller's modifier set earlier in its chain.
    val windowsSize = LocalApplicationWindow.current.dpSize
    val width = windowsSize.width
    val currentModifier = modifier.width(width)

    // The title slot stays null when no title is given, so AlertDialog receives no title
    // composable at all.
    val currentTitle = title?.let {
        @Composable {
            Text(
                it,
                color = MaterialTheme.colors.onSurface,
                style = MaterialTheme.typography.dialogTitle
            )
        }
    }

    @Composable
    fun FooterContentWrapper() {
        // Padding is 3 units at start, end and bottom and none at the top, so the buttons sit
        // directly under the body.
        Column(modifier = Modifier.padding(3.unit, 0.dp, 3.unit, 3.unit)) {
            Row {
                Button(
                    primaryButton,
                    onClick = { dialogProvider.close(true, true) },
                    modifier = Modifier.testTag(DialogTestTags.primaryButton),
                    enabled = enabled,
                    primary = true,
                    danger = danger
                )
                // The dismiss button and the 1-unit gap before it appear only when a label is
                // given.
                if (dismissButton != null) {
                    Spacer(Modifier.width(1.unit))
                    Button(
                        dismissButton,
                        onClick = { dialogProvider.close(true, false) },
                        modifier = Modifier.testTag(DialogTestTags.secondaryButton),
                        secondary = true
                    )
                }
            }
            // optional footer content below the buttons
            if (footerContent != null) {
                // The 2.5-unit gap separates the button row from the footer, and the Row makes
                // `this` a RowScope for the footer lambda.
                Spacer(Modifier.height(2.5.unit))
                Row {
                    CompositionLocalProvider(
                        LocalTextStyle provides MaterialTheme.typography.body2,
                    ) {
                        footerContent?.invoke(this)
                    }
                }
            }
        }
    }

    // The first lambda is empty, and the second supplies the button and footer area. Padding is
    // zero because FooterContentWrapper pads itself.
    AlertDialog(
        {},
        { FooterContentWrapper() },
        modifier = currentModifier,
        title = currentTitle,
        text = {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.dialogText,
                LocalContentAlpha provides ContentAlpha.high
            ) {
                // Body content inherits the dialogText style at full content alpha.
                content()
            }
        },
        backgroundColor = DIALOG_BACKGROUND.current,
        contentColor = SECONDARY_TEXT_COLOR.current,
        contentPadding = PaddingValues(0.dp),
        dialogProvider = dialogProvider
    )
}

/**
 * Always passes danger = false, and wraps the plain text in a Text as the body.
 */
@Composable
public fun Dialog(
    text: String,
    primaryButton: String,
    enabled: Boolean = true,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    footerContent: (@Composable (RowScope.() -> Unit))? = null
) {
    Dialog(
        primaryButton,
        onPrimaryAction,
        modifier,
        enabled,
        danger = false,
        title,
        dismissButton,
        onDismissAction,
        footerContent
    ) {
        Text(text)
    }
}

/**
 * Keeps the medium theme shape's type but sets every corner to 1.25 units.
 */
@Composable
public fun DialogShape(): CornerBasedShape = MaterialTheme.shapes.medium.copy(CornerSize(1.25.unit))
