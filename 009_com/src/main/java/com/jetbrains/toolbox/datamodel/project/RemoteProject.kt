/*
 * A serializable project record holding a remote URL and domain, stored under the "space-project"
 * type name; its key joins display path and name, so "a" and "b" give "a / b".
 */
package com.jetbrains.toolbox.datamodel.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("space-project")
data class RemoteProject(
    override val name: String,
    override val displayPath: String,
    val remoteUrl: String,
    val domain: String
) : Project() {
    override fun key(): String {
        return "$displayPath / $name"
    }

}
