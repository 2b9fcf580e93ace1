/*
 * Looks up the exporter's node for the given fR and calls a on it with a fixed key and
 * f4.f(value).
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f4
import com.a.a.c.j.fR

private class PropertyWriter(private val exporter: ProjectExporter, private val value: String) : (fR) -> Unit {
    override operator fun invoke(paramName: fR) {
        exporter.getNodeFor(paramName).a(strings[0], f4.f(value))
    }

    companion object {
        private val strings by obfuscatedStrings()
    }
}
