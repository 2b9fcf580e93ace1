/*
 * Defines a contract whose implementations supply one executable's path as a read-only property.
 */
package com.jetbrains.toolbox.packageextractor

import java.nio.file.Path

interface SevenZipLocator {
  val executablePath: Path
}
