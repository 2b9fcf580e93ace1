/*
 * Holds the bundle id used to find Apple's Terminal as the automatic-launch fallback.
 */
package com.jetbrains.toolbox.interop.terminal

internal const val APPLE_TERMINAL_BUNDLE_ID = "com.apple.Terminal"
