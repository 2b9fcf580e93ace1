package com.jetbrains.toolbox.tools

/**
 * Tags applications that are command-line tools rather than IDEs: they are run in a terminal.
 */
object CommandLineTool : ApplicationTag
