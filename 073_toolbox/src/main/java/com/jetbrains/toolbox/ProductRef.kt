/*
 * Serializable Message pairing a Config target with a path, where equality and hashing both use
 * exactly these two fields.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ProductRef(
val target: com.jetbrains.toolbox.Config,
val path: String,
) :  com.jetbrains.toolbox.Message() {

override fun hashCode(): Int {
// A boxed Integer's hash equals the int itself, so the result is targetHash * 31 + pathHash.
var result = Integer.valueOf(target.hashCode()).hashCode()
result = result * 31 + path.hashCode()
return result

}

override fun equals(other: Any?): Boolean {
if (this !== other) {
if (other is com.jetbrains.toolbox.ProductRef) {
if (target != other.target) return false
if (path != other.path) return false

} else
return false
}
return true

}
}
