/*
 * Builds welcome-screen view-models for a tool channel, each paired with a helper chosen for that
 * channel's tool. getModel asks getHelper, which looks up the channel in the tool manager's
 * current model, and falls back to the null helper when none applies.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModelImpl
import kotlinx.coroutines.CoroutineScope

class WelcomeScreenManagerImpl(
    private val toolManager: ToolManager,
    private val projectManager: ProjectManager,
    private val helpers: List<ToolWelcomeScreenHelper>,
    private val coroutineScope: CoroutineScope,
    // Lazy: the main window manager is built on the UI, which itself takes this manager.
    private val mainWindowManager: Lazy<MainWindowManager>,
) : WelcomeScreenManager {

    override fun getModel(channelId: ChannelId): WelcomeScreenModelImpl {
        val helper = getHelper(channelId) ?: ToolWelcomeScreenHelper.nullHelper
        // Reading mainWindowManager.value here resolves the lazy window manager at the first model
        // request, not at construction.
        return WelcomeScreenModelImpl(
            channelId,
            toolManager,
            projectManager,
            helper,
            coroutineScope,
            mainWindowManager.value
        )
    }

    fun getHelper(channelId: ChannelId): ToolWelcomeScreenHelper? {
        // Null when the channel is missing from the model or its entry is not a tool instance.
        val tool = toolManager.model.value[channelId]?.toToolInstanceOrNull()?.tool
            ?: return null

        // The first applicable helper in list order wins. Null if none applies.
        return helpers.find { it.isApplicable(tool) }
    }
}
