/*
 * Models argument requests: a value flagged as secret or not, or a project path suffix.
 */
package com.jetbrains.toolbox.feature.mcp.config

sealed interface UserArgumentRequest {
  class ValueArgumentRequest(val value: String, val isSecret: Boolean): UserArgumentRequest
  class ProjectPathArgumentRequest(val suffix: String): UserArgumentRequest
}
