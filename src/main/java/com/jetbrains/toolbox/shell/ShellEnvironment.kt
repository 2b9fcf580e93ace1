package com.jetbrains.toolbox.shell

import java.nio.file.Path

interface ShellEnvironment {

    /**
     * PATH directories, in the order they appear.
     */
    val path: List<Path>

    /** The PATH directories joined with the platform's separator. */
    val pathString: String

    /** Waits until the login shell's PATH has been read into [path]. */
    suspend fun awaitInitialization()

    /** [executable] itself when it exists, else the first match in the PATH directories; null when none. */
    fun findExecutable(executable: String): Path?

    /** The value of the environment variable [name], or null when it is unset. */
    operator fun get(name: String): String? = System.getenv(name)

}
