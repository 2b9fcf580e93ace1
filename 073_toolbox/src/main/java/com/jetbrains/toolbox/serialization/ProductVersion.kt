/*
 * Pairs a build with a major version for kotlinx.serialization, comparing and hashing by both
 * fields.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductVersion (
    val build:Release,
    @SerialName("major_version")
    val majorVersion:ToolboxState) {

    /**
     * Computes build*31 + majorVersion, so a build hash of 2 and a majorVersion hash of 3 give 65.
     */
    override fun hashCode(): Int {
        var result: Int = this.build.hashCode() * 31;
        result += this.majorVersion.hashCode();
        return result;
    }
    override fun equals(other: Any?): Boolean {
        if (this !== other){
            if(other is ProductVersion){
                if (this.build == other.build  && this.majorVersion == other.majorVersion){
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
