/*
 * Result of a write-access check, which tells permission denial apart from policy denial and
 * unknown outcomes.
 */
package com.jetbrains.toolbox.common.io

enum class WriteAccess {
  Allowed,
  DeniedByPermissions,
  DeniedByPolicy,
  Unknown
}
