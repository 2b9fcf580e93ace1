/*
 * Immutable snapshot of what a welcome screen shows for one tool: its name and version, an
 * optional icon, any pending update or downgrade, and its projects.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.model.ToolUpdate

/**
 * As a data class, its equals, hashCode and copy cover all eight properties, the private skip flag
 * included; null icon, update or downgrade means there is none.
 */
data class WelcomeScreenViewState(val toolName: String,
                                  val toolVersion: String,
                                  val icon: ImageData?,
                                  val toolUpdate: ToolUpdate?,
                                  val toolDowngrade: ToolUpdate.Full?,
                                  val canBeUpdated: Boolean,
                                  private val canUpdateBeSkipped: Boolean,
                                  val projects: List<FileSystemProject>)
