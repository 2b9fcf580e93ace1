/*
 * Adds a / operator, so dir / "name" gives that child File.
 */
package com.jetbrains.toolbox

import java.io.File

operator fun File.div(path: String): File = File(this, path)
