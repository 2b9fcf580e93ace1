/*
 * Brings this process to the foreground on macOS through Objective-C messaging. macosActivateApp
 * first sets the Regular activation policy on Dispatchers.Primordial. It then dispatches
 * activation as a separate task, so activation follows the policy change.
 * activateCurrentApplication activates NSRunningApplication.currentApplication with the given
 * options and logs the resulting policy and active state.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.desktop.threading.Primordial
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.createSelector
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.getClass
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.invoke
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import org.tinylog.kotlin.Logger

fun macosActivateApp() {
  Dispatchers.Primordial.dispatch(EmptyCoroutineContext) {
    setActivationPolicy(NSApplicationActivationPolicy.Regular)
    // This is dispatched again rather than called inline, so activation runs in a later task after
    // the policy change.
    Dispatchers.Primordial.dispatch(EmptyCoroutineContext) {
      activateCurrentApplication()
    }
  }
}

fun activateCurrentApplication(
  options: NSApplicationActivateOptions = NSApplicationActivateOptions.ActivateIgnoringOtherWindows,
) {
  val class_NSRunningApplication = getClass("NSRunningApplication")
  val context = class_NSRunningApplication.let {
    val sel = createSelector("currentApplication")
    invoke(it, sel)
  }
  context.let {
    val sel = createSelector("activateWithOptions:")
    invoke(it, sel, options.value)
  }
  // The policy and active state are read back only for the log line.
  val nsApp = invoke(getClass("NSApplication"), "sharedApplication")
  Logger.info { "Activated app. policy=${currentActivationPolicy(nsApp)}, active=${invoke(nsApp, createSelector("isActive")).toBoolean()}" }
}
