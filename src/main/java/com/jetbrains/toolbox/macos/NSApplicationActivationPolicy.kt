package com.jetbrains.toolbox.macos

/**
 * Values mirror AppKit's raw constants, and currentActivationPolicy matches entries by value.
 */
enum class NSApplicationActivationPolicy(val value: Int) {
  Regular(0),
  Accessory(1),
  Prohibited(2)
}
