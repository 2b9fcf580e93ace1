/*
 * Immutable link record of type, name and link, printed as tab-aligned labelled lines.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelAdditionalLink(val type: String, val name: String, val link: String) {
    override fun toString(): String {
        return "ApplicationManagerModelAdditionalLink\nTYPE\t\t= $type\nNAME\t\t= $name\nLINK\t\t= $link"
    }
}
