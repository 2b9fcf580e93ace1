package com.jetbrains.toolbox.tools.model

/**
 * The tools' name for a project id: the same class as the projects' own [com.jetbrains.toolbox.project.ProjectId].
 */
typealias ProjectId = com.jetbrains.toolbox.project.ProjectId
