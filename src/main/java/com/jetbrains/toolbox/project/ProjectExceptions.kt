package com.jetbrains.toolbox.project

import okio.Path

/**
 * The project's launch method needs a tool that is not installed; [toolName] names it for the
 * install prompt.
 */
class ToolNotInstalledException(val toolName: String) : IllegalStateException("$toolName is not installed")

/**
 * The project's directory is gone (deleted or moved).
 */
class ProjectPathDoesNotExistException(val projectId: ProjectId, val path: Path) :
  IllegalStateException("Project ${projectId.value} does not exist at $path")
