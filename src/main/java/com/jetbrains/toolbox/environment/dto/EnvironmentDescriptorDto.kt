package com.jetbrains.toolbox.environment.dto

/** The environment file's content under the name the agent network API imports. */
typealias EnvironmentDescriptorDto = com.jetbrains.toolbox.environment.model.EnvironmentDescriptorDto
