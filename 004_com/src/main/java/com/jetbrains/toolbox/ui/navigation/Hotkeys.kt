/*
 * Defines the app's keyboard shortcuts as top-level Hotkey values, each built from InputKey
 * members. The history-navigation and project-hide shortcuts check OS.isMac() once, when these
 * properties initialize, and keep the result for the life of the process. Most other actions pair
 * InputKey.ctrlOrMeta with a letter, digit or symbol.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.CtrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey

val NavigateBack = Hotkey(InputKey.Escape)

private val NavigateBackInHistoryWindowsLinux = Hotkey(InputKey.Alt, InputKey.Left)

private val NavigateForwardInHistoryWindowsLinux = Hotkey(InputKey.Alt, InputKey.Right)

/**
 * The macOS back shortcut is Meta+OpenBracket, and Meta+Left is passed in the list argument as a
 * further combination; the forward shortcut below mirrors this with CloseBracket and Right.
 */
private val NavigateBackInHistoryMacOs =
    Hotkey(InputKey.Meta, InputKey.OpenBracket, listOf(Hotkey(InputKey.Meta, InputKey.Left)))

private val NavigateForwardInHistoryMacOs =
    Hotkey(InputKey.Meta, InputKey.CloseBracket, listOf(Hotkey(InputKey.Meta, InputKey.Right)))

/**
 * Chosen once at initialization: on macOS this is the Meta-based value, otherwise Alt+Left.
 */
val NavigateBackInHistory = if (OS.isMac()) NavigateBackInHistoryMacOs else NavigateBackInHistoryWindowsLinux

val NavigateForwardInHistory =
    if (OS.isMac()) NavigateForwardInHistoryMacOs else NavigateForwardInHistoryWindowsLinux

val Enter = Hotkey(InputKey.Enter)

val LineBreak = Hotkey(InputKey.Shift, InputKey.Enter)

val Paste = Hotkey(InputKey.ctrlOrMeta, InputKey.V)

val ChangeTabToTools = Hotkey(InputKey.ctrlOrMeta, InputKey.One)

val ChangeTabToProjects = Hotkey(InputKey.ctrlOrMeta, InputKey.Two)

val ChangeTabToServices = Hotkey(InputKey.ctrlOrMeta, InputKey.Three)

val UpdateAll = Hotkey(InputKey.ctrlOrMeta, InputKey.U)

val UpdateToolbox = Hotkey(InputKey.ctrlOrMeta, InputKey.T)

val UpdateSelectedTool = Hotkey(InputKey.Space)

/**
 * Alt+Plus, with Alt+Equals passed in the list argument.
 */
val ProjectAddToFavorites = Hotkey(
    InputKey.Alt,
    InputKey.Plus,
    listOf(
        Hotkey(InputKey.Alt, InputKey.Equals)
    )
)

/**
 * Alt+Backspace on macOS and Alt+Delete elsewhere, again fixed when the property initializes.
 */
val ProjectHide = Hotkey(InputKey.Alt, if (OS.isMac()) InputKey.Backspace else InputKey.Delete)

/**
 * Plain Ctrl rather than CtrlOrMeta, so macOS also uses Ctrl here.
 */
val HideAvailableTools = Hotkey(InputKey.Ctrl, InputKey.H)

val NavigateToSettings = Hotkey(InputKey.ctrlOrMeta, InputKey.Comma)

val NavigateToKitchenSink = Hotkey(InputKey.ctrlOrMeta, InputKey.K)

val NavigateToGateway = Hotkey(InputKey.ctrlOrMeta, InputKey.G)

val CheckForUpdates = Hotkey(InputKey.ctrlOrMeta, InputKey.R)

val Search = Hotkey(InputKey.ctrlOrMeta, InputKey.F)

val QuitApp = Hotkey(InputKey.ctrlOrMeta, InputKey.Q)
