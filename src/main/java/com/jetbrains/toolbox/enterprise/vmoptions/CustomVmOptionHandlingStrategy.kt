package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

/**
 * Specifies how cloud-configured VM options must be handled
 * when they conflict with the existing configuration.
 */
interface CustomVmOptionHandlingStrategy {
    /**
     * Returns the list of cloud-configured settings to apply.
     *
     * @param settings list of [EnterpriseSetting]s which are cloud-configured by the admin
     * @param vmOptions list of current VM options in the VM options configuration file of the IDE instance
     * @param enterpriseVmOptions previously applied cloud-configured VM options
     * @return list of settings that should be applied
     */
    fun process(
        settings: List<EnterpriseSetting>,
        vmOptions: List<VmOption>,
        enterpriseVmOptions: List<VmOption>
    ): List<EnterpriseSetting>

    /**
     * Empty companion object so that extension members can be declared on
     * CustomVmOptionHandlingStrategy.Companion.
     */
    companion object
}
