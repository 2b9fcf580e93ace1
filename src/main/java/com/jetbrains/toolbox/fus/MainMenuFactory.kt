/*
 * Zero-argument function object returning a new FusFieldDescriptions.MainMenu on every call.
 */
package com.jetbrains.toolbox.fus

internal object MainMenuFactory : () -> FusFieldDescriptions.MainMenu {
    override fun invoke(): FusFieldDescriptions.MainMenu {
        return FusFieldDescriptions.MainMenu()
    }
}
