package com.jetbrains.toolbox.tools

/**
 * The state of a project in a running tool, as the tool reports it.
 */
enum class ProjectStatus {
  UNKNOWN,
  CLOSED,
  PREPARING,
  WORKING,
  READY,
  ERROR,
}
