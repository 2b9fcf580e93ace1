package com.jetbrains.toolbox.viewmodel.gateway

/**
 * Private to this file, so no other file can use it.
 */
private enum class NotEnoughSpaceResolution {
  Proceed,
  Cancel,
  CleanToolbox
}
