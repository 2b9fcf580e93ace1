package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
class ConnectionInfo(private val title: String,
                                     private val vendor: String,
                                     private val url: String,
                                     private val path: String,
                                     private val region: String,
                                     private val token: String) : ConfigBase() {

    override fun toString(): String =
        "{ title : $title },  { vendor : $vendor },  { url  : $url  },  { path: $path }, { region : $region }, { token : $token }"

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + vendor.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + token.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionInfo) return false
        if (title != other.title) return false
        if (vendor != other.vendor) return false
        if (url != other.url) return false
        if (path != other.path) return false
        if (region != other.region) return false
        return token == other.token
    }
}
