package com.jetbrains.toolbox.manager

/**
 * How serious an alert dialog is; it decides the dialog's icon and look.
 */
enum class AlertLevel {
  INFO,
  WARNING,
  ERROR,
}
