package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitRelativePath
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/** A path relative to the repository root, with "/" separators as git writes them. */
data class JVMGitRelativePath(override val path: String) : GitRelativePath<Path> {
    constructor(parent: Path, absolutePath: Path) : this(parent.relativize(absolutePath).invariantSeparatorsPathString)
}
