package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import java.io.Closeable
import java.net.URI

/**
 * An implementation that provides remote dev environments.
 */
interface DevEnvironmentProvider : Closeable {
    val id: ProviderId
    /** A displayed name of how the provider is exposed to the user */
    val name: String
    /** whether the backing service allows to create new environments */
    val canCreateNewEnvironments: Boolean
    /** whether the provider exposes only a single environment */
    val isSingleEnvironment: Boolean
    val coroutineScope: CoroutineScope
    /**
     * Defaults to null, so providers may leave out an icon.
     */
    val icon: ImageData?
        get() = null
    val backgroundColors: BackgroundColors
    val islandLightColor: Color
    val islandDarkColor: Color
    val environments: StateFlow<List<DevEnvironment>>
    val noEnvironmentsIcon: ImageData?
        get() = null
    val noEnvironmentsDescription: String?
        get() = null

    /**
     * Throws IllegalStateException by default, so providers that offer environment creation must
     * override it.
     */
    fun newEnvironmentPage(): UiPage {
        error("No UI for new environment available")
    }

    /**
     * Defaults to null, so providers need not override it.
     */
    fun overridePage(): UiPage? = null
    val extraActions: List<ActionDescription>
        get() = emptyList()

    /**
     * Defaults to null, so providers without an account field need not override it.
     */
    fun accountDropDown():AccountDropdownField? = null

    fun handleUri(uri: URI)
    fun setVisible(visible: Boolean)
    val diagnosticInfoCollector: DiagnosticInfoCollector?
}
