package com.jetbrains.toolbox.feed

/**
 * The vendor of a feed item. The feed model shares the class of the older data model.
 */
typealias Vendor = com.jetbrains.toolbox.datamodel.Vendor
