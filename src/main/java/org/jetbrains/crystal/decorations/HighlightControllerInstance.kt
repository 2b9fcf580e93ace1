/*
 * Enumerates the identities a HighlightControllerImpl can be constructed with.
 */
package org.jetbrains.crystal.decorations

enum class HighlightControllerInstance {
    Widget,
    MainWindow,
    TestApp
}
