/*
 * Describes a file by its names, a path of any type, and whether it is a file.
 */
package ai.grazie.code.indexing.types

interface NamedFile<Path> {
    val name: String
    val nameWithoutExtension: String
    val path: Path

    fun isFile(): Boolean
}
