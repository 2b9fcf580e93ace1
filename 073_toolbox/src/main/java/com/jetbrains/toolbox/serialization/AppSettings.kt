/*
 * Holds settings that kotlinx.serialization reads and writes, three fields under snake_case keys,
 * with equality and hashing over all four properties.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AppSettings(
    @SerialName("intellij_platform")
    var platform: LaunchConfig? = null,
    var properties: JsonObject? = null,
    @SerialName("custom_names")
    var customNames: UsedNames = UsedNames(),
    @SerialName("shell_scripts")
    var shellScripts: SettingsData? = null
) {
    /**
     * Computes ((platform*31 + properties)*31 + customNames)*31 + shellScripts, with each null
     * counting as 0; if only customNames is set and it hashes to 5, the result is 155.
     */
    override fun hashCode(): Int {
        var result: Int = (this.platform?.hashCode() ?: 0) * 31;
        result = (result + (this.properties?.hashCode() ?: 0)) * 31;
        result = (result + this.customNames.hashCode()) * 31;
        result += this.shellScripts?.hashCode() ?: 0;
        return result;
    }
    override fun equals(other: Any?): Boolean {
        // The same reference returns true at once; otherwise all four fields must match, which
        // keeps equality consistent with hashCode.
        if (this !== other){
            if(other is AppSettings){
                if (this.platform == other.platform
                    && this.properties == other.properties
                    && this.customNames == other.customNames
                    && this.shellScripts == other.shellScripts) {
                    return true;
                }
            }
            return false
        }
        else{
            return true;
        }

    }
}
