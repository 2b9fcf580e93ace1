package org.jetbrains.crystal

/**
 * Test tags of the dialog buttons, so UI tests can find them.
 */
object DialogTestTags {
    const val primaryButton: String = "dialog.primaryButton"
    const val secondaryButton: String = "dialog.secondaryButton"
}
