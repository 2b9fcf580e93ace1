/*
 * Links an app spec, a release path and optional patches, and builds a JSON-style string from the
 * first two.
 */
package com.jetbrains.toolbox

class UpdateEntry(val source: AppSpec, val release: EntryPath, val patches: PatchBundle?) {
    fun toJsonString(): String {
        // Ends with a closing brace after the release's encoded JSON.
        return strings[2] + source.channelId + strings[0] + release.toEncodedJson() + "}"
    }

    companion object {
        private var strings = arrayOf(";+;w=OO$\u001F", "GcD`l h+Zuv(g", "W(>h0'xfV?N/p7jgz\u0015]R\u0001]NR<",
            "x,/tU]<3G\u0002K^Vfk0U,6`\u0002T\u0011rW-|LN[t*\u0014\u0015\u0002`-W)5@u*RC_V")
    }
}
