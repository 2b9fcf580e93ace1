/*
 * Minimal contract for VS Code-style product info: a required version and a nullable release.
 */
package com.jetbrains.toolbox.vscode.paths

interface VsCodeLikeProductInfo {
    val version: String

    val release: String?
}
