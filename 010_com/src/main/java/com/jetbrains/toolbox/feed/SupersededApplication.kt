package com.jetbrains.toolbox.feed

/**
 * A tool id that a feed item replaces, with the message shown for it. The feed model shares the class of the older data model.
 */
typealias SupersededApplication = com.jetbrains.toolbox.datamodel.SupersededApplication
