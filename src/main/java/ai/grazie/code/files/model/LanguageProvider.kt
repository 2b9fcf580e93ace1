package ai.grazie.code.files.model

/** Tells the language of a file. */
interface LanguageProvider<Path> {
  suspend fun language(path: Path): Language
}
