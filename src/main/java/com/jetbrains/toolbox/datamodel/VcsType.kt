package com.jetbrains.toolbox.datamodel

/** The kind of version control a project's VcsInfo names (written from VcsInfo, whose default and host check use Git). */
enum class VcsType {
    Git
}
