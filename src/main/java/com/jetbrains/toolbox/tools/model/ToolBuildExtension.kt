/*
 * Builds a per-OS directory name: Linux lowercases and hyphenates, later builds get a suffix, and
 * Mac adds ".app".
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.app.os.Os

fun ToolBuild.directoryName(os: Os, buildIndex: Int): String = buildString {
  if (os == Os.Linux) {
    append(tool.name.replace(' ', '-').lowercase())
  } else {
    append(tool.name)
  }

  // For example, a tool named My Tool with build index 2 on Linux gives my-tool-2.
  if (buildIndex > 1) {
    append(if (os == Os.Linux) '-' else ' ')
    append(buildIndex)
  }

  if (os == Os.Mac) {
    append(".app")
  }
}
