package com.jetbrains.toolbox

import java.io.File

/**
 * Vm options factory
 */
class VmOptionsFileFactory internal constructor() {
  /**
   * Reads vmoptions file,
   * Ignores blank lines.
   *
   * @param file represents the vmoptions file on disk.
   * @return parsed vm options file instance
   */
  fun read(file: File): VmOptionsFile {
    return parse(file.readText(AppEnvironment.instance.charset))
  }

  /**
   * Creates vm options file from contents.
   * Ignores blank lines.
   *
   * @param lines represents the vm options file contents.
   * @return parsed vm options file instance
   */
  fun parse(lines: String): VmOptionsFile {
    return fromLines(lines.lines().filter(String::isNotBlank))
  }

  /**
   * Creates vm options file from lines.
   *
   * @param lines represents the vm options file lines.
   * @return parsed vm options file instance
   */
  fun fromLines(lines: List<String>): VmOptionsFile {
    return VmOptionsFile(lines.toMutableList())
  }
}
