/*
 * Extends FileSource with a required name and an optional owner Handle.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.core.Handle

interface NamedOwner: FileSource {
    val name: String
    val owner: Handle?
}
