/*
 * Three severity levels; NotificationsImpl uses them to pick the icon of a system notification.
 */
package com.jetbrains.toolbox

enum class Severity {
  Info,
  Warning,
  Error
}
