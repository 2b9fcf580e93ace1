/*
 * Closed set of predefined actions, with OpenSettings as its only member.
 */
package com.jetbrains.toolbox.api.ui

sealed interface BuiltinActions {
    object OpenSettings : BuiltinActions
}
