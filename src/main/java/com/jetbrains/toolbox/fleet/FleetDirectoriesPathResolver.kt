/*
 * Declares an interface with no members of its own.
 */
package com.jetbrains.toolbox.fleet

interface FleetDirectoriesPathResolver
