/*
 * Resolves Bazel runfiles through one lazily preloaded runfiles instance without repository
 * mapping, shared by path resolution and the main module's repo-mapping table. Nothing reads the
 * runfiles environment until the first resolve or mapping access.
 */
package com.jetbrains.app.bazel.util

import com.google.devtools.build.runfiles.Runfiles
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.useLines

object BazelRuntimeDeps {
    private val preloaded by lazy { Runfiles.preload() }
    /**
     * Unmapped lookups take rlocation paths literally, so apparent repository names are not
     * translated.
     */
    private val unmapped by lazy { preloaded.unmapped() }

    fun isRunningUnderBazel(): Boolean =
        System.getenv("RUNFILES_DIR") != null
            || System.getenv("RUNFILES_MANIFEST_FILE") != null

    fun resolveRunfilePath(rlocationPath: String): Path {
        // Fails with IllegalStateException when rlocation returns null.
        val resolved = unmapped.rlocation(rlocationPath)
            ?: error("Could not resolve runfile: $rlocationPath")
        return Paths.get(resolved)
    }

    private val labelRegex =
        Regex("(?:@([a-zA-Z0-9_-]+))?//([a-zA-Z0-9_./-]*)(?::([a-zA-Z0-9_./-]*))?")

    private val mainModuleApparentToCanonical: Map<String, String> by lazy {
        buildMap {
            // runCatching plus the existence check leave the map empty instead of failing when
            // _repo_mapping is absent.
            val repoMappingFile = runCatching {
                unmapped.rlocation("_repo_mapping")
            }.getOrNull()?.let(Path::of)
            if (repoMappingFile != null && Files.exists(repoMappingFile)) {
                repoMappingFile.useLines { lines ->
                    for (line in lines) {
                        // Entries with an empty source repository belong to the main module
                        val parts = line.split(',', limit = 3)
                        if (parts.size == 3 && parts[0].isEmpty()) {
                            put(parts[1], parts[2])
                        }
                    }
                }
            }
        }
    }
}
