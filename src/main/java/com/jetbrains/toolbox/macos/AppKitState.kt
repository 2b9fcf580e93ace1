/*
 * Reads AppKit state into one MacosAppKitState: the activation policy, whether the app is active,
 * the key and main window titles, whether a main menu exists, and menu bar ownership. Each value
 * comes from its own Objective-C message, so the state can change between reads.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.MacosAppKitState
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.createSelector
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.getClass
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.invoke
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.toStringViaUTF8
import com.jetbrains.toolbox.platform.os.mac.interop.ID

/**
 * Captures NSApplication / NSWindow state via raw Objective-C messaging.
 *
 * Runs on the calling thread.
 */
fun macosAppKitState(): MacosAppKitState {
  val nsApp = invoke(getClass("NSApplication"), "sharedApplication")
  // This is null when the raw policy matches no enum entry, and the snapshot then stores a null
  // policy name.
  val activationPolicy = currentActivationPolicy(nsApp)
  val active = invoke(nsApp, createSelector("isActive")).toBoolean()

  // Either window may be NIL when no window holds that role, and windowTitle turns NIL into a null
  // title.
  val keyWindow = invoke(nsApp, createSelector("keyWindow"))
  val mainWindow = invoke(nsApp, createSelector("mainWindow"))
  val mainMenu = invoke(nsApp, createSelector("mainMenu"))

  return MacosAppKitState(
    activationPolicy = activationPolicy?.name,
    appActive = active,
    keyWindowTitle = windowTitle(keyWindow),
    mainWindowTitle = windowTitle(mainWindow),
    hasMainMenu = mainMenu != ID.NIL,
    menuBarOwnedByUs = macosMenuBarOwnedByUs(),
  )
}

/**
 * Whether this process currently owns the system menu bar. Queries the
 * menu-bar owner via `NSWorkspace.menuBarOwningApplication` and
 * compares the owner's pid with our own.
 */
fun macosMenuBarOwnedByUs(): Boolean {
  val workspace = invoke(getClass("NSWorkspace"), "sharedWorkspace")
  val owner = invoke(workspace, createSelector("menuBarOwningApplication"))
  // When no app owns the menu bar, the owner is NIL and this counts as not ours.
  if (owner == ID.NIL) return false

  // Both pids are read as longs. For example, owner 812 and ours 812 give true, while owner 640
  // gives false.
  val ownerPid = invoke(owner, createSelector("processIdentifier")).longValue()
  val processInfo = invoke(getClass("NSProcessInfo"), "processInfo")
  val ourPid = invoke(processInfo, createSelector("processIdentifier")).longValue()
  return ownerPid == ourPid
}

/**
 * A NIL window returns null without being messaged; otherwise its NSString title is converted
 * through UTF-8.
 */
private fun windowTitle(window: ID): String? {
  if (window == ID.NIL) return null
  val nsString = invoke(window, createSelector("title"))
  return toStringViaUTF8(nsString)
}
