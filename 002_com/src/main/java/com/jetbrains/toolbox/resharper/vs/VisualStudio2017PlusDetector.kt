/*
 * Checks each VS 2017+ install reported by the enumerator. An install is kept only if its path
 * exists and contains Common7/IDE/devenv.exe. Each kept install yields an instance with an empty
 * hive. It then yields one instance per directory under local app data Microsoft/VisualStudio
 * whose name carries the major version and instance id followed by a hive suffix. Results merge
 * into an insertion-ordered set.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class VisualStudio2017PlusDetector(private val visualStudio2017PlusEnumerator: VisualStudio2017PlusEnumerator, private val fileSystem: FileSystem) : VisualStudioDetector {
    /**
     * Resolved once, when the detector is constructed.
     */
    private val appLocalDataVsPath = StandardPaths.localAppData.resolve("Microsoft").resolve("VisualStudio")

    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
        val result = linkedSetOf<VisualStudioInstance>()
        for (visualStudio2017PlusInstance in visualStudio2017PlusEnumerator.enumerateInstances()) {
            result.addAll(detectAllInstances(visualStudio2017PlusInstance))
        }
        return result
    }

    private fun detectAllInstances(instance: VisualStudio2017PlusInstance) = sequence<VisualStudioInstance> {
        Logger.info("Working Visual Studio 2017+ install: $instance")

        if (!fileSystem.exists(instance.installPath)) {
            Logger.warn("Skipping VS install since install path ${instance.installPath} does not exists")
            return@sequence
        }

        val devenvExe = instance.installPath.resolve("Common7/IDE/devenv.exe")
        if (!fileSystem.exists(devenvExe)) {
            Logger.warn("Skipping VS install since devenv path $devenvExe does not exists (but instance path ${instance.installPath} exists)")
            return@sequence
        }

        val instanceId = instance.instanceId
        val displayName = instance.displayName
        val version = instance.version

        // No hive
        yield(VisualStudioInstance(instanceId, displayName, version, "", devenvExe))
        val majorVersion = version.majorVersion
        // Without a major version no hive pattern can be built, so only the base instance is
        // returned.
        if (majorVersion.isEmpty())
            return@sequence

        // With major "15" and instanceId "abcd", the directory "15.0_abcdExp" gives hive "Exp".
        // "15.0_abcd" alone does not match, because the hive needs at least one character. Because
        // find is used, a match may start anywhere in the name.
        val directoryNameRegex = Regex("$majorVersion\\.\\d+_${instance.instanceId}(?<hive>.+)")
        // If the directory cannot be listed, listOrNull gives null. The elvis operator then ends
        // the sequence, leaving only the base instance.
        yieldAll(fileSystem.listOrNull(appLocalDataVsPath)
            ?.asSequence()
            ?.filter { fileSystem.metadata(it).isDirectory }
            ?.map(Path::name)
            ?.mapNotNull(directoryNameRegex::find)
            ?.onEach { Logger.info("Found VS hive at ${it.value}") }
            ?.map { it.groups["hive"]?.value ?: "" }
            ?.map { VisualStudioInstance(instanceId, displayName, version, it, devenvExe) }
            ?: return@sequence)
    }
}
