package com.jetbrains.toolbox.tools

/**
 * Settings that may give a tool a name of the user's choosing.
 */
interface HasCustomName {
  val customName: String?
}
