/*
 * Shows a DialogModel by picking a composable for its subtype, and each composable wraps the
 * shared Dialog component. The button callbacks complete the model's future with the user's
 * answer: the typed text or null for text input, a button index for message and description
 * dialogs, and Unit for error descriptions. Error dialogs narrow the throwable step by step, from
 * environment error to connection error to composite connection error, and any other throwable is
 * shown as its message. Description trees are drawn item by item, and action items become links
 * that run a suspend fix and then show a result icon.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler.DialogModel
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.gateway.Bulletpoints
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun GatewayDialog(dialog: DialogModel) {
    when (dialog) {
        is DialogModel.Message -> MessageDialog(dialog)
        is DialogModel.TextInput -> TextInputDialog(dialog)
        is DialogModel.ErrorDescription -> ErrorDescriptionDialog(dialog)
        is DialogModel.Description -> DescriptionDialog(dialog)
    }
}

@Composable
private fun TextInputDialog(dialog: DialogModel.TextInput) {
    // remember keeps the typed text across recompositions, so initialValue is read only on first
    // composition, and a null initialValue starts the field empty.
    val text = remember { mutableStateOf(TextFieldValue(dialog.initialValue ?: "")) }
    Dialog(
        acceptButtonText = dialog.acceptButtonText,
        onAccept = { dialog.future.complete(text.value.text) },
        cancelButtonText = dialog.cancelButtonText,
        onCancel = {
            dialog.future.complete(null)
        },
        title = { Text(dialog.title) },
        body = {
            Text(
                dialog.message,
                modifier = Modifier.fillMaxWidth(),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Left
            )
            Spacer(Modifier.height(3.unit))
            BasicTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    )
}

@Composable
private fun MessageDialog(dialog: DialogModel.Message) {
    // buttons must hold at least one label, because index 0 is read directly; a second label is
    // optional, and without it cancelButtonText is null. The future then gets the pressed button's
    // index, 0 for accept and 1 for cancel.
    val accept = dialog.buttons[0]
    val cancelLocalized = dialog.buttons.getOrNull(1)
    Dialog(
        acceptButtonText = accept,
        onAccept = { dialog.future.complete(0) },
        cancelButtonText = cancelLocalized,
        onCancel = { dialog.future.complete(1) },
        title = {
            Text(dialog.title)
        },
        body = {
            Text(dialog.body)
        }
    )
}

/**
 * Default error description
 */
@Composable
private fun ErrorDescriptionDialog(dialog: DialogModel.ErrorDescription) {
    // Only a translated OK button is passed, with no cancel button, and accepting completes the
    // future with Unit because there is no choice to report.
    val ok = LocalI18n.current.tr("OK")
    Dialog(
        acceptButtonText = ok,
        onAccept = { dialog.future.complete(Unit) },
        body = {
            ThrowableInfo(
                t = dialog.error
            ) {
                // TODO: restart action
            }
        }
    )
}

/**
 * Works like MessageDialog with the same 0 and 1 results, but the body is a description list whose
 * restart callback is an empty lambda.
 */
@Composable
private fun DescriptionDialog(dialog: DialogModel.Description) {
    val accept = dialog.buttons[0]
    val cancelLocalized = dialog.buttons.getOrNull(1)
    Dialog(
        acceptButtonText = accept,
        onAccept = { dialog.future.complete(0) },
        cancelButtonText = cancelLocalized,
        onCancel = { dialog.future.complete(1) },
        title = {
            Text(dialog.title)
        },
        body = {
            DescriptionList(dialog.body) {}
        }
    )
}

@Composable
private fun ThrowableInfo(t: Throwable, restartAction: () -> Unit) {
    // Only EnvironmentError subtypes get the structured layout; any other throwable falls back to
    // plain text.
    if (t is EnvironmentError) {
        EnvironmentError(t, restartAction)
    } else {
        DefaultThrowableComponent(t)
    }
}

@Composable
private fun EnvironmentError(environmentError: EnvironmentError, restartAction: () -> Unit) {
    if (environmentError is ConnectionError) {
        ConnectionErrorItem(environmentError, restartAction)
    } else {
        EnvironmentErrorComponent(environmentError, restartAction)
    }
}

@Composable
private fun ConnectionErrorItem(error: ConnectionError, restartAction: () -> Unit) {
    when (error) {
        is ConnectionError.CompositeError -> {
            // A composite error shows each nested error in its own ErrorMessage block, stacked by
            // VerticalZebra with a spacing of 1.unit.
            VerticalZebra(1.unit) {
                for (e in error.errors) {
                    ErrorMessage {
                        ConnectionErrorMessageContent(e, restartAction)
                    }
                }
            }
        }
        else -> {
            // Any connection error that is not composite uses the same headline-plus-description
            // layout as other environment errors.
            EnvironmentErrorComponent(environmentError = error, restartAction)
        }
    }
}

@Composable
private fun DefaultThrowableComponent(t: Throwable) {
    // When message is null the simple class name is shown instead, so a message-less
    // IllegalStateException reads "IllegalStateException" rather than an empty line.
    val exceptionMessage = t.message ?: t.javaClass.simpleName
    Text(exceptionMessage)
}

@Composable
private fun EnvironmentErrorComponent(environmentError: EnvironmentError, restartAction: () -> Unit) {
    val i18n = LocalI18n.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(environmentError.localized.localize(i18n), fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(1.unit))
        // A null description leaves just the bold headline.
        environmentError.description?.let { DescriptionList(it, restartAction) }
    }
}

@Composable
private fun DescriptionList(description: List<DescriptionTree>, action: () -> Unit) {
    for (tree in description) {
        // The spacer comes before every item, the first included, so the list is set off from
        // whatever precedes it.
        Spacer(Modifier.height(0.75.unit))
        RenderDescriptionTree(tree, action)
    }
}

@Composable
private fun RenderDescriptionTree(tree: DescriptionTree, restartAction: () -> Unit) {
    val i18n = LocalI18n.current
    when (tree) {
        is DescriptionTree.Text -> Text(tree.text.localize(i18n))
        is DescriptionTree.Code -> CodeBlock(tree.text)
        is DescriptionTree.Bulletpoints -> Bulletpoints(tree.bulletpoints.map { it.localize(i18n) })
        is DescriptionTree.Action -> {
            // The lambda defers the suspend execute call until the link is clicked, and its
            // Boolean result becomes the fix result shown by FixAction.
            FixAction(tree.text.localize(i18n), { tree.action.execute() }, restartAction)
        }
    }
}

@Composable
private fun FixAction(
    text: String,
    action: suspend () -> Boolean,
    restartAction: () -> Unit
) {
    // state records whether the fix has started; fixResult stays null until the action returns,
    // then holds true or false. Both are remembered, so they persist across recompositions.
    val state = remember { mutableStateOf(false) }
    val fixResult = remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    // No icon appears before the fix starts or while it runs; a true result shows a checkmark and
    // a false result shows a warning.
    val icon = when (fixResult.value) {
        true -> GenericImageKeys.Checkmark
        false -> GenericImageKeys.Warning
        null -> null
    }

    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let { Icon(it) }
        Link(text, enabled = !state.value) {
            // This guard catches a second click that arrives before recomposition has disabled the
            // link, so the action cannot start twice.
            if (state.value) return@Link
            // the link stays disabled once the fix has been started
            state.value = true
            // The action runs on the IO dispatcher so blocking work stays off the UI thread. The
            // scope comes from rememberCoroutineScope, so the job is cancelled if this composable
            // leaves the composition.
            scope.launch(Dispatchers.IO) {
                fixResult.value = action()
            }
        }
    }
}
