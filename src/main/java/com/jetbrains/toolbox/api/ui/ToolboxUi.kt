package com.jetbrains.toolbox.api.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage

/**
 * Provides access to shared UI elements
 */
interface ToolboxUi {
    /**
     * Deprecated in favour of showWindowSuspending, which can only be called from a coroutine or
     * another suspend function.
     */
    @Deprecated("Use showWindowSuspending instead")
    fun showWindow()

    /**
     * Displays the main window with the topmost ui model [com.jetbrains.toolbox.api.ui.components.UiPage]
     */
    suspend fun showWindowSuspending()

    /**
     * Deprecated; showUiPageSuspending is the suspend replacement taking the same page argument.
     */
    @Deprecated("Use showUiPageSuspending instead")
    fun showUiPage(page: UiPage)

    /**
     * Display a [com.jetbrains.toolbox.api.ui.components.UiPage] inside the main window, at the end of navigation stack
     */
    suspend fun showUiPageSuspending(page: UiPage)

    /**
     * Deprecated; hideUiPageSuspending is the suspend replacement taking the same page argument.
     */
    @Deprecated("Use hideUiPageSuspending instead")
    fun hideUiPage(page: UiPage)

    /**
     * Removes the [com.jetbrains.toolbox.api.ui.components.UiPage] from the main window navigation stack
     */
    suspend fun hideUiPageSuspending(page: UiPage)


    /**
     * Displays an informational dialog, with a single Ok button without any result associated
     */
    suspend fun showInfoPopup(header: LocalizableString, text: LocalizableString, okText: LocalizableString?)

    /**
     * Displays an informational dialog, with a single Ok button without any result associated
     */
    suspend fun showInfoPopup(header: LocalizableString, body: List<DescriptionTree>, okText: LocalizableString?)

    /**
     * Displays an exception dialog
     */
    suspend fun showErrorInfoPopup(error: Throwable)

    /**
     * Displays a dialog to the user that requires confirmation of an action
     */
    suspend fun showYesNoPopup(
        header: LocalizableString,
        text: LocalizableString,
        yesText: LocalizableString?,
        noText: LocalizableString?
    ): Boolean

    /**
     * Displays a dialog to the user that requires confirmation of an action
     */
    suspend fun showOkCancelPopup(
        header: LocalizableString,
        text: LocalizableString,
        okText: LocalizableString?,
        cancelText: LocalizableString?
    ): Boolean


    /**
     * Overloaded on the type of initialText. A bare null literal matches both versions and does
     * not compile; write null as String? or null as LocalizableString? to pick one.
     */
    suspend fun showTextInputPopup(
        header: LocalizableString,
        text: LocalizableString,
        initialText: LocalizableString?,
        textType: TextType,
        okText: LocalizableString?,
        cancelText: LocalizableString?
    ): String

    /**
     * Same popup, taking initialText as a plain String rather than a LocalizableString.
     */
    suspend fun showTextInputPopup(
        header: LocalizableString,
        text: LocalizableString,
        initialText: String?,
        textType: TextType,
        okText: LocalizableString?,
        cancelText: LocalizableString?
    ): String

    /**
     * Notifies the user that something happened
     * @param id a unique ID given to the notification
     * @param header header of the notification
     * @param text content of the notification
     * @param actionLabel label of the default action
     * @return True if the default action was performed
     */
    suspend fun showSnackbar(
        id: String,
        header: LocalizableString,
        text: LocalizableString,
        actionLabel: LocalizableString?
    ): Boolean
}
