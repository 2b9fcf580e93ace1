/*
 * Reads the Windows Uninstall registry entries to find installed apps and their installation
 * directories. The results serve two uses: a list of paths for tool scanning, and a lookup of one
 * app by its directory. scan walks HKCU and then HKLM, each with the WOW6432 view on and then off.
 * For every listed subkey it reads named values through readUninstallValue. No results are cached,
 * so each use of pathsToScan or findApp runs a full registry scan.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.registrationWindows.model.InstalledWindowsApp
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class WindowsInstalledAppScannerImpl(private val win32Registry: Win32Registry) :
    WindowsInstalledAppScanner,
    LocalToolPathProvider {

    /**
     * Every read of this property rescans the registry, and each path is passed with a second
     * argument of 0.
     */
    override val pathsToScan: List<PathToScan>
        get() = scan().map { PathToScan(it.installationDirectory, 0) }

    /**
     * Scans the Windows Uninstall registry entries of both hives, with and without
     * the WOW6432 view, and collects every entry that has an installation directory.
     */
    fun scan(): Set<InstalledWindowsApp> = buildSet {
        try {
            for (hive in listOf(Win32Registry.Hive.HKCU, Win32Registry.Hive.HKLM)) {
                for (wow6432Node in listOf(true, false)) {
                    for (appName in win32Registry.listKeys(
                        hive,
                        UNINSTALL_KEY,
                        wow6432Node,
                    )
                    ) {
                        // The per-entry try block means one unreadable subkey is logged at debug
                        // level and skipped, and the loop moves on to the next subkey.
                        try {

                            // A missing InstallLocation value skips the entry entirely; only an
                            // empty value falls back to DisplayIcon.
                            val installLocation = readUninstallValue(hive, appName, wow6432Node, "InstallLocation")
                                ?: continue

                            // Without an "InstallLocation", the directory two levels above "DisplayIcon" is used.
                            val toolInstallationDir = when {
                                // Surrounding quotes are stripped from InstallLocation. In the
                                // fallback, a DisplayIcon of C:\Apps\Tool\bin\tool.exe yields
                                // C:\Apps\Tool, and a path too short for two parents skips the
                                // entry.
                                installLocation.isNotEmpty() -> installLocation.trim('"').toPath()
                                else -> readUninstallValue(hive, appName, wow6432Node, "DisplayIcon")
                                    ?.toPath()
                                    ?.parent
                                    ?.parent
                            } ?: continue

                            // An absent ManagedByToolbox value leaves the hash null.
                            val hash = readUninstallValue(hive, appName, wow6432Node, "ManagedByToolbox")
                                ?.let { BuildNumber(it) }

                            val uninstallCommand =
                                readUninstallValue(hive, appName, wow6432Node, "UninstallString")

                            add(
                                InstalledWindowsApp(
                                    appName,
                                    hash,
                                    toolInstallationDir,
                                    uninstallCommand,
                                )
                            )
                        } catch (e: Throwable) {
                            Logger.debug(e, "Failed to process $appName from $hive registry (wow6432=$wow6432Node)")
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // A failure while listing keys ends the scan early, but entries added before the
            // failure are still returned.
            Logger.error(e, "Failed to list $UNINSTALL_KEY: ${e.message}")
        }
    }

    override fun findApp(installationDirectory: Path): InstalledWindowsApp? {
        val apps = scan().filter { it.installationDirectory == installationDirectory }

        // Prefers a match that has an uninstall string, falls back to any match, and returns null
        // when nothing matches.
        return apps.firstOrNull { it.uninstallString != null } ?: apps.firstOrNull()
    }

    /**
     * For example, tool "App" reads from SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\App
     * in the given hive and view.
     */
    private fun readUninstallValue(
        hive: Win32Registry.Hive,
        tool: String,
        wow6432Node: Boolean,
        valueName: String,
    ): String? = win32Registry.readValue(hive, "$UNINSTALL_KEY\\$tool", valueName, wow6432Node)

    companion object {
        private const val UNINSTALL_KEY =
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
    }
}
