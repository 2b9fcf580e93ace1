/*
 * Builds one EducationalToolReconfigurator per open-course request; each one shares the factory's
 * plugin installer, process launcher and uninstaller, and only the request differs.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher

/**
 * Makes the reconfigurator that prepares an installed tool for one open-course request.
 */
class EducationalToolReconfiguratorFactory(
    private val jetBrainsAcademyPluginInstaller: JetBrainsAcademyPluginInstaller,
    private val processLauncher: ProcessLauncher,
    private val toolUninstaller: ToolUninstaller,
) {
    /**
     * Each call makes a new reconfigurator, and the arguments are positional, so their order must
     * follow its constructor.
     */
    fun createToolReconfigurator(openCourseRequest: OpenCourseRequest): EducationalToolReconfigurator =
        EducationalToolReconfigurator(jetBrainsAcademyPluginInstaller, processLauncher, toolUninstaller, openCourseRequest)
}
