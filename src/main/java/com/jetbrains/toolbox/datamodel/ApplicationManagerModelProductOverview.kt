/*
 * Holds a product overview: an HTML description string plus additional links.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelProductOverview constructor(

    val htmlDescription: String,
    val additionalLinks: List<com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink>

)
