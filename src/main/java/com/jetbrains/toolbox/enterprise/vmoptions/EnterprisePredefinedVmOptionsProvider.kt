package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Builds the system VM options that every cloud-managed IDE instance must carry, alongside the
 * admin-configured ones.
 */
class EnterprisePredefinedVmOptionsProvider {

    @Suppress("DuplicatedCode")
    fun getPredefinedSystemVmOptions(
        toolInstance: ToolInstance,
        configPath: Path
    ): List<VmOption.System> {
        val appType = VmOption.createSystemOption(
            JETBRAINS_TBE_APPTYPE,
            toolInstance.tool.toolId.value
        )

        val trust = VmOption.createSystemOption(
            JETBRAINS_TBE_TRUST,
            configPath.toString()
        )

        val noPlatformUpdate = VmOption.createSystemOption(
            IDE_NO_PLATFORM_UPDATE,
            "Toolbox Enterprise"
        )

        // The exhaustive when over OS.Type fails to compile if a new platform is added without an
        // auth path. A blank APPIMAGE falls back to the executable.
        val auth = when (OS.type) {
            OS.Type.Mac -> com.jetbrains.toolbox.OS.applicationExecutable.toString()
            OS.Type.Windows -> com.jetbrains.toolbox.OS.applicationExecutable.toString()

            // When running from an AppImage, use the AppImage location instead of the executable.
            OS.Type.Linux -> System.getenv("APPIMAGE")?.nullIfBlank
                ?: com.jetbrains.toolbox.OS.applicationExecutable.toString()
        }

        val authOption = VmOption.createSystemOption(JETBRAINS_TBE_AUTH, auth)
        // Each option is compared by full equality against the file, so a changed tool id, config
        // path or executable location makes the set out of sync.
        return listOf(appType, trust, noPlatformUpdate, authOption)
    }

    /**
     * Must list the same names that getPredefinedSystemVmOptions creates; only the order differs.
     */
    fun getPredefinedSystemVmOptionsNames(): List<String> {
        return listOf(
            JETBRAINS_TBE_TRUST,
            JETBRAINS_TBE_AUTH,
            JETBRAINS_TBE_APPTYPE,
            IDE_NO_PLATFORM_UPDATE
        )
    }

    private companion object {

        // - identifies the tool the IDE instance belongs to
        private const val JETBRAINS_TBE_APPTYPE = "jetbrains.tbe.appType"

        // Toolbox Enterprise related VM options:
        // - points to Toolbox Enterprise configuration file
        private const val JETBRAINS_TBE_TRUST = "jetbrains.tbe.trust"

        // - points to the Toolbox executable (or its AppImage on Linux)
        private const val JETBRAINS_TBE_AUTH = "jetbrains.tbe.auth"

        // - disables platform updates in the IDE
        private const val IDE_NO_PLATFORM_UPDATE = "ide.no.platform.update"
    }
}
