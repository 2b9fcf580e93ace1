/*
 * Opens a file by running a fixed opener executable with one argument plus the file's absolute
 * path; tryLaunch returns true once ProcessRunner.run returns, and false on any Throwable.
 */
package com.jetbrains.toolbox

import java.io.File

class FileLauncher internal constructor() {
    fun tryLaunch(file: File): Boolean {
        return try {
            val openerExecutable = File(OPENER_PATH)
            val openerArguments = listOf(
                OPENER_ARGUMENT,
                file.absolutePath,
            )
            ProcessRunner.run(openerExecutable, openerArguments).let { true }
        } catch (ignore: Throwable) {
            false
        }
    }

    companion object {
        private const val OPENER_PATH = "\b×èùß÷Õá"
        private const val OPENER_ARGUMENT = "äôäÔͤ³°å°ùſ"
    }

}
