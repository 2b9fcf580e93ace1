package com.jetbrains.toolbox.desktop.tray

import com.sun.jna.Callback

/**
 * Callbacks passed to native code must be kept strongly referenced here so they are not garbage collected
 */
internal object NativeCallbackHolder {

  private val nativeCallbacks = mutableListOf<Callback>()

  fun <T : Callback> hold(callback: T): T {
    nativeCallbacks.add(callback)
    return callback
  }

  /**
   * Removes one matching entry; a callback held twice stays referenced until dropped twice.
   */
  fun drop(callback: Callback): Boolean =
    nativeCallbacks.remove(callback)
}
