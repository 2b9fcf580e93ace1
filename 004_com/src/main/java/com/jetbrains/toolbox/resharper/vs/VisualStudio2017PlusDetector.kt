/*
 * Expands each Visual Studio 2017+ installation reported by the enumerator into one system-wide
 * entry plus one entry per matching hive directory under the local app data VisualStudio folder.
 * An installation whose install path or devenv.exe is missing yields no entries. Hive folders are
 * matched by name against the installation's major version and instance id. Every entry for one
 * installation points at the same devenv.exe. Entries from all installations are merged into one
 * set, so data-equal entries collapse.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class VisualStudio2017PlusDetector(
    private val visualStudio2017PlusEnumerator: VisualStudio2017PlusEnumerator,
    private val fileSystem: FileSystem
) : VisualStudioDetector {
    /**
     * Only direct children of this folder are checked as hive directories.
     */
    private val appLocalDataVsPath = StandardPaths.localAppData / "Microsoft" / "VisualStudio"

    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> =
        visualStudio2017PlusEnumerator.enumerateInstances()
            .flatMapTo(mutableSetOf()) { detectAllInstances(it) }

    private fun detectAllInstances(instance: VisualStudio2017PlusInstance): Sequence<VisualStudioInstance> {
        Logger.info("Working Visual Studio 2017+ install: $instance")
        if (!fileSystem.exists(instance.installPath)) {
            Logger.warn("Skipping VS install since install path ${instance.installPath} does not exists")
            return emptySequence()
        }

        // devenv.exe is resolved relative to the install path
        val devenvExe = instance.installPath / "Common7/IDE/devenv.exe"
        if (!fileSystem.exists(devenvExe)) {
            Logger.warn("Skipping VS install since devenv path $devenvExe does not exists (but instance path ${instance.installPath} exists)")
            return emptySequence()
        }

        val systemInstance =
            sequenceOf(VisualStudioInstance(instance.instanceId, instance.displayName, instance.buildNumber, "", devenvExe))

        // We now have a Visual Studio installation, let's see if any of it is being personalised to $USER.
        // Per-user hive folders are matched by the major VS version and the instance id.
        val majorVersionString = instance.buildNumber.majorVersion()
        // A non-numeric major version takes the null branch below, which returns only the system
        // entry.
        val majorVersion: Int? = majorVersionString.toIntOrNull()

        return when (majorVersion) {
            null -> {
                Logger.warn("Unable to parse major version from VS instance $instance. '$majorVersionString' should be an integer.")
                systemInstance
            }
            else -> {
                // For major version 17 and instance id "abc123", the folder "17.0_abc123Exp"
                // matches with hive "Exp". Escaping makes any regex characters in the id match
                // literally.
                val directoryNameRegex =
                    """$majorVersion\.\d+_${Regex.escape(instance.instanceId)}(?<hive>.+)""".toRegex()

                // A folder that cannot be listed gives null, which is treated as having no hives.
                // Plain files are dropped before name matching.
                val userInstances = fileSystem.listOrNull(appLocalDataVsPath).orEmpty().asSequence()
                    .filter { fileSystem.metadata(it).isDirectory }
                    .map { it.name }
                    .mapNotNull { directoryNameRegex.matchEntire(it) }
                    .onEach { Logger.info("Found VS hive at ${it.value}") }
                    .map {
                        val hive = it.groups["hive"]?.value ?: ""
                        VisualStudioInstance(instance.instanceId, instance.displayName, instance.buildNumber, hive, devenvExe)
                    }

                // The system entry comes first, followed by the hive entries in listing order.
                systemInstance.plus(userInstances)
            }
        }
    }
}
