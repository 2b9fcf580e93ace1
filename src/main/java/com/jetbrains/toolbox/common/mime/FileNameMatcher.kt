/*
 * Three kinds of file-name rule, each stored in its own lookup table by FileMatcherManager.
 */
package com.jetbrains.toolbox.common.mime

internal sealed class FileNameMatcher {
  data class Extension(val extension: String) : FileNameMatcher()
  data class Name(val fileName: String) : FileNameMatcher()
  data class NameWithoutExtension(val nameWithoutExtension: String) : FileNameMatcher()
}
