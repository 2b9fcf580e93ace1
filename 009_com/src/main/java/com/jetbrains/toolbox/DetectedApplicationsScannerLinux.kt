package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.div
import org.tinylog.kotlin.Logger
import java.io.File

class DetectedApplicationsScannerLinux(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

    companion object {

        @JvmStatic
        fun getAllDesktopEntriesLocations(): List<File> {
            // ~/.gnome/apps is searched only when it exists.
            val gnomeAppsLocation = StandardPaths.home / ".gnome/apps"
            return if (gnomeAppsLocation.exists()) {
                StandardPaths.getApplicationDirs().plus(gnomeAppsLocation)
            } else {
                StandardPaths.getApplicationDirs()
            }
        }

        @JvmStatic
        fun walkDesktopEntriesLocations(desktopEntriesLocations: List<File>, consume: (String, Map<String, String>) -> Unit) {
            for (searchDir in desktopEntriesLocations) {
                // `listFiles` returns null for a missing or unreadable directory, which is treated
                // as empty.
                for (e in searchDir.listFiles { _, name -> name.endsWith(".desktop") } ?: emptyArray<File>()) {
                    consume(e.absolutePath, parseDesktopFile(e))
                }
            }
        }
    }

    /**
     * Finds all possible installation directories by iterating over [.getAllDesktopEntriesLocations]
     *
     * @param customDesktopEntriesLocations will be used instead of [.getAllDesktopEntriesLocations] if not `null`
     *
     * @return installation directories of desktop entries whose StartupWMClass starts with "jetbrains-"
     */
    fun findInstallDirs(customDesktopEntriesLocations: List<File>? = null): Set<String> {
        val desktopEntriesLocations = customDesktopEntriesLocations ?: getAllDesktopEntriesLocations()

        Logger.debug("Checking directories for pre-installed apps $desktopEntriesLocations")

        // A set, so several desktop entries pointing at one install yield a single directory.
        val result = mutableSetOf<String>()

        walkDesktopEntriesLocations(desktopEntriesLocations) { file, desktopFilesParsed ->
            try {
                desktopFilesParsed["StartupWMClass"]?.let {
                    if (it.startsWith("jetbrains-")) {
                        // This returns from the lambda only, so just this entry is skipped.
                        val folderPath = detectInstallationPath(desktopFilesParsed) ?: return@walkDesktopEntriesLocations
                        // Copies of the installed products are placed in the following folders,
                        // so their instances are not be detected:
                        // ~/JetBrains/ch-0/183.4588.61
                        // ~/Applications/ch-0/183.4719.20
                        if (!folderPath.contains("ch-\\d+/[0-9.]+".toRegex())) {
                            // Only a leading quote is removed, since Exec values may be quoted.
                            result.add(folderPath.removePrefix("\""))
                        }
                    }
                }
            } catch (t: Throwable) {
                // A failing entry is logged, and the walk continues with the next one.
                Logger.info(t, "findInstallDirs ($file):")
            }
        }

        return result
    }

    /**
     * Takes the "Exec" path of a parsed desktop file, or the "Icon" path if "Exec" starts with
     * "env BAMF_DESKTOP_FILE_HINT=", and returns its parent directory (or the parent of that directory
     * if it is named "bin"). Returns null if "Exec" is missing or no path or parent can be determined.
     */
    private fun detectInstallationPath(desktopFilesParsed: Map<String, String>): String? {

        val exec = desktopFilesParsed["Exec"] ?: return null
        // When Exec starts with the BAMF env prefix, its first token is not the executable, so the
        // Icon path is used instead.
        val execPath = exec.takeIf { !it.startsWith("env BAMF_DESKTOP_FILE_HINT=") }
            ?: desktopFilesParsed["Icon"]
            ?: return null

        // Arguments after the path do not matter here. For example, "/opt/idea/bin/idea.sh %f" has
        // parent "/opt/idea/bin", which resolves to "/opt/idea".
        val iconParent = File(execPath).parentFile ?: return null

        return if (iconParent.name == "bin") {
            iconParent.parent
        } else {
            iconParent.path
        }
    }

    override fun scan() {
        Logger.debug("Scanning non-local Linux applications")

        findInstallDirs().forEach { dirPath ->
            if (!(File(dirPath) / ".feed").exists()) {
                scanApplicationByInstallDir(dirPath)
            }
        }
    }

}
