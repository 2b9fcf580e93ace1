/*
 * Finds snap installations under /snap that carry their own share directory. Each directory under
 * /snap is a snap, and each of its subdirectories except "current" is treated as a version
 * directory. A version qualifies when it contains usr/share/<snap name>, and that directory
 * becomes a scan path with zero levels. The getter recomputes everything on every access.
 */
package com.jetbrains.toolbox.tools.provider.linux

import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class VSCodeLikeSnapPathProvider(private val fileSystem: FileSystem) : LocalToolPathProvider {
    /**
     * Looks for snap installations that contain a `usr/share/<snap name>` directory in one of their version directories.
     */
    override val pathsToScan: List<PathToScan> get() {
        if (!fileSystem.exists(globalSnapLocation)) return emptyList()

        // Plain files in /snap are ignored; only directories count as snaps.
        val snaps = fileSystem.list(globalSnapLocation).filter { fileSystem.metadata(it).isDirectory }

        Logger.debug(
            "Following snaps found: " +
            snaps.map { it.name }
        )

        val snapsWithCorrectStructure = snaps.flatMap { snap ->
            tryList(snap)
                .filter { fileSystem.metadata(it).isDirectory && it.name != "current" }
                .mapNotNull { versionDir ->
                    val expectedDirectory = versionDir / "usr" / "share" / snap.name
                    // For example, /snap/code/174/usr/share/code qualifies for the snap named code
                    // if it exists.
                    expectedDirectory.takeIf { fileSystem.exists(it) }
                }
        }
        
        Logger.debug(
            "Following snaps have matching structure: " +
            snapsWithCorrectStructure.map { it.name }
        )
        
        return snapsWithCorrectStructure.map { PathToScan(it, levels = 0) }
    }
    
    private fun tryList(dir: Path) = try {
        fileSystem.list(dir)
    } catch (e: Exception) {
        Logger.info(e, "Failed to list directory $dir")
        emptyList()
    }
    
    companion object {
        private val globalSnapLocation = "/snap".toPath()
    }
}
