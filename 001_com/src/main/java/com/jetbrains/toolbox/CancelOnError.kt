package com.jetbrains.toolbox

import d.I8

/**
 * Calls [I8.b] on the given handle, ignoring any failure.
 */
private class CancelOnError(private val handle: I8) : (Throwable?) -> Unit {

  override fun invoke(error: Throwable?) {
    try {
      handle.b()
    }
    catch (e: Throwable) {
      //no op
    }
  }
}
