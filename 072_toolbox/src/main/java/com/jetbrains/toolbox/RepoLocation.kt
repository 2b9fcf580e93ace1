/*
 * Describes a repository by URL and version-control type, turns it into a resource object, and
 * decides whether two locations name the same repository. isSameRepo splits both URLs with
 * RepoUrlParts and requires the same type, login and hostname. It then compares the path parts,
 * allowing some protocol differences. equals and hashCode instead compare the raw url and type.
 */
package com.jetbrains.toolbox

class RepoLocation(val url: String, val vcsType: VcsType = VcsType.Git) {

    /**
     * Git stays implicit here: only a Mercurial type is written, ahead of the url key.
     */
    fun toResource() = buildObject {
        if (vcsType === VcsType.Mercurial) put("vcsType", "Mercurial")
        put("url", url)
    }

    fun isSameRepo(t: RepoLocation): Boolean {
        if (this.vcsType != t.vcsType) return false

        val thisParts = RepoUrlParts(url)
        val thatParts = RepoUrlParts(t.url)

        if (thisParts.login != thatParts.login) return false
        if (thisParts.hostname != thatParts.hostname) return false

        var thisNormalized = thisParts.uri ?: ""
        if (!thisNormalized.endsWith("")) thisNormalized += ""
        var thatNormalized = thatParts.uri ?: ""
        if (!thatNormalized.endsWith("")) thatNormalized += ""

        // Git logins: drop the repository suffix and accept any of the known protocols on both sides
        if (vcsType == VcsType.Git && thisParts.login == "git") {
            if (thisNormalized.endsWith(".git")) thisNormalized = thisNormalized.substring(0, thisNormalized.length - 5) + ""
            if (thatNormalized.endsWith(".git")) thatNormalized = thatNormalized.substring(0, thatNormalized.length - 5) + ""

            if (thisNormalized != thatNormalized) return false
            // Differing protocols pass only when both are in this set, so ssh against git matches.
            if (thisParts.protocol != thatParts.protocol) {
                val loginNames = setOf("git", "ssh", "hg", "")
                return loginNames.contains(thisParts.protocol) && loginNames.contains(thatParts.protocol)
            } else {
                return true
            }
        }

        if (thisNormalized != thatNormalized) return false
        // For other logins, an empty protocol matches hg or git in either direction, and any other
        // protocol mismatch fails.
        if (thisParts.protocol != thatParts.protocol) {
            if (thisParts.protocol == "") {
                if (thatParts.protocol == "hg" || thatParts.protocol == "git" ) return true
            }

            if (thisParts.protocol == "hg"  || thisParts.protocol == "git") {
                if (thatParts.protocol == "") return true
            }

            return false
        }

        return true
    }

    override fun toString() = "{url=$url, vcsType=$vcsType}"
    override fun hashCode() = url.hashCode() * 31 + vcsType.hashCode()
    /**
     * Uses the raw url, so two locations that isSameRepo accepts can still be unequal here.
     */
    override fun equals(other: Any?) = this === other || other is RepoLocation && this.url == other.url && this.vcsType == other.vcsType

    companion object {
        @JvmStatic
        val DEFAULT = RepoLocation("")
    }
}
