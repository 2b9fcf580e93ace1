/*
 * Renders a directory as an indented text tree in which each file is followed by its parsed
 * symbols, written as one-line pseudo-declarations in the file's language. directoryTree starts a
 * depth-first walk in formatDirectory, which skips excluded paths, prints each name with
 * box-drawing connectors and, for files, calls buildForFile. That method asks the parser for the
 * file's entities and turns each into a stub by file extension.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.JVMNamedFile

class FileMap<Path>(
    private val projectRoot: java.nio.file.Path,
    private val parser: RaptorFileParser,
    private val embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    private val fileProvider: EmbFileSystemProvider<Path>,
) {
    suspend fun buildForFile(file: Path): List<String> {
        // The file must be a java.nio.file.Path at runtime, since it is cast before parsing;
        // entities with no stub are dropped by mapNotNull.
        return parser.extractSymbols(JVMNamedFile(file as java.nio.file.Path), projectRoot).mapNotNull { adhocSymbolDefinition(it) }
    }

    /**
     * The extension is the text after the last dot, so for Foo.kt a METHODS entity "bar" becomes
     * "fun bar:". With no dot the whole path is matched, which falls to the raw-content branch, as
     * do unknown extensions. Unknown item types in known languages give null.
     */
    private fun adhocSymbolDefinition(entity: IndexableEntity): String? = when (entity.id.sourcePosition.relativePath.substringAfterLast(".")) {
        "kt" -> when (entity.targetIndexItemType) {
            IndexItemType.METHODS -> "fun ${entity.content}:"
            IndexItemType.CLASSES -> "class ${entity.content}:"
            IndexItemType.PROPERTIES -> "val ${entity.content}:"
            else -> null
        }

        "py" -> when (entity.targetIndexItemType) {
            IndexItemType.METHODS -> "def ${entity.content}:"
            IndexItemType.CLASSES -> "class ${entity.content}:"
            IndexItemType.PROPERTIES -> "def ${entity.content}:"
            else -> null
        }

        "java" -> when (entity.targetIndexItemType) {
            IndexItemType.METHODS -> "public void ${entity.content}()"
            IndexItemType.CLASSES -> "public class ${entity.content} {}"
            IndexItemType.PROPERTIES -> entity.content
            else -> null
        }

        "js", "ts", "jsx", "tsx" -> when (entity.targetIndexItemType) {
            IndexItemType.METHODS -> "function ${entity.content}()"
            IndexItemType.CLASSES -> "class ${entity.content} {}"
            IndexItemType.PROPERTIES -> "let ${entity.content}"
            else -> null
        }

        else -> entity.content
    }

    /*
    Receives a root folder, return a String containing a tree-like visualization of the dir struct,
    with the symbols of each file listed below it
     */
    suspend fun directoryTree(rootPath: Path): String {
        val builder = StringBuilder()
        formatDirectory(builder, rootPath, "", true, true)
        return builder.toString()
    }

    private suspend fun formatDirectory(
        builder: StringBuilder,
        path: Path,
        prefix: String = "",
        isTail: Boolean = true,
        isLead: Boolean = true,
    ) {
        // An excluded path hides its whole subtree, since children are never listed.
        if (embWorkspaceProvider.isExcluded(path)) {
            return
        }
        // The root row gets no connector; other rows get └── when last among siblings, else ├──.
        val prefixGraphic = if (isLead) {
            ""
        } else {
            if (isTail) "└── " else "├── "
        }
        val filename = fileProvider.name(path)
        builder.append(prefix + prefixGraphic + filename).append('\n')
        val isDirectory = fileProvider.isDirectory(path)
        if (!isDirectory) {
            buildForFile(path).forEach { symbol ->
                builder.append(prefix + (if (isTail) "    " else "│   ") + symbol).append('\n')
            }
            return
        } else {
            val children = fileProvider.list(path)
            children.forEachIndexed { index, child ->
                val isLast = index == children.size - 1
                // Each level adds four columns, blank under a last entry and │ otherwise, so
                // deeper rows stay aligned under their ancestors.
                val newPrefix = prefix + (if (isTail) "    " else "│   ")
                formatDirectory(builder, child, newPrefix, isLast, false)
            }
        }
    }
}
