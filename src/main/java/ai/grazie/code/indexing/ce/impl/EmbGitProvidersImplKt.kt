/*
 * Extension functions that copy git model types into Emb indexing model types field by field. The
 * JvmName annotation fixes the facade class name that Java callers see.
 */
@file:JvmName("EmbGitProvidersImplKt")

package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitCommitMeta
import ai.grazie.code.indexing.ce.model.EmbGitUser
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.vcs.jvm.JVMGitRelativePath
import ai.grazie.code.vcs.model.GitCommit
import ai.grazie.code.vcs.model.GitCommitMeta
import ai.grazie.code.vcs.model.GitRelativePath
import ai.grazie.code.vcs.model.GitUser

import java.nio.file.Path

/**
 * The conversion nests: meta is mapped by toEmbGitMeta, which in turn maps the author with
 * toEmbGitUser.
 */
fun GitCommit.toEmbGitCommit(): EmbGitCommit =
  EmbGitCommit(hash = this.hash, meta = this.meta.toEmbGitMeta())

fun GitCommitMeta.toEmbGitMeta(): EmbGitCommitMeta =
  EmbGitCommitMeta(subject, body, author.toEmbGitUser(), timestamp)

fun GitUser.toEmbGitUser(): EmbGitUser =
  EmbGitUser(name, email)

/**
 * Only the path field is carried over, wrapped as a JVMGitRelativePath.
 */
fun EmbNormalizedRelativePath<Path>.toRelativePath(): GitRelativePath<Path> = JVMGitRelativePath(path)
