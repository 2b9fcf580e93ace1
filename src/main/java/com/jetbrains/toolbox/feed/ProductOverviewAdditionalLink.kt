package com.jetbrains.toolbox.feed

/**
 * One additional link of a product overview. The feed model shares the class of the older data model.
 */
typealias ProductOverviewAdditionalLink = com.jetbrains.toolbox.datamodel.ProductOverviewAdditionalLink
