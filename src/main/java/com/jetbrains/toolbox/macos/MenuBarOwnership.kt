/*
 * Reclaims the macOS menu bar after a promotion to the Regular activation policy.
 * scheduleMenuBarOwnershipRepair launches a coroutine on Dispatchers.Primordial that polls the
 * policy, active state and ownership. While another app owns the menu bar, it calls
 * bounceViaCurrentMenuBarOwner, which activates that owner and then reactivates this app.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.desktop.threading.Primordial
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.createSelector
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.getClass
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.invoke
import com.jetbrains.toolbox.platform.os.mac.interop.ID
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * With 200 ms between attempts, five attempts span about one second.
 */
private const val REPAIR_ATTEMPTS = 5
private val REPAIR_INTERVAL = 200.milliseconds

/**
 * Ensures this process owns the system menu bar after a promotion to the
 * regular activation policy. Checks every [REPAIR_INTERVAL], up to
 * [REPAIR_ATTEMPTS] times, and while the menu bar belongs to another app,
 * bounces activation through its current owner.
 */
fun scheduleMenuBarOwnershipRepair() {
  Logger.info("Scheduling menu bar activation repair")
  GlobalScope.launch(Dispatchers.Primordial) {
    // The delay comes before each check, so the first check runs about 200 ms after scheduling.
    repeat(REPAIR_ATTEMPTS) { attempt ->
      delay(REPAIR_INTERVAL)

      // Any of these three checks ends the coroutine quietly: the policy has left Regular, the app
      // is inactive, or the menu bar is already ours.
      if (currentActivationPolicy() != NSApplicationActivationPolicy.Regular) return@launch
      if (!macosAppIsActive()) return@launch
      if (macosMenuBarOwnedByUs()) return@launch

      Logger.info("Menu bar is not ours after promotion (attempt ${attempt + 1}); bouncing via its current owner")
      bounceViaCurrentMenuBarOwner()
    }

    // This is reached only after all five bounces, and the fifth bounce is never checked.
    Logger.warn("Gave up claiming the menu bar after $REPAIR_ATTEMPTS attempts")
  }
}

private fun bounceViaCurrentMenuBarOwner() {
  val workspace = invoke(getClass("NSWorkspace"), "sharedWorkspace")
  val owner = invoke(workspace, createSelector("menuBarOwningApplication"))
  if (owner == ID.NIL) return
  owner.let {
    val sel = createSelector("activateWithOptions:")
    // Option 0 activates the current owner with no option flags.
    invoke(it, sel, 0)
  }

  // Reactivation is dispatched as a separate task, so it runs after the owner's activation call
  // has returned.
  Dispatchers.Primordial.dispatch(EmptyCoroutineContext) {
    activateCurrentApplication()
  }
}

fun macosAppIsActive(): Boolean {
  val nsApp = invoke(getClass("NSApplication"), "sharedApplication")
  return invoke(nsApp, createSelector("isActive")).toBoolean()
}
