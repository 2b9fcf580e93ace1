/*
 * Tells the indexing's language of the file at a path.
 */
package ai.grazie.code.indexing.ce.model

interface EmbLanguageProvider<Path> {
    suspend fun language(path: Path): EmbLanguage
}
