/*
 * Manages Windows shortcut (.lnk) files for an app item as it moves through its lifecycle hooks.
 * Start and update create a shortcut at the name from storeResult, then rewrite every shortcut in
 * the local and cache directories whose target lies under the item's channel path. Cancel and
 * uninstall delete the shortcut at the path from readCachedOrCompute, and cancel then recreates
 * shortcuts. reset deletes shortcuts in the shared folder whose target file no longer exists.
 * Shortcuts are only created on Windows, and only when the companion lookup helper returns a path.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import org.tinylog.a.W7

class ActionTask(private val folder: String, listener: Listener) : AbstractFileBackedHandler(listener) {
    override val displayName: String get() = "Launcher Script"

    override fun onStart(item: AppItem) {
        cleanUpDirectories(item)
    }

    override fun onUpdate(after: AppItem, before: AppItem) {
        cleanUpDirectories(after)
    }

    override fun onStop(item: AppItem) {
        // no-op
    }

    override fun onUninstall(item: AppItem) {
        if (item.source.versionInfo.id.isEmpty()) return
        appendPath(item, readCachedOrCompute(item))
    }

    override fun onCancel(item: AppItem) {
        val path = readCachedOrCompute(item)
        // The cached shortcut is deleted only when it differs from the path built from
        // defaultName; cleanUpDirectories then writes the current shortcuts again.
        if (buildPath(item, defaultName(item)) != path)
            appendPath(item, path)
        cleanUpDirectories(item)
    }

    /**
     * With no version tag, channel "release", version "IDE", revisions.version "3.2" and folder
     * "Apps", this returns "Apps\IDE 3.2". Canary items keep the bare version, and a non-empty
     * folder is always joined with a backslash.
     */
    override fun buildPath(item: AppItem, version: String): String {
        val pathOverride = FileUtils.normalizeName(getVersionTag(item))
        var v = if (pathOverride.isEmpty()) {
            val info = item.source.revisions
            if (item.channelId != "canary")
                version + " " + info.version
            else
                version
        } else pathOverride
        return if (folder.isEmpty()) v else "$folder\\$v"
    }

    private fun registerEntry(item: AppItem, fileName: String) {
        if (!Settings2.isWindows) return
        val path = lookupHelper.lookup(item)
        val name = getVersionTag(item)
        if (path != null)
            // The name gets a ".lnk" suffix only if it lacks one. The description falls back to
            // the source summary when the version tag is empty.
            WindowsShell.createShortcut(
                if (fileName.endsWith(".lnk")) fileName else "$fileName.lnk",
                if (name.isEmpty()) item.source.summary else name, path
            )
    }

    private fun appendPath(item: AppItem, path0: String) {
        // The suffix is normalized the same way as in registerEntry, so the deleted name matches
        // the created one.
        val path1 = if (path0.endsWith(".lnk")) path0 else "$path0.lnk"
        WindowsShell.deleteShortcut(path1)
    }

    private fun cleanUpDirectories(item: AppItem) {
        if (item.source.versionInfo.id.isEmpty()) return
        registerEntry(item, storeResult(item))

        val prefix = item.channelInfo.path
        W7.i.a("register shortcuts for binaries at localDir: $prefix")
        // Only direct children that are files are scanned. Missing directories and a null listing
        // are skipped.
        for (dir in listOf(AppPaths.localDir, FileUtils.resolveChild(AppPaths.cacheRoot, "cache"))) {
            if (dir.exists())
                dir.listFiles(FileFilter { it.isFile })?.forEach { it ->
                    val sync = WindowsShell.readShortcut(it)
                    // The match is a plain string prefix test on the shortcut target. Entries that
                    // are not readable shortcuts are ignored.
                    if (sync != null && sync.target.startsWith(prefix)) {
                        W7.i.a("found an existing item at '${it.absolutePath}'")
                        registerEntry(item, it.absolutePath)
                    }
                }
        }
    }

    override fun reset() {
        val dir = if (folder.isNotEmpty()) FileUtils.resolveChild(AppPaths.sharedDir, folder) else AppPaths.sharedDir
        W7.i.b("startup cleaning of '$dir'")
        // Every entry is tried, and those without a readable shortcut are left alone.
        dir.listFiles()?.forEach {
            val sync = WindowsShell.readShortcut(it)
            if (sync != null && !File(sync.target).exists()) {
                W7.i.a("cleanup $it")
                it.delete()
            }
        }
    }

    companion object {
        val lookupHelper = WindowsLookupHelper()
    }
}
