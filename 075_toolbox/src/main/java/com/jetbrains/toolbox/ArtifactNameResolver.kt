/*
 * Produces a name for an installation from a value that ItemCache stores for it. The name is
 * either a valid name property read from that value or a base name built from the product version
 * and the channel id. On Windows a table suffix is appended. computeBaseName is public and is also
 * called by MetadataSerializer on its own.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ArtifactNameResolver(private val provider: ItemCache) {

    /**
     * Returns null if the cache holds no value, or if neither the stored property nor
     * computeBaseName gives a name.
     */
    fun resolveArtifactName(installation: Installation): String? {
        val value = provider.loadValueFor(installation) ?: return null
        val name = readNameProperty(value) ?: computeBaseName(installation) ?: return null
        return if (Settings2.isWindows()) name + stringTable[7] else name
    }

    private fun readNameProperty(value: fR): String? {
        val name = stringValue(value.a(stringTable[8]))
        // A property that FileUtils rejects counts as absent, so the caller falls back to
        // computeBaseName.
        return if (FileUtils.isValidName(name)) name else null
    }

    /**
     * Only managed installations that have product info produce a result. The suffix is empty for
     * one channel id. It drops the first three characters when the channel id starts with a table
     * prefix, and is otherwise the whole channel id. For example, version "1.5" with an unmatched
     * channel "xyz" gives "1.5xyz".
     */
    fun computeBaseName(installation: Installation): String? {
        if (!installation.isManaged()) return null
        val productInfo = installation.source.productInfo ?: return null
        val buildId = if (installation.channelId == stringTable[3]) ""
        else if (installation.channelId.startsWith(stringTable[4])) installation.channelId.substring(3)
        else installation.channelId
        // A null version yields null even when a suffix was computed.
        return productInfo.version?.let { "$it$buildId" }
    }

    companion object {
        private val stringTable = arrayOf(
            ":)(",
            "+%N\$d",
            "%)*$",
            "\u000E\u0011\u0016\u000E$ \u001B",
            "2<9$",
            "&0=\u0003\", \u000E6",
            "\u0011\n\t)#\u0003>",
            " ? ",
            "@/.2?7)\u0017 "
        )
    }
}
