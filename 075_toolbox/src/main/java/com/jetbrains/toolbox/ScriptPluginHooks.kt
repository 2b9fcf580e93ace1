/*
 * Every lifecycle hook leads to either writeScript or removeStale, and both run under one
 * ReentrantLock. A marker file from the shared fileLocator stores the path of the last script
 * written for an item. Each call first reads that marker, deletes the script it names and deletes
 * the marker. The new path is then built from dirProvider.lastPath and the artifact name.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

/**
 * Side effects of the launcher script in Jetbrains Toolbox.
 *
 * Writes the script of an app on start, update and cancel, and removes a stale
 * one on uninstall. The path of the written script is kept in a small file next
 * to the app, so that the previous script can be deleted later.
 */
class ScriptPluginHooks(
    private val dirProvider: Config,
    private val linkResolver: ArtifactNameResolver,
    private val settings: ConflictDetector
) : AbstractPluginHooks() {

    private var lock = ReentrantLock()

    override fun getDisplayName(): String = "Launcher Script"

    override fun onStart(item: AppItem) {
        writeScript(item)
    }

    override fun onUpdate(item: AppItem, before: AppItem) {
        writeScript(item)
    }

    override fun onStop(item: AppItem) {
        // no-op
    }

    override fun onUninstall(item: AppItem) {
        removeStale(item)
    }

    override fun onCancel(item: AppItem) {
        writeScript(item)
    }

    /**
     * Requires a location, otherwise fatalError. The old script is deleted before the command is
     * built, so a build failure or a null target leaves no script at all. A detected conflict is
     * only logged and does not stop the write.
     */
    fun writeScript(item: AppItem) = lock.withLock {
        item.source.location ?: fatalError("app has no location info")
        readAndDeleteSource(item)
        val targetPath = resolveTargetPath(item)
        val logFile = fileLocator.resolveFile(item)
        val insertCommand = try {
            LaunchCommandBuilder.instance.buildLaunchCommand(item)
        } catch (t: Throwable) {
            W7.i.d(t, "build script failed")
            return@withLock
        }
        if (targetPath == null) {
            W7.i.a("launcher script not generated")
            return@withLock
        }
        if (settings.hasConflict(item)) {
            W7.i.b("item " + item.describe() + " already has a command")
        }
        // The marker is written before the script, so the next call can find and delete this
        // script.
        logFile.parentFile.mkdirs()
        logFile.writeText(targetPath)
        val targetFile = File(targetPath)
        targetFile.parentFile.mkdirs()
        targetFile.writeText(insertCommand, Settings2.defaultCharset)
        // On non-Windows systems the script is readable and executable by everyone but writable
        // only by its owner.
        if (!Settings2.isWindows) {
            targetFile.setReadable(true, false)
            targetFile.setWritable(true, true)
            targetFile.setExecutable(true, false)
        }
        W7.i.a("generated script at $targetFile")
    }

    fun removeStale(item: AppItem) = lock.withLock {
        // An item without a location is skipped without logging.
        item.source.location ?: return@withLock
        val sourcePath = readAndDeleteSource(item)
        val targetPath = resolveTargetPath(item)
        if (targetPath != null)
            // When the recorded path equals the target, readAndDeleteSource has already removed
            // that file, so only a differing target needs deleting here.
            if (sourcePath != targetPath) {
                val targetFile = File(targetPath)
                targetFile.delete()
                W7.i.a("stale script at '$targetPath', erasing")
            }
    }

    /**
     * Each of the three checks logs a message and returns null. For example, lastPath
     * "/home/u/bin" and artifact name "tool" give "/home/u/bin/tool" with the Unix separator.
     */
    private fun resolveTargetPath(item: AppItem): String? {
        val linksPath = dirProvider.lastPath
        if (linksPath == null) {
            W7.i.a("cant publish script: (PATH) folder unset")
            return null
        }
        val linkName = linkResolver.resolveArtifactName(item)
        if (linkName == null) {
            W7.i.a("cant publish script: (linkName) item '${item.describe()}' not set")
            return null
        }
        if (!FileUtils.isValidName(linkName)) {
            W7.i.a("cant publish script: '$linkName' is not a valid name")
            return null
        }
        return linksPath + File.separator + linkName
    }

    private fun readAndDeleteSource(item: AppItem): String {
        var sourcePath = ""
        val sourceFile = fileLocator.resolveFile(item)
        // A marker of 1024 bytes or more is not read, but it is still deleted, and an empty string
        // is returned.
        if (sourceFile.exists() && sourceFile.length() < 1024) {
            sourcePath = sourceFile.readText()
            val sourceEntry = File(sourcePath)
            sourceEntry.delete()
            W7.i.a("deleting old '$sourcePath'")
        }
        sourceFile.delete()
        return sourcePath
    }

    companion object {
        val fileLocator = PackageFileLocator()
    }
}
