package ai.grazie.code.files.model.ignore

import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.filter.TraversalFilter

/**
 * The rules of dot-ignore files (.gitignore and the like) found in the folders of [configFiles]:
 * each rule applies below the folder of its file. A rule is a glob (`*`, `**`, `?`); a leading `/`
 * (or a `/` inside) anchors it to that folder, a trailing `/` makes it match folders only, a leading
 * `!` takes a path back in; later rules win.
 */
class DotIgnoreFilter<Path>(private val fs: FileSystemProvider.ReadOnly<Path>, private val configFiles: Set<Path>) {
  private class Rule(val base: String, val regex: Regex, val negated: Boolean, val directoryOnly: Boolean)

  private var rules: List<Rule>? = null

  private suspend fun rules(): List<Rule> = rules ?: configFiles.flatMap { file ->
    val base = fs.toAbsolutePathString(fs.parent(file) ?: file).replace('\\', '/').trimEnd('/')
    fs.readBytes(file).decodeToString().lines().mapNotNull { parse(base, it) }
  }.also { rules = it }

  private fun parse(base: String, line: String): Rule? {
    var pattern = line.trimEnd()
    if (pattern.isEmpty() || pattern.startsWith("#")) return null
    val negated = pattern.startsWith("!")
    if (negated) pattern = pattern.substring(1)
    val directoryOnly = pattern.endsWith("/")
    pattern = pattern.trimEnd('/')
    val anchored = pattern.contains('/')
    pattern = pattern.trimStart('/')
    if (pattern.isEmpty()) return null
    val regex = buildString {
      append(if (anchored) "^" else "^(?:.*/)?")
      var i = 0
      while (i < pattern.length) {
        val c = pattern[i]
        when {
          c == '*' && pattern.startsWith("**/", i) -> { append("(?:.*/)?"); i += 2 }
          c == '*' && pattern.startsWith("**", i) -> { append(".*"); i += 1 }
          c == '*' -> append("[^/]*")
          c == '?' -> append("[^/]")
          else -> append(Regex.escape(c.toString()))
        }
        i++
      }
      append("$")
    }
    return Rule(base, Regex(regex), negated, directoryOnly)
  }

  /** Whether the rules leave [path] out. */
  suspend fun isIgnored(path: Path, isDirectory: Boolean): Boolean {
    val absolute = fs.toAbsolutePathString(path).replace('\\', '/')
    var ignored = false
    for (rule in rules()) {
      if (!absolute.startsWith(rule.base + "/")) continue
      if (rule.directoryOnly && !isDirectory) continue
      if (rule.regex.matches(absolute.substring(rule.base.length + 1))) ignored = !rule.negated
    }
    return ignored
  }

  companion object {
    val ALL_DOT_IGNORE_FILE_NAMES: Set<String> = setOf(".gitignore", ".aiignore", ".ignore")
  }
}

/** A traversal filter that hides what the rules ignore. */
fun <Path> DotIgnoreFilter<Path>.toTraversalFilter(): TraversalFilter<Path> = object : TraversalFilter<Path> {
  override suspend fun show(path: Path, fs: FileSystemProvider.ReadOnly<Path>): Boolean =
    !isIgnored(path, fs.metadata(path)?.type == ai.koog.rag.base.files.FileMetadata.FileType.Directory)
}
