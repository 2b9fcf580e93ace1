/*
 * Builds a tool build's directory name from the tool name and an index: Linux uses a lowercase
 * hyphenated name, other systems keep the name as is, and Mac adds ".app".
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.os.systemInfo.Os

fun ToolBuild.directoryName(os: Os, index: Int): String =
    buildString {
        when (os) {
            Os.Linux -> {
                append(tool.name.replace(' ', '-').lowercase())
                // An index of 1 or less adds no suffix, so on Linux "Foo Bar" with index 2 gives
                // "foo-bar-2".
                if (index > 1) append('-').append(index)
            }
            else -> {
                append(tool.name)
                // The index goes before ".app", so on Mac "Foo" with index 3 gives "Foo 3.app".
                if (index > 1) append(' ').append(index)
                if (os == Os.Mac) append(".app")
            }
        }
    }
