package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.tools.ApplicationTag

/**
 * Tags VS Code and the editors built on it.
 */
object VsCodeFamily : ApplicationTag
