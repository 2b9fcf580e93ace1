package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.CtrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.platform.os.systemInfo.Os

/**
 * Hotkeys available in the main window
 * The first chord is the default one, the listed ones are alternatives
 */

// Navigation
val NavigateBack = Hotkey(InputKey.Escape)
/**
 * Windows and Linux use Alt+arrow with no alternative chords.
 */
private val NavigateBackInHistoryWindowsLinux = Hotkey(InputKey.Alt, InputKey.Left)
private val NavigateForwardInHistoryWindowsLinux = Hotkey(InputKey.Alt, InputKey.Right)
/**
 * On macOS Meta+[ is the default and Meta+Left is an accepted alternative.
 */
private val NavigateBackInHistoryMacOs = Hotkey(
  InputKey.Meta,
  InputKey.OpenBracket,
  listOf(
    Hotkey(InputKey.Meta, InputKey.Left)
  )
)
private val NavigateForwardInHistoryMacOs = Hotkey(
  InputKey.Meta,
  InputKey.CloseBracket,
  listOf(
    Hotkey(InputKey.Meta, InputKey.Right)
  )
)

/**
 * Os.isMac is read once at initialization, so the chosen chord is fixed for the process
 * lifetime.
 */
val NavigateBackInHistory = if (Os.isMac)
    NavigateBackInHistoryMacOs
  else NavigateBackInHistoryWindowsLinux

val NavigateForwardInHistory = if (Os.isMac)
    NavigateForwardInHistoryMacOs
  else NavigateForwardInHistoryWindowsLinux

// Bottom bar text controls
val Enter = Hotkey(InputKey.Enter)
/**
 * The Shift modifier keeps this distinct from the plain Enter chord.
 */
val LineBreak = Hotkey(InputKey.Shift, InputKey.Enter)
val Paste = Hotkey(InputKey.CtrlOrMeta, InputKey.V)

// Main window
val ChangeTabToTools = Hotkey(InputKey.CtrlOrMeta, InputKey.One)
val ChangeTabToProjects = Hotkey(InputKey.CtrlOrMeta, InputKey.Two)
val ChangeTabToServices = Hotkey(InputKey.CtrlOrMeta, InputKey.Three)
val UpdateAll = Hotkey(InputKey.CtrlOrMeta, InputKey.U)
val UpdateToolbox = Hotkey(InputKey.CtrlOrMeta, InputKey.T)

// Tool controls
val UpdateSelectedTool = Hotkey(InputKey.Space)

// Project controls
val ProjectAddToFavorites = Hotkey(InputKey.Alt, InputKey.Plus, listOf(Hotkey(InputKey.Alt, InputKey.Equals)))
/**
 * Alt+Backspace on macOS, Alt+Delete on other systems.
 */
val ProjectHide = Hotkey(InputKey.Alt, if (Os.isMac) InputKey.Backspace else InputKey.Delete)
/**
 * Plain Ctrl on every OS, unlike the CtrlOrMeta shortcuts here.
 */
val HideAvailableTools = Hotkey(InputKey.Ctrl, InputKey.H)

val NavigateToSettings: Hotkey = Hotkey(InputKey.CtrlOrMeta, InputKey.Comma)
val NavigateToKitchenSink = Hotkey(InputKey.CtrlOrMeta, InputKey.K)
val NavigateToGateway = Hotkey(InputKey.CtrlOrMeta, InputKey.G)
val CheckForUpdates = Hotkey(InputKey.CtrlOrMeta, InputKey.R)
val Search = Hotkey(InputKey.CtrlOrMeta, InputKey.F)
val QuitApp = Hotkey(InputKey.CtrlOrMeta, InputKey.Q)
