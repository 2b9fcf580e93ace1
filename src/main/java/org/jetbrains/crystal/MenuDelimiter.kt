/*
 * A read-only menu item with empty content, also marked as a Delimiter.
 */
package org.jetbrains.crystal

class MenuDelimiter : MenuItem(readOnly = true, accessibleContent = null, testTag = null, content = {}), Delimiter
