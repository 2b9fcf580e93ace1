package com.jetbrains.toolbox.feed

/**
 * A checksum the feed gives for a download (algorithm and value). The feed model shares the class of the older data model.
 */
typealias RemoteChecksum = com.jetbrains.toolbox.datamodel.RemoteChecksum
