/*
 * Serves plugin UI requests by turning each one into an event on the shared UI state, a
 * window-manager call, or a dialog or snackbar shown through the two managers. Each blocking
 * method wraps its suspending counterpart in runBlocking, so it holds the calling thread until
 * that call returns. Every dialog is tagged with the provider name flow's value read at call time,
 * and a null button label falls back to a fixed localizable default. The plugin id goes into page
 * events and snackbar ids so that entries from different plugins can be told apart.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow

class ToolboxUiImpl(
    private val pluginId: PluginId,
    private val providerName: StateFlow<String>,
    private val uiGlobalState: UIGlobalState,
    internal val windowManager: WindowManager,
    private val snackbarManager: SnackbarManager,
    private val dialogManager: DialogManager,
    private val pluginScope: CoroutineScope,
    private val i18n: I18n,
    private val appScope: CoroutineScope,
) : ToolboxUi {

    /**
     * Blocks the calling thread for all of showWindowSuspending, including the join on the job
     * launched there.
     */
    override fun showWindow() {
        runBlocking { showWindowSuspending() }
    }

    override suspend fun showWindowSuspending() {
        // Launched in appScope rather than the caller's scope, while join still suspends the
        // caller until the window is shown.
        appScope.launch { windowManager.showWindow() }.join()
    }

    override fun showUiPage(page: UiPage) {
        runBlocking { showUiPageSuspending(page) }
    }

    override suspend fun showUiPageSuspending(page: UiPage) {
        // The page is not drawn here. It is handed as an event to the global UI state, keyed by
        // the plugin id's value so the state knows which plugin owns the page.
        uiGlobalState.processEvent(UIEvent.GatewayShowPage(pluginId.value, page))
    }

    override fun hideUiPage(page: UiPage) {
        runBlocking { hideUiPageSuspending(page) }
    }

    override suspend fun hideUiPageSuspending(page: UiPage) {
        // Mirrors the show event, so the same plugin id and page pair identifies what to hide.
        uiGlobalState.processEvent(UIEvent.GatewayHidePage(pluginId.value, page))
    }

    /**
     * The text is wrapped as a one-entry description tree so that both overloads reach the same
     * alert dialog.
     */
    override suspend fun showInfoPopup(header: LocalizableString, text: LocalizableString, okText: LocalizableString?) {
        dialogManager.showAlertDialog(
            AlertLevel.INFO,
            header,
            listOf(DescriptionTree.Text(text)),
            okText ?: trl("OK"),
            providerName.value
        )
    }

    override suspend fun showInfoPopup(header: LocalizableString, body: List<DescriptionTree>, okText: LocalizableString?) {
        dialogManager.showAlertDialog(
            AlertLevel.INFO,
            header,
            body,
            okText ?: trl("OK"),
            providerName.value
        )
    }

    /**
     * Only the throwable carries content. The second argument is null and the button label is
     * fixed to "OK".
     */
    override suspend fun showErrorInfoPopup(error: Throwable) {
        dialogManager.showGatewayErrorDialog(
            providerName.value,
            null,
            trl("OK"),
            error
        )
    }

    /**
     * Returns the dialog's Boolean unchanged. Null labels become "Yes" and "No".
     */
    override suspend fun showYesNoPopup(header: LocalizableString, text: LocalizableString, yesText: LocalizableString?, noText: LocalizableString?): Boolean {
        return dialogManager.showConfirmationDialog(
            header,
            listOf(DescriptionTree.Text(text)),
            yesText ?: trl("Yes"),
            noText ?: trl("No"),
            providerName.value,
        )
    }

    override suspend fun showOkCancelPopup(
        header: LocalizableString,
        text: LocalizableString,
        okText: LocalizableString?,
        cancelText: LocalizableString?
    ): Boolean {
        return dialogManager.showConfirmationDialog(
            header,
            listOf(DescriptionTree.Text(text)),
            okText ?: trl("OK"),
            cancelText ?: trl("Cancel"),
            providerName.value,
        )
    }

    /**
     * Localizes initialText with this object's i18n and then delegates to the String overload. A
     * null initialText stays null, so the dialog gets no starting text.
     */
    override suspend fun showTextInputPopup(
        header: LocalizableString,
        text: LocalizableString,
        initialText: LocalizableString?,
        textType: TextType,
        okText: LocalizableString?,
        cancelText: LocalizableString?
    ): String {
        return showTextInputPopup(
            header,
            text,
            initialText?.localize(i18n),
            textType,
            okText,
            cancelText
        )
    }

    override suspend fun showTextInputPopup(
        header: LocalizableString,
        text: LocalizableString,
        initialText: String?,
        textType: TextType,
        okText: LocalizableString?,
        cancelText: LocalizableString?
    ): String {
        // Because the when is used as a value, it must be exhaustive. A new TextType will not
        // compile until it is mapped here.
        val inputType = when (textType) {
            TextType.General -> InputType.GENERAL
            TextType.Password -> InputType.PASSWORD
        }

        // An empty result therefore covers both a cancelled dialog and an entry left empty.
        return dialogManager.showInputDialog(
            header,
            listOf(DescriptionTree.Text(text)),
            inputType,
            initialText,
            okText ?: trl("OK"),
            cancelText ?: trl("Cancel"),
            providerName.value
        ) ?: "" // a cancelled dialog gives no text
    }

    override suspend fun showSnackbar(
        id: String,
        header: LocalizableString,
        text: LocalizableString,
        actionLabel: LocalizableString?
    ): Boolean {
        // Text is localized here because SnackbarInfo takes plain strings. A null actionLabel
        // becomes the literal "Close", which is not localized. The id is the PluginId's string
        // form, a hyphen, then the given id, so plugins can reuse the same id without clashing.
        val result = snackbarManager.showSnackbar(
            SnackbarInfo(
                header = header.localize(i18n),
                body = text.localize(i18n),
                actionLabel = actionLabel?.localize(i18n) ?: "Close",
                id = "${pluginId}-$id",
            )
        )

        // Either action result gives true, and any other result gives false.
        return result == SnackbarResult.PrimaryAction || result == SnackbarResult.SecondaryAction
    }
}
