/*
 * Bridges an embedding language provider to the code-files LanguageProvider. It looks up the
 * returned language's name in Language, so a name with no match becomes the unknown language
 * instead of failing.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import java.nio.file.Path

internal class LanguageProviderImpl(
    private val embLanguageProvider: EmbLanguageProvider<Path>,
) : LanguageProvider<Path> {
    override suspend fun language(path: Path): Language =
        Language.findByNameOrUnknown(embLanguageProvider.language(path).name)
}
