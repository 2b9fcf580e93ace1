/*
 * Turns Visual Studio 2017+ installs reported by the enumerator into launchable instances. For
 * each install, detectAllInstances requires the install path and its Common7/IDE/devenv.exe to
 * exist. It then emits a system instance with an empty hive. Next it scans the directories under
 * local app data's Microsoft/VisualStudio folder for names built from the major version and
 * instance id, adding one instance per user hive. All installs feed a single set.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence
import kotlin.sequences.sequenceOf
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class VisualStudio2017PlusDetector(
    private val visualStudio2017PlusEnumerator: VisualStudio2017PlusEnumerator,
    private val fileSystem: FileSystem
) : VisualStudioDetector {

    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
        // Equal instances produced by different installs collapse into one entry.
        val results = mutableSetOf<VisualStudioInstance>()

        val instances = visualStudio2017PlusEnumerator.enumerateInstances()
        instances.forEach { instance ->
            results.addAll(detectAllInstances(instance))
        }

        return results
    }

    /**
     * Computed once at construction; the hive scan for every install lists this same folder.
     */
    private val appLocalDataVsPath = StandardPaths.localAppData.resolve("Microsoft").resolve("VisualStudio")

    private fun detectAllInstances(instance: VisualStudio2017PlusInstance): Sequence<VisualStudioInstance> {
        Logger.info("Working Visual Studio 2017+ install: $instance")

        // A missing install path or a missing devenv.exe yields no instances, and each case is
        // logged as a warning.
        if (!fileSystem.exists(instance.installPath)) {
            Logger.warn("Skipping VS install since install path ${instance.installPath} does not exists")
            return emptySequence()
        }

        val exePath = instance.installPath.resolve("Common7/IDE/devenv.exe")
        if (!fileSystem.exists(exePath)) {
            Logger.warn("Skipping VS install since devenv path $exePath does not exists (but instance path ${instance.installPath} exists)")
            return emptySequence()
        }

        val instances = sequenceOf(
            // We always return an instance for the system install
            VisualStudioInstance(
                instance.instanceId,
                instance.displayName,
                instance.buildNumber,
                "",
                exePath
            )
        )

        // User hive directories are named $major.$minor_$instanceId followed by the hive name
        val majorVersionString = instance.buildNumber.majorVersion()
        // A non-numeric major version skips the hive scan, leaving only the system instance.
        val majorVersion = majorVersionString.toIntOrNull()
        if (majorVersion != null) {
            // For major 15 and instance id "1a2b", the directory "15.0_1a2bExp" matches with hive
            // "Exp"; escaping keeps the id literal, and .+ rejects a bare "15.0_1a2b".
            val userHivePattern = "$majorVersion\\.\\d+_${Regex.escape(instance.instanceId)}(?<hive>.+)"
            val userHiveRegex = Regex(userHivePattern)
            // A folder that can't be listed gives null and so an empty sequence; each entry's
            // metadata is read lazily, only when addAll consumes the result.
            return instances + fileSystem.listOrNull(appLocalDataVsPath)?.asSequence()
                .orEmpty()
                .filter { fileSystem.metadata(it).isDirectory }
                .map { it.name }
                .mapNotNull(userHiveRegex::matchEntire)
                .onEach { Logger.info("Found VS hive at ${it.value}") }
                .map { match ->
                    val hive = match.groups["hive"]?.value ?: ""
                    // Hive instances differ from the system instance only in the hive.
                    VisualStudioInstance(
                        instance.instanceId,
                        instance.displayName,
                        instance.buildNumber,
                        hive,
                        exePath
                    )
                }
        } else {
            Logger.warn("Unable to parse major version from VS instance $instance. '$majorVersionString' should be an integer.")
            return instances
        }
    }
}
