package com.jetbrains.toolbox.feed

/**
 * The overview of a product: its HTML description and additional links. The feed model shares the class of the older data model.
 */
typealias ProductOverview = com.jetbrains.toolbox.datamodel.ProductOverview
