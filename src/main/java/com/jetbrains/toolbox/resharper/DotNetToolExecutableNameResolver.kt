package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool.Type

/**
 * Names the executables a .NET tool of the given type may have, in order of preference.
 */
interface DotNetToolExecutableNameResolver {
  fun getExecutableNames(type: Type): Iterable<String>
}
