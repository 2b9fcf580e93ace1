package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.project.ProjectId
import kotlinx.coroutines.flow.StateFlow

/** The welcome screen of one installed tool's channel: its state and the actions it offers. */
interface WelcomeScreenModel {
    val state: StateFlow<WelcomeScreenViewState>
    fun createProject()
    fun openProject()
    fun cloneFromVcs()
    fun plugins()
    fun settings()
    fun launchProject(id: ProjectId)
    fun update()
    fun skipUpdate()
    fun downgrade()
    fun uninstall()
    fun customizeIde()
    fun learn()
    fun whatsNew()
    fun otherVersions()
}
