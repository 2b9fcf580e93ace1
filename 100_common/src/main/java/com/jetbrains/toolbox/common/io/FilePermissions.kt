package com.jetbrains.toolbox.common.io

/**
 * Provides high-level methods for managing access permissions on files
 */
interface FilePermissions {

    /**
     * Checks whether a file is readable
     */
    fun isReadable(path: okio.Path): Boolean

    /**
     * Checks whether a file is writable
     */
    fun isWritable(path: okio.Path): Boolean


    /**
     * Set whether a file is readable
     *
     * @param enabled whether the file is readable
     * @param ownerOnly whether operation applies to all users or only to the owner
     */
    fun setReadable(path: okio.Path, enabled: Boolean, ownerOnly: Boolean)

    /**
     * Set whether a file is writable
     *
     * @param enabled whether the file is writable
     * @param ownerOnly whether operation applies to all users or only to the owner
     */
    fun setWritable(path: okio.Path, enabled: Boolean, ownerOnly: Boolean)

    /**
     * Set whether a file is executable
     *
     * @param enabled whether the file is executable
     * @param ownerOnly whether operation applies to all users or only to the owner
     */
    fun setExecutable(path: okio.Path, enabled: Boolean, ownerOnly: Boolean)
}
