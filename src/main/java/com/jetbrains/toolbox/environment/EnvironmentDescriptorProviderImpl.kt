/*
 * Builds the effective environment descriptor by laying a DTO from the source over built-in
 * defaults. The provider joins a default state with the source's descriptor flow through
 * combineStates. The merge lambda lets each non-null DTO field replace the default value. A null
 * field, or a null DTO, leaves the default value in place.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EnvironmentDescriptorProviderImpl(source: EnvironmentDescriptorSource): EnvironmentDescriptorProvider {

    /**
     * Nothing here ever updates this; it only supplies the default side of the merge.
     */
    private val defaultDescriptor = MutableStateFlow(EnvironmentDescriptor())

    override val descriptor: StateFlow<EnvironmentDescriptor> = defaultDescriptor.combineStates(source.descriptor) { default, file ->
        default.overriddenBy(file)
    }
}

/** The descriptor with the values the DTO sets overlaid on this one. */
internal fun EnvironmentDescriptor.overriddenBy(descriptor: EnvironmentDescriptorDto?): EnvironmentDescriptor = when {
    descriptor == null -> this
    else -> {
        val actualAllowPortForwarding = descriptor.allowPortForwarding ?: this.allowPortForwarding
        val actualTools = this.tools.overriddenBy(descriptor.tools)
        EnvironmentDescriptor(actualTools, actualAllowPortForwarding)
    }
}

/**
 * The same override rule applies one level down. For example, a DTO that sets only allowUpdate =
 * false keeps every other tool setting from the default.
 */
private fun EnvironmentDescriptor.Tools.overriddenBy(tools: EnvironmentDescriptorDto.Tools?): EnvironmentDescriptor.Tools = when {
    tools == null -> this
    else -> {
        val actualAllowInstallation = tools.allowInstallation ?: this.allowInstallation
        val actualAllowUpdate = tools.allowUpdate ?: this.allowUpdate
        val actualAllowUninstall = tools.allowUninstallation ?: this.allowUninstallation
        // A non-null list, even an empty one, replaces the default list as a whole; the two lists
        // are not merged element by element.
        val actualAllowed = tools.allowed?.map { it.convert() } ?: this.allowed
        val actualDisallowed = tools.disallowed?.map { it.convert() } ?: this.disallowed
        val actualLocation = tools.location?.map { EnvironmentDescriptor.ToolLocation(it.path, it.levels) } ?: this.location
        EnvironmentDescriptor.Tools(actualAllowInstallation, actualAllowUpdate, actualAllowUninstall, actualLocation, actualAllowed, actualDisallowed, tools.allowLogCollection ?: this.allowLogCollection)
    }
}

private fun EnvironmentDescriptorDto.ToolFilter.convert(): EnvironmentDescriptor.ToolFilter = EnvironmentDescriptor.ToolFilter(type, builds)
