/*
 * Maps each UninstallResult case to a localizable message. Because the `when` has no else branch,
 * a new sealed case fails to compile until it is mapped here.
 */
@file:JvmName("UninstallResultKt")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl

fun UninstallResult.toLocalizableString(toolName: String): LocalizableString = when(this) {
    UninstallResult.Success -> trl("")
    is UninstallResult.Running -> if (processes.any { it.fromToolDirectory }) {
        trl("{{toolName}} is running", "toolName" to toolName)
    } else {
        trl("Tool files are in use")
    }
    is UninstallResult.UnknownFailure -> reason.notr()
    is UninstallResult.Blocked -> trl("Tool files are in use")
    is UninstallResult.UninstallerProcessFailure -> trl("Uninstaller failed")
    UninstallResult.NotSupported -> trl("Unsupported")
    UninstallResult.UninstallerUnavailable -> trl("Uninstaller unavailable")
    UninstallResult.UninstallerStarted -> trl("Uninstaller started")
    UninstallResult.DirectoryIsNotWritable -> trl("The specified directory is not writable")
}

/**
 * toolName affects only the Running case.
 */
fun UninstallResult.localize(toolName: String, i18n: I18n): String = toLocalizableString(toolName).localize(i18n)
