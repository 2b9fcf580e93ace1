/*
 * Models a version-control remote as a URL plus a VCS type, and decides whether two remotes point
 * at the same repository. isSameRemote parses both URLs with RemoteUrlParser and compares type,
 * scheme, host, path and then user, returning false at the first mismatch. equals and hashCode use
 * only the raw url and type, so two remotes can pass isSameRemote yet not be equal. The companion
 * writes the fields for GitRemoteSerializer and skips the type when it is Git, unless the encoder
 * asks for defaults.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
class GitRemote(
    @SerialName("remote_url") private val url: String,
    @SerialName("type") private val type: VcsType = VcsType.Git) {

    /**
     * Checking the type first means the URLs are only parsed when both remotes have the same kind.
     */
    fun isSameRemote(other: GitRemote): Boolean {
        if (this.type != other.type) {
            return false
        }

        val thisRemote = RemoteUrlParser(this.url)
        val otherRemote = RemoteUrlParser(other.url)

        if (thisRemote.scheme() != otherRemote.scheme() || thisRemote.host() != otherRemote.host()) {
            return false
        }

        // The parser may return no path, and an empty string stands in for it so the later string
        // comparisons never see null.
        val thisPath = thisRemote.path() ?: ""
        val thisReference = (if (thisPath.endsWith("")) {
            thisPath
        } else thisPath + "")

        val otherPath = otherRemote.path() ?: ""
        val otherReference = (if (otherPath.endsWith("")) {
            otherPath
        } else otherPath + "")

        // Git remotes with this scheme compare paths after the suffix trim below; every other
        // combination compares the references unchanged in the else branch.
        if (this.type == VcsType.Git && thisRemote.scheme() == "") {
            // trim a five-character suffix before comparing the paths
            val normalizedThisReference =
                if (thisReference.endsWith("")) thisReference.substring(0, thisReference.length - 5) + "" else thisReference
            val normalizedUsernameDiff =
                if (otherReference.endsWith("")) otherReference.substring(0, otherReference.length - 5) + "" else otherReference

            if (normalizedThisReference != normalizedUsernameDiff) {
                return false
            }

            // Users that differ still count as a match when both are in the fixed token set;
            // identical users fall through to the final true.
            if (thisRemote.user() != otherRemote.user()) {
                val possibleTokens = setOf("", "", "", "")
                return thisRemote.user() in possibleTokens && otherRemote.user() in possibleTokens
            }
        } else {
            if (thisReference != otherReference) {
                return false
            }

            // Here differing users match only in the two listed pairings, checked in both
            // directions; any other pair of differing users returns false.
            if (thisRemote.user() != otherRemote.user()) {
                if (thisRemote.user() == "" && (otherRemote.user() == "" || otherRemote.user() == "")) {
                    return true
                } else if ((thisRemote.user() == "" || thisRemote.user() == "") && otherRemote.user() == "") {
                    return true
                } else {
                    return false
                }
            }
        }

        return true

    }

    override fun toString(): String {
        return "" + url + "" + type + ""
    }

    override fun hashCode(): Int {
        // Combines the hashes of the same two fields that equals compares, so equal remotes always
        // hash the same.
        var result = url?.hashCode() ?: 0
        result = 31 * result + (type?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GitRemote) return false

        if (url != other.url) return false
        if (type != other.type) return false

        return true
    }

    companion object GitRemoteHolder {
        /**
         * One shared instance is built with the default Git type, and defaultRemote returns it on
         * every access.
         */
        private val DEFAULT: GitRemote = GitRemote("")
        val defaultRemote: GitRemote get() {
            return DEFAULT
        }
        @JvmStatic
        fun write(self: GitRemote, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.url)
            // Element 1 is left out for Git unless defaults are requested, so decoding depends on
            // GitRemoteSerializer treating a missing type as Git.
            if (self.type != VcsType.Git || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeSerializableElement(serialDesc, 1, VcsTypeSerializer, self.type)
            }
        }
    }
}
