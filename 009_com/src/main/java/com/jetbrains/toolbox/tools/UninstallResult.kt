/*
 * Maps each uninstall outcome to a translatable message and resolves it against a given I18n. The
 * when has no else branch, so a new UninstallResult variant needs its own branch here.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.trl
import name.kropp.kotlinx.gettext.I18n

fun UninstallResult.toLocalizableString(toolName: String): LocalizableString = when (this) {
    is UninstallResult.Blocked -> trl("Tool files are blocked")
    UninstallResult.NotSupported -> trl("Unsupported")
    is UninstallResult.Running -> trl("{{toolName}} is running", "toolName" to toolName)
    UninstallResult.Success -> trl("")
    is UninstallResult.UninstallerProcessFailure, is UninstallResult.UnknownFailure -> trl("Uninstaller failed")
    UninstallResult.UninstallerUnavailable -> trl("Uninstaller unavailable")
    UninstallResult.UninstallerStarted -> trl("Uninstaller started")
    UninstallResult.DirectoryIsNotWritable -> trl("The specified directory is not writable")
}

fun UninstallResult.localize(toolName: String, i18n: I18n): String = toLocalizableString(toolName).localize(i18n)
