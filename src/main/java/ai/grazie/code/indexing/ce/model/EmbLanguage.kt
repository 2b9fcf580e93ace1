/*
 * The indexing's fixed set of languages, compared by name only. It uses the same names as the file
 * model's Language, so a Language name can be looked up here.
 */
package ai.grazie.code.indexing.ce.model

/** The indexing's language, matched by name with the file model's Language. */
class EmbLanguage private constructor(val name: String) {
    override fun toString(): String = name

    override fun equals(other: Any?): Boolean = other is EmbLanguage && other.name == name

    override fun hashCode(): Int = name.hashCode()

    companion object {
        val java: EmbLanguage = EmbLanguage("Java")
        val kotlin: EmbLanguage = EmbLanguage("Kotlin")
        val python: EmbLanguage = EmbLanguage("Python")
        val javaScript: EmbLanguage = EmbLanguage("JavaScript")
        val typeScript: EmbLanguage = EmbLanguage("TypeScript")
        val cSharp: EmbLanguage = EmbLanguage("C#")
        val PHP: EmbLanguage = EmbLanguage("PHP")
        val unknown: EmbLanguage = EmbLanguage("Unknown")

        // unknown is not listed, so it is returned only as the fallback.
        private val all: List<EmbLanguage> = listOf(java, kotlin, python, javaScript, typeScript, cSharp, PHP)

        // Case-insensitive: "c#" gives cSharp, and any name not listed gives unknown.
        fun findByNameOrUnknown(name: String): EmbLanguage = all.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: unknown
    }
}
