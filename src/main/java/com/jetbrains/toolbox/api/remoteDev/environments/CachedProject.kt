/*
 * An immutable project record with value equality over its six properties, plus a replaceable
 * suspend hook. setBeforeProjectOpenedHook stores the hook, and beforeProjectOpened runs whatever
 * hook was stored last. The hook is not part of equals, hashCode or toString, so two projects with
 * different hooks still compare equal.
 */
package com.jetbrains.toolbox.api.remoteDev.environments

import org.jetbrains.annotations.ApiStatus

class CachedProject(
    override val path: String,
    override val name: String? = null,
    override val location: String? = null,
    override val configuration: String? = null,
    override val ideHint: String? = null,
    override val deleted: Boolean = false
) : CachedProjectStub {
    /**
     * Starts as a no-op so beforeProjectOpened can be called before any hook is set. Each call to
     * the setter replaces the previous hook.
     */
    private var _beforeProjectOpened: suspend () -> Unit = {}

    @ApiStatus.Internal
    fun setBeforeProjectOpenedHook(hook: suspend () -> Unit) {
        _beforeProjectOpened = hook
    }

    @ApiStatus.Internal
    override suspend fun beforeProjectOpened() = _beforeProjectOpened()

    /**
     * Mixes the same six properties that equals compares, with null counting as 0, so equal
     * instances hash equally.
     */
    override fun hashCode(): Int {
        var result = deleted.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (location?.hashCode() ?: 0)
        result = 31 * result + (configuration?.hashCode() ?: 0)
        result = 31 * result + (ideHint?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so an instance of a subclass never equals a
        // CachedProject.
        if (javaClass != other?.javaClass) return false

        other as CachedProject

        if (deleted != other.deleted) return false
        if (path != other.path) return false
        if (name != other.name) return false
        if (location != other.location) return false
        if (configuration != other.configuration) return false
        if (ideHint != other.ideHint) return false

        return true
    }

    override fun toString(): String {
        return "CachedProject(path='$path', name=$name, location=$location, configuration=$configuration, ideHint=$ideHint, deleted=$deleted)"
    }

}
