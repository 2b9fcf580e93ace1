/*
 * A fixed set of languages, compared by name, with lookups by name or extension that fall back to
 * unknown.
 */
package ai.grazie.code.files.model

/**
 * A programming language, by name, with the file extensions it goes by.
 */
class Language private constructor(val name: String, val extensions: Set<String>) {
  override fun toString(): String = name

  /**
   * Equality and hash use the name only.
   */
  override fun equals(other: Any?): Boolean = other is Language && other.name == name

  override fun hashCode(): Int = name.hashCode()

  companion object {
    val java: Language = Language("Java", setOf("java"))
    val kotlin: Language = Language("Kotlin", setOf("kt", "kts"))
    val python: Language = Language("Python", setOf("py", "pyi"))
    val javaScript: Language = Language("JavaScript", setOf("js", "jsx", "mjs", "cjs"))
    val typeScript: Language = Language("TypeScript", setOf("ts", "tsx", "mts", "cts"))
    val cSharp: Language = Language("C#", setOf("cs"))
    val PHP: Language = Language("PHP", setOf("php"))
    val unknown: Language = Language("Unknown", emptySet())

    // unknown is left out, so it is reached only as the fallback.
    val all: List<Language> = listOf(java, kotlin, python, javaScript, typeScript, cSharp, PHP)

    fun findByNameOrUnknown(name: String): Language = all.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: unknown

    // The extension is lowercased and taken without a dot: "KT" gives kotlin, but ".kt" gives
    // unknown.
    fun findByExtensionOrUnknown(extension: String): Language =
      all.firstOrNull { extension.lowercase() in it.extensions } ?: unknown
  }
}
