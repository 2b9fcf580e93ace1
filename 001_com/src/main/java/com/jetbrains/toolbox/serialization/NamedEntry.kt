/*
 * Adds a required name and optional Info details to PatchContents.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.auth.Info

interface NamedEntry : PatchContents {
    val name: String

    val details: Info?
}
