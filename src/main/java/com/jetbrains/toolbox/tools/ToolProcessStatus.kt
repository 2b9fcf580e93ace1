package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessState

/** The tool's status a process state stands for: a live, answering tool runs; an erroring one errs; a gone one is stopped. */
fun ToolProcessState.toToolStatus(): ToolStatus = when (this) {
  is ToolProcessState.ToolError -> ToolStatus.ERROR
  is ToolProcessState.RunningProcess -> ToolStatus.RUNNING
  is ToolProcessState.Failed -> ToolStatus.ERROR
  is ToolProcessState.Terminated, ToolProcessState.NoProcess -> ToolStatus.STOPPED
  else -> ToolStatus.UNKNOWN
}

/** The status of the projects a process state holds open. */
fun ToolProcessState.toProjectStatus(): ProjectStatus = when (this) {
  is ToolProcessState.ToolError -> ProjectStatus.ERROR
  is ToolProcessState.ToolActive -> ProjectStatus.READY
  is ToolProcessState.Exiting, is ToolProcessState.Terminated, ToolProcessState.NoProcess -> ProjectStatus.CLOSED
  else -> ProjectStatus.PREPARING
}
