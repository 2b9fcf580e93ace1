package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl

/**
 * Converts uninstall result into a human-readable, localizable string for UI display.
 *
 * @param toolName the name of the tool to include in messages where a tool name could be helpful.
 * @return a [LocalizableString] that can be used in UI.
 */
fun UninstallResult.toLocalizableString(toolName: String): LocalizableString = when (this) {
        UninstallResult.Success -> trl("")
        UninstallResult.NotSupported -> trl("Unsupported")
        // Each outcome maps to a fixed translatable text, except UnknownFailure, whose reason
        // string is passed through notr as is.
        UninstallResult.UninstallerUnavailable -> trl("Uninstaller unavailable")
        is UninstallResult.UninstallerProcessFailure -> trl("Uninstaller failed")
        UninstallResult.UninstallerStarted -> trl("Uninstaller started")
        is UninstallResult.Running -> when {
            // If any running process is from the tool directory the message names the tool;
            // otherwise it gets the same generic text as Blocked.
            this.processes.any { it.fromToolDirectory }-> trl("{{toolName}} is running", "toolName" to toolName )
            else -> trl("Tool files are in use")
        }
        UninstallResult.DirectoryIsNotWritable -> trl("The specified directory is not writable")
        is UninstallResult.Blocked -> trl("Tool files are in use")
        is UninstallResult.UnknownFailure -> notr(this.reason)
    }

    /**
     *  Converts uninstall result into a human-readable string for UI display.
     *
     *  @param toolName the name of the tool to include in messages where a tool name could be helpful.
     *  @param i18n the i18n instance used for localization.
     *  @return the localized uninstall result string.
     */
fun UninstallResult.localize(toolName: String, i18n: I18n) =
    toLocalizableString(toolName).localize(i18n)
