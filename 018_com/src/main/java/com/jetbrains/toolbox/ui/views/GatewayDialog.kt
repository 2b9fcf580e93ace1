/*
 * Shows each gateway dialog model as a Compose dialog and answers it by completing the model's
 * future from the button callbacks. GatewayDialog picks a renderer by model subtype. Message and
 * description dialogs map the first button to 0 and the second to 1. Text input returns the typed
 * text, or null on cancel. Error dialogs narrow a Throwable through EnvironmentError and
 * ConnectionError down to lists of DescriptionTree entries, and action entries become links that
 * run their action on a coroutine.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler.DialogModel
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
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
    // The when is exhaustive over these four DialogModel subtypes with no else branch, so a model
    // of any other kind needs its own branch here.
    when (dialog) {
        is DialogModel.Message -> {
            MessageDialog(dialog)
        }
        is DialogModel.TextInput -> {
            TextInputDialog(dialog)
        }
        is DialogModel.ErrorDescription -> {
            ErrorDescriptionDialog(dialog)
        }
        is DialogModel.Description -> {
            DescriptionDialog(dialog)
        }
    }
}

@Composable
private fun TextInputDialog(dialog: DialogModel.TextInput) {
    // The remember call has no key, so typed text survives recomposition at this call site. A null
    // initialValue starts the field empty.
    val textState = remember { mutableStateOf(TextFieldValue(dialog.initialValue ?: "")) }

    Dialog(
        confirmActionText = dialog.acceptButtonText,
        onConfirmAction = { dialog.future.complete(textState.value.text) },
        cancelActionText = dialog.cancelButtonText,
        onCancelAction = { dialog.future.complete(null) }
    ) {
        TextInputDialogContent(dialog, textState)
    }
}


@Composable
private fun MessageDialog(dialog: DialogModel.Message) {
    Dialog(
        confirmActionText = dialog.buttons[0],
        onConfirmAction = { dialog.future.complete(0) },
        cancelActionText = dialog.buttons.getOrNull(1),
        onCancelAction = { dialog.future.complete(1) }
    ) {
        VerticalZebra(2.unit) {
            MessageDialogItems(dialog)
        }
    }
}

@Composable
private fun ErrorDescriptionDialog(dialog: DialogModel.ErrorDescription) {
    Dialog(
        confirmActionText = LocalI18n.current.tr("OK"),
        onConfirmAction = { dialog.future.complete(Unit) }
    ) {
        ThrowableInfo(dialog.error) {

        }
    }
}

@Composable
private fun DescriptionDialog(dialog: DialogModel.Description) {
    Dialog(
        confirmActionText = dialog.buttons[0],
        onConfirmAction = { dialog.future.complete(0) },
        cancelActionText = dialog.buttons.getOrNull(1),
        onCancelAction = { dialog.future.complete(1) }
    ) {
        Column {
            Text(text = dialog.title, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(1.unit))
            // Entries here get an empty restart callback, so FixAction links under this dialog
            // have nothing to call as restartAction.
            DescriptionList(dialog.body) {}
        }
    }
}

/**
 * Shows an environment error view for environment errors and the plain message otherwise.
 */
@Composable
private fun ThrowableInfo(t: Throwable, restartAction: () -> Unit) {
    if (t is EnvironmentError) {
        EnvironmentError(t, restartAction)
    } else {
        DefaultThrowableComponent(t)
    }
}

@Composable
private fun EnvironmentError(environmentError: EnvironmentError, restartAction: () -> Unit) {
    // ConnectionError is checked inside the EnvironmentError branch, so only connection errors
    // that are also environment errors reach ConnectionErrorItem.
    if (environmentError is ConnectionError) {
        ConnectionErrorItem(environmentError, restartAction)
    } else {
        EnvironmentErrorComponent(environmentError, restartAction)
    }
}

@Composable
internal fun ConnectionErrorItem(error: ConnectionError, restartAction: () -> Unit) {
    when (error) {
        is ConnectionError.CompositeError -> {
            VerticalZebra(1.unit) {
                // Each sub-error of a composite gets its own ErrorMessage box, stacked with a
                // 1-unit gap. Every box shares the same restartAction.
                for (connectionError in error.errors) {
                    ErrorMessage {
                        ConnectionErrorDetails(connectionError, restartAction)
                    }
                }
            }
        }
        else -> EnvironmentErrorComponent(error, restartAction)
    }
}


@Composable
private fun DefaultThrowableComponent(t: Throwable) {
    // When the message is null, the class's simple name is shown instead, for example
    // "IllegalStateException".
    Text(t.message ?: t.javaClass.simpleName)
}


/**
 * Shows an environment error description from [environmentError].
 */
@Composable
private fun EnvironmentErrorComponent(environmentError: EnvironmentError, restartAction: () -> Unit) {
    Column {
        Text(text = environmentError.message, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(1.unit))

        // A null description shows only the bold message and its spacer.
        environmentError.description?.let { DescriptionList(it, restartAction) }
    }
}

@Composable
private fun DescriptionList(description: List<DescriptionTree>, restartAction: () -> Unit) {
    description.forEach {
        // The spacer comes before every entry, including the first, so three entries give three
        // 0.75-unit gaps.
        Spacer(modifier = Modifier.height(0.75.unit))
        RenderDescriptionTree(it, restartAction)
    }
}


@Composable
private fun RenderDescriptionTree(description: DescriptionTree, restartAction: () -> Unit) {
    val localizableStringFactory = LocalI18n.current

    when (description) {
        is DescriptionTree.Text -> {
            Text(localize(description.text, localizableStringFactory))
        }

        is DescriptionTree.Code -> {
            CodeBlock(description.text)
        }

        is DescriptionTree.Bulletpoints -> {
            Bulletpoints(description.bulletpoints.map { localize(it, localizableStringFactory) })
        }

        is DescriptionTree.Action -> {
            // The lambda wraps the entry's action.execute() as the suspend action that FixAction
            // starts when the link is clicked.
            FixAction(
                localize(description.text, localizableStringFactory),
                { description.action.execute() },
                restartAction
            )
        }
    }
}

@Composable
private fun FixAction(
    text: String,
    action: suspend () -> Boolean,
    restartAction: () -> Unit
) {
    // done and appliedSuccessfully are remembered per FixAction instance. Code in this file only
    // reads them; they are handed to runFixAction.
    val done = remember { mutableStateOf(false) }
    val appliedSuccessfully: MutableState<Boolean?> = remember { mutableStateOf(null) }
    val coroutineScope = rememberCoroutineScope()

    // A null result shows no icon, true shows a check mark, and false shows a warning.
    val icon: ImageVector? = when (appliedSuccessfully.value) {
        true -> Icons.Default.Check
        false -> Icons.Default.Warning
        null -> null
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        icon?.let {
            Icon(it)
        }
        // The coroutine runs on Dispatchers.IO in a scope tied to this composable, so it is
        // cancelled if the composable leaves composition. The link is disabled once done becomes
        // true.
        Link(text, isEnabled = !done.value, onClick = { coroutineScope.launch(Dispatchers.IO) { runFixAction(action, text, done, appliedSuccessfully) } })
    }
}
