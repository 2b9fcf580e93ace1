/*
 * Holds the test tag string for the authentication dialog's password input.
 */
package com.jetbrains.toolbox.ui.components.gateway

object AuthDialogTestTags {
    val passwordInput: String
        get() = "authentication-dialog-password-input"
}
