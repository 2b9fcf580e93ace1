package com.jetbrains.toolbox

/** The absolute path of the executable that starts this application. */
fun interface ExecutablePathProvider {
  fun getAbsolutePath(): String
}

val ExecutablePathProvider.absolutePath: String
  get() = getAbsolutePath()
