/*
 * Renders a view-model-backed form inside a composable scope, showing any pending dialog from the
 * dialogs handler before the caller's content. It wires action errors to the given notifier,
 * optionally reports fields with error states, and calls the init and dispose callbacks when the
 * form enters and leaves composition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel

@Composable
fun GatewayUiForm(
    model: GatewayUiPageViewModel,
    notifyError: (Throwable) -> Unit,
    dialogsHandler: GatewayUiDialogsHandler,
    onClosePageRequest: (() -> Unit)? = null,
    additionalCancelAction: (() -> Unit)? = null,
    fakeBusyExtension: Boolean = false,
    onErrorModifierAdded: (() -> Unit)? = null,
    onInit: () -> Unit = { model.showForm() },
    onDispose: () -> Unit = { model.closeForm() },
    content: @Composable GatewayUiFormScope.() -> Unit) {
    val pageWrapper = model.getPageWrapper()
    // This runs on every recomposition, so the form always holds the latest notifier.
    pageWrapper.getForm().setActionErrorNotifier(notifyError)

    onErrorModifierAdded?.let {
        // Field collection is set up only when a callback is supplied.
        val fields by pageWrapper.getForm().getFields().collectAsState()

        // Re-checks the fields whenever they change and reports newly shown errors
        LaunchedEffect(fields) {
            if (fields.any { it.getErrorState() != null }) {
                onErrorModifierAdded()
            }
        }
    }

    // The scope is rebuilt only when fakeBusyExtension changes, so a new pageWrapper or new
    // callbacks on later recompositions are not picked up.
    val scope = remember(fakeBusyExtension) {
        GatewayUiFormScopeImpl(pageWrapper, onClosePageRequest, fakeBusyExtension, additionalCancelAction)
    }

    val currentDialog by dialogsHandler.getCurrentDialog().collectAsState()
    // A dialog, when present, is emitted before the form content.
    currentDialog?.let { dialog ->
        GatewayDialog(dialog)
    }
    scope.content()

    // The Unit key runs onInit once on entry and onDispose once on exit, whatever recompositions
    // happen in between.
    DisposableEffect(Unit) {
        onInit()
        onDispose {
            onDispose()
        }
    }
}
