package com.jetbrains.toolbox.tools.provider.linux

/**
 * Picks the .desktop files whose tools the scanner should look at.
 */
interface LinuxDesktopFileFilter {
  /**
   * [parsedFile] holds the keys of the file's desktop entry (Exec, Icon, StartupWMClass, ...).
   */
  fun predicate(parsedFile: Map<String, String>): Boolean
}
