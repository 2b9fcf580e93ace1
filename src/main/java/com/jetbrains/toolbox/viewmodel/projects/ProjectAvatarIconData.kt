package com.jetbrains.toolbox.viewmodel.projects

/**
 * A project without an image of its own: the avatar shows letters of [name], in colours that
 * [avatarSeed] (the project's location) picks, so two projects of one name still differ.
 */
data class ProjectAvatarIconData(val name: String, val avatarSeed: String) : ProjectIconData
