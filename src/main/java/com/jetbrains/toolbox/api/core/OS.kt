/*
 * Enumerates three operating system values, one constant each for Linux, MacOS and Windows.
 */
package com.jetbrains.toolbox.api.core

enum class OS {
  Linux,

  MacOS,

  Windows,
}
