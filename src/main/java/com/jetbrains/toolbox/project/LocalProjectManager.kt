package com.jetbrains.toolbox.project

/**
 * The project manager of the local projects, registered under the "local" qualifier: it serves the state and launches of
 * the project manager it is given.
 */
class LocalProjectManager(projectManager: ProjectManager) : ProjectManager by projectManager
