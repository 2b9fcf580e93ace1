/*
 * Adapts a java.nio Path to NamedFile, reading names from its last element.
 */
package ai.grazie.code.indexing.types

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

class JVMNamedFile(file: Path) : NamedFile<Path> {
    override val name = file.name

    override val nameWithoutExtension = file.nameWithoutExtension

    override val path = file

    /**
     * Reports false for directories and missing paths; symbolic links are followed.
     */
    override fun isFile() = isFile

    // Evaluated once, when the instance is created
    private val isFile = Files.isRegularFile(file)
}
