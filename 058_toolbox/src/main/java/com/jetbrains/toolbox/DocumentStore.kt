/*
 * Declares a named store that reads and writes an fR document, each call taking a Guard.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

interface DocumentStore {
    @Nullable
    fun readDocument(guard: Guard): fR?
    fun writeDocument(document: fR, guard: Guard)
    @NotNull
    fun getName(): String
}
