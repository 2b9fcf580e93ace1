/*
 * Lists form field kinds, each paired with a human-readable label.
 */
package com.jetbrains.toolbox.ui.components.form

enum class FormFields(
  val readableName: String,
) {
  Account("Account"),
  None("None"),
  Proxy("Proxy"),
  ShellScripts("Shell scripts"),
}
