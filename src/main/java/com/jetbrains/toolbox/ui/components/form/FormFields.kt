/*
 * Named form sections usable as highlight targets, each pairing an enum constant with a
 * human-readable display name.
 */
package com.jetbrains.toolbox.ui.components.form

import org.jetbrains.crystal.decorations.HighlightTarget

enum class FormFields(val readableName: String) : HighlightTarget {
    Account("Account"),
    Help("Help"),
    None("None"),
    Proxy("Proxy"),
    ShellScripts("Shell scripts"),
    Troubleshooting("Troubleshooting"),
    TroubleshootLogin("Troubleshoot login"),
}
