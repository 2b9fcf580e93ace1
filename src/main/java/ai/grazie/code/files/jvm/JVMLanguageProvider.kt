package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import java.nio.file.Path

/** Tells the language of a local file by its extension. */
object JVMLanguageProvider : LanguageProvider<Path> {
  override suspend fun language(path: Path): Language =
    Language.findByExtensionOrUnknown(path.fileName?.toString()?.substringAfterLast('.', "") ?: "")
}
