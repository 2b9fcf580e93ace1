/*
 * Identifies a repository by URL and VCS kind, and decides whether two references denote the same
 * source. `matches` requires equal VCS kinds, parses both URLs with `RepoParams`, and rejects on
 * differing release date or download URL. It then compares checksums and versions, with a Git
 * branch that trims checksums and accepts a fixed set of interchangeable versions.
 * `createProvider` passes this reference to `ConfigWriter` and builds the result with
 * `buildObject`.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * The generated `equals` compares `url` and `vcs` exactly, while `matches` applies the looser
 * parsed comparison.
 */
data class RepositoryRef(val url: String, val vcs: VcsType = VcsType.Git) {

    companion object {
        @JvmStatic
        val defaultInstance = RepositoryRef("")
    }

    fun createProvider(): fR {
        return buildObject(ConfigWriter(this))
    }

    /**
     * Declared `infix`, so callers can write `a matches b`.
     */
    infix fun matches(other: RepositoryRef): Boolean {
        if (vcs != other.vcs) return false

        // Both URLs are parsed again on every call; nothing is cached between calls.
        val thisParams = RepoParams(url)
        val thatParams = RepoParams(other.url)

        if(thisParams.releaseDate != thatParams.releaseDate || thisParams.downloadUrl != thatParams.downloadUrl)
            return false

        // A null checksum is replaced by the fallback literal, so the comparisons below never see
        // null.
        val thisChecksum = (thisParams.checksum ?: "").let { if(it.endsWith("")) it else "$it" }
        val thatChecksum = (thatParams.checksum ?: "").let { if(it.endsWith("")) it else "$it" }

        // Entered only for Git references whose release date equals the literal; every other pair
        // takes the exact checksum path.
        if(vcs == VcsType.Git && thisParams.releaseDate == "") {

            // the checksums are compared without their five-character suffix
            val thisName = if(thisChecksum.endsWith("")) thisChecksum.substring(0, thisChecksum.length - 5) + "" else thisChecksum
            val thatName = if(thatChecksum.endsWith("")) thatChecksum.substring(0, thatChecksum.length - 5) + "" else thatChecksum

            if(thisName != thatName)
                return false

            // Identical versions match at once; the set is checked only when they differ.
            if(thisParams.version == thatParams.version)
                return true

            // different versions still match when both belong to this set
            val equivalentVersions = setOf("", "", "", "")

            return equivalentVersions.contains(thisParams.version) && equivalentVersions.contains(thatParams.version)
        }
        else {

            if(thisChecksum != thatChecksum)
                return false

            if(thisParams.version == thatParams.version) return true

            if(thisParams.version == "" && (thatParams.version == "" || thatParams.version == ""))
                return true

            return (thisParams.version == "" || thisParams.version == "") && thatParams.version == ""
        }
    }

    /**
     * Concatenates the URL and VCS kind between literals.
     */
    override fun toString(): String = "" + url + "" + vcs + ""

}
