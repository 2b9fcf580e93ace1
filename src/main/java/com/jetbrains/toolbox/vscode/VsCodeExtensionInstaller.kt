package com.jetbrains.toolbox.vscode

import kotlinx.coroutines.CoroutineScope

/**
 * Installs extensions into the VS Code-like editors. The vscode module registers it under its own
 * type; no code of this tree asks for it or calls a member of it yet, so it holds only the scope its
 * registration passes.
 */
class VsCodeExtensionInstaller(
  @Suppress("unused") private val coroutineScope: CoroutineScope,
)
