package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataResource
import com.jetbrains.toolbox.platform.mime.toRawData
import com.jetbrains.toolbox.platform.plugins.ExtensionJson
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.Color
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

/**
 * A plugin's [RemoteProvider] as the application's provider. The environments and the loading
 * state come from the factory's collector; the colours from the plugin's extension.json, the
 * icon from it or the plugin.
 */
class JavaPluginApiEnvironmentProviderWrapper(
    override val id: DevEnvironmentProviderId,
    override val coroutineScope: CoroutineScope,
    private val pluginInstance: RemoteProvider,
    extensionJson: ExtensionJson,
    override val environments: StateFlow<List<DevEnvironment>?>,
    override val isLoading: StateFlow<Boolean>,
    hintService: EnvironmentHintServiceImpl,
    private val visibilityManager: ProviderVisibilityManagerImpl,
) : DevEnvironmentProvider {
    override val name: String
        get() = pluginInstance.name

    override val canCreateNewEnvironments: Boolean
        get() = pluginInstance.canCreateNewEnvironments

    override val isSingleEnvironment: Boolean
        get() = pluginInstance.isSingleEnvironment

    // A data URI in extension.json (PNG when it says so, otherwise SVG), else the plugin's own icon.
    override val icon: ImageResource? = extensionJson.icon?.toRawData()?.let { (mediaType, bytes) ->
        ImageDataResource(ImageData(bytes, if (mediaType == "image/png") ImageType.PNG else ImageType.SVG))
    } ?: pluginInstance.iconResource

    override val backgroundColors: BackgroundColors = extensionJson.meta.backgroundColors

    override val islandColors: ThemeColor = with(extensionJson.meta) {
        ThemeColor(
            Color(islandLightColor.hex, islandLightColor.opacity),
            Color(islandDarkColor.hex, islandDarkColor.opacity),
        )
    }

    override val environmentHints: StateFlow<List<EnvironmentHint>> = hintService.hintsState

    override fun newEnvironmentPage(): UiPage = pluginInstance.newEnvironmentUiPage

    override fun overridePage(): UiPage? = pluginInstance.overrideUiPage

    override val extraActions: StateFlow<List<ActionDescription>>
        get() = pluginInstance.additionalPluginActions

    /**
     * The plugin API has no way to hand a link to a plugin; the link handler has already opened
     * the provider's page.
     */
    override fun handleUri(uri: URI) {
        Logger.info { "Plugin ${id.value} takes no links; $uri opens its page only" }
    }

    override fun setVisible(visible: Boolean) {
        visibilityManager.setPageVisible(visible)
    }

    override val diagnosticInfoCollector: DiagnosticInfoCollector?
        get() = pluginInstance.diagnosticInfoCollector

    /**
     * Stops the plugin's coroutines (its environments' too) before the plugin closes.
     */
    override fun close() {
        coroutineScope.cancel()
        pluginInstance.close()
    }
}
