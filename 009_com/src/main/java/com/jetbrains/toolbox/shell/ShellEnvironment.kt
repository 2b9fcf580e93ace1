package com.jetbrains.toolbox.shell

import okio.Path

interface ShellEnvironment {

    /**
     * PATH directories, in the order they appear.
     */
    val path: List<Path>

}
