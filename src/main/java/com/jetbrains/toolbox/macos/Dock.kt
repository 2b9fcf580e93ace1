/*
 * Shows or hides the Dock icon by switching the activation policy: Regular shows it and Accessory
 * hides it. macosDockIconVisible guards the environment and dispatches setActivationPolicy on
 * Dispatchers.Primordial. setActivationPolicy skips unchanged policies, applies and logs the new
 * one, and starts menu bar repair on a promotion to Regular while active. currentActivationPolicy
 * maps AppKit's raw value back to the enum.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.desktop.threading.Primordial
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.createSelector
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.getClass
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.invoke
import com.jetbrains.toolbox.platform.os.mac.interop.ID
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import org.tinylog.kotlin.Logger

fun macosDockIconVisible(visible: Boolean) {
  // In a headless run, or without the native library, the call only logs a warning and changes
  // nothing.
  if (isEnvironmentHeadless() || !MacosInteropLibrary.isAvailable) {
    Logger.warn("Skipping dock icon visibility change: no macOS window integration in this environment")
    return
  }
  Dispatchers.Primordial.dispatch(EmptyCoroutineContext) {
    setActivationPolicy(if (visible) NSApplicationActivationPolicy.Regular else NSApplicationActivationPolicy.Accessory)
  }
}

/**
 * Sets the application's NSApplicationActivationPolicy and logs the transition.
 * When moving to Regular while the app is active, schedules a menu bar
 * ownership repair.
 */
fun setActivationPolicy(policy: NSApplicationActivationPolicy) {
  val nsApp = invoke(getClass("NSApplication"), "sharedApplication")
  val previous = currentActivationPolicy(nsApp)
  // An unchanged policy returns early, so repeated calls neither log nor schedule repair. A null
  // previous policy never equals the request, so the call proceeds.
  if (previous == policy) return
  nsApp.let {
    val sel = createSelector("setActivationPolicy:")
    invoke(it, sel, policy.value)
  }
  // The active state is read after the change, and repair runs only for a promotion to Regular
  // while active.
  val active = invoke(nsApp, createSelector("isActive")).toBoolean()
  Logger.info { "macOS activation policy: $previous -> $policy (app active=$active)" }
  if (policy == NSApplicationActivationPolicy.Regular && active) {
    scheduleMenuBarOwnershipRepair()
  }
}

fun currentActivationPolicy(nsApp: ID = invoke(getClass("NSApplication"), "sharedApplication")): NSApplicationActivationPolicy? {
  // The Long is narrowed to Int and matched by value: raw 1 gives Accessory, and a value outside
  // 0..2 gives null.
  val raw = invoke(nsApp, createSelector("activationPolicy")).longValue().toInt()
  return NSApplicationActivationPolicy.entries.firstOrNull { it.value == raw }
}
