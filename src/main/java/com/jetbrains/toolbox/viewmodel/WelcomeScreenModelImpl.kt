/*
 * Builds the welcome-screen view state for one tool channel by combining the tool manager's
 * channel model with the project manager's state, and recomputes it whenever either flow changes.
 * User actions go one of four ways: open a tool dialog through the welcome-screen helper, ask the
 * tool manager to update, skip, downgrade or uninstall the channel, launch a recent project, or
 * show a main-window screen. Dialog, project-launch and window actions run in the supplied
 * coroutine scope, while the tool-manager calls run directly on the caller's thread.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.MainWindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class WelcomeScreenModelImpl(
    private val channelId: ChannelId,
    private val toolManager: ToolManager,
    private val projectManager: ProjectManager,
    private val helper: ToolWelcomeScreenHelper,
    private val coroutineScope: CoroutineScope,
    private val mainWindowManager: MainWindowManager,
) : WelcomeScreenModel {
    /**
     * The combine lambda throws via error() when the channel is missing or its tool is not an
     * InstalledTool, so this model fits only a channel that is already installed.
     */
    override val state: StateFlow<WelcomeScreenViewState> = combineStates(
        toolManager.model,
        projectManager.state,
    ) { toolModel, projectModel ->
        val channelState = toolModel[channelId]
            ?: error("Couldn't find meta for $channelId")
        val tool = channelState.tool as? InstalledTool ?: error("Tool in $channelId is not installed yet")
        val changeOptions = channelState.changeOptions
        val isIdle = channelState is ChannelState.Idle
        // Update and skip are judged apart: an UpdatePending channel gives canBeUpdated false but
        // canUpdateBeSkipped true, while an Idle channel can be skipped whether or not its change
        // options are ready.
        val canBeUpdated = channelState is ChannelState.Idle && channelState.changeOptions.isReadyToApply
        val canUpdateBeSkipped = isIdle || channelState is ChannelState.UpdatePending
        val update = changeOptions.update
        val downgrade = changeOptions.downgrade
        // Keeps only InstalledToolOpenProject methods bound to this channel; every other kind of
        // launch method is dropped.
        val launchMethods = projectModel.launchMethods.filter { method ->
            when (method) {
                is InstalledToolOpenProject -> {
                    method.channelId == channelId
                }
                else -> {
                    false
                }
            }
        }
        // Only projects that can be opened with this tool's launch method are shown
        val projectIds = launchMethods.firstOrNull()?.let { method ->
            projectModel.launchMethodsForProjects.mapNotNull { (projectId, methods) ->
                if (methods.containsKey(method.id))
                    projectId
                else
                    null
            }
        }.orEmpty()
        // Project ids come from the first matching launch method only, and an empty method list
        // yields no ids, so no projects are listed; the survivors are file-system projects sorted
        // newest lastModified first.
        val projects = projectModel.projects.filterIsInstance<FileSystemProject>().filter { project ->
            projectIds.contains(project.id)
        }.sortedByDescending { it.lastModified }
        WelcomeScreenViewState(
            toolName = tool.toolName,
            toolVersion = tool.versionName,
            icon = tool.icon,
            toolUpdate = update,
            toolDowngrade = downgrade,
            canBeUpdated = canBeUpdated,
            canUpdateBeSkipped = canUpdateBeSkipped,
            projects = projects,
        )
    }

    /**
     * Failures from the helper are caught and logged here, so a dialog that cannot open never
     * reaches the caller.
     */
    private fun showDialog(dialog: ToolWelcomeScreenHelper.WelcomeScreenDialog) {
        coroutineScope.launch {
            runCatching {
                helper.showWelcomeScreenDialog(channelId.value, dialog)
            }.onFailure {
                Logger.error(it, "Unable to launch tool (channelId=$channelId) for welcome screen dialog $dialog")
            }
        }
    }

    override fun createProject() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.NewProject)
    }

    override fun openProject() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.OpenProject)
    }

    override fun cloneFromVcs() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.VcsCheckout)
    }

    override fun plugins() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.Plugins)
    }

    override fun settings() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.Settings)
    }

    override fun launchProject(id: ProjectId) {
        coroutineScope.launch {
            val projectsModel = projectManager.state.value

            // The project may have gone since the list was shown, in which case nothing is
            // launched.
            val project = projectsModel[id] ?: return@launch

            // Takes the top entry of the project's sorted launch methods, which is not filtered to
            // this tool's channel.
            val method = projectsModel.sortedLaunchMethods(project.id).first()

            projectManager.launch(project, method)
        }
    }

    override fun update() = toolManager.update(channelId)

    override fun skipUpdate() {
        // Reads the latest view state; with no pending update there is nothing to skip, otherwise
        // the update's build id is recorded as skipped.
        val update = state.value.toolUpdate ?: return
        toolManager.skipUpdate(channelId, update.build.build.id)
    }

    override fun downgrade() = toolManager.downgrade(channelId)

    override fun uninstall() = toolManager.uninstall(channelId)

    // The IDE's welcome-screen customization lives in its settings: the helpers' dialog list has no other entry for it.
    override fun customizeIde() {
        showDialog(ToolWelcomeScreenHelper.WelcomeScreenDialog.Settings)
    }

    override fun learn() {
        coroutineScope.launch { mainWindowManager.showMainWindow(Screen.RhizomeBacked("learn")) }
    }

    override fun whatsNew() {
        // Reads the tool model directly and returns quietly when the channel is absent or not
        // installed, rather than throwing as the state lambda does.
        val tool = toolManager.model.value[channelId]?.tool as? InstalledTool ?: return
        coroutineScope.launch {
            mainWindowManager.showMainWindow(Screen.WhatsNewInInstalledTool(tool.toolName, tool.versionName, tool.buildNumber, channelId, false, null))
        }
    }

    override fun otherVersions() {
        val tool = toolManager.model.value[channelId]?.tool as? InstalledTool ?: return
        // Opens the versions screen for this tool's id and name, with null as the first argument.
        coroutineScope.launch { mainWindowManager.showMainWindow(Screen.NewToolVersions(null, tool.toolId, tool.toolName)) }
    }
}
