/*
 * Resolves a file's language through a LanguageProvider, which defaults to the JVM one, and maps
 * the result onto EmbLanguage by matching its name only.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider

import java.nio.file.Path

class EmbLanguageProviderImpl(
  private val languageProvider: LanguageProvider<Path> = JVMLanguageProvider
): EmbLanguageProvider<Path> {
  override suspend fun language(path: Path): EmbLanguage =
    EmbLanguage.findByNameOrUnknown(languageProvider.language(path).name)

}
