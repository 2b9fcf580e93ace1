/*
 * Registers the file-watching singletons with Koin: a FileWatcher, a SafeFileWatcher served as the
 * FileSystemWatcher, and a DirectoryWatcherProvider that shares one DirectoryWatcher per path. The
 * provider keeps a watcher map and a take count per path, both guarded by one Mutex. takeWatcher
 * creates or reuses the watcher and counts up, and releaseWatcher counts down. The watcher's
 * onDestroy callback drops both entries, but only when the count for its path is zero.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import org.koin.dsl.module

val fileWatcherModule = module {
    single<FileWatcher> { FileWatcher() }
    single<FileSystemWatcher> {
        SafeFileWatcher(
            fileWatcher = get(),
            directoryWatcherProvider = get(),
            coroutineScope = get()
        )
    }
    single<DirectoryWatcherProvider> {
        // Keeps one shared DirectoryWatcher per path; the watcher drops its own entry via removeWatcher
        object : DirectoryWatcherProvider {
            private val lock = Mutex()
            private val watchers = mutableMapOf<Path, DirectoryWatcher>()
            /**
             * The number of outstanding takes per path, which lets onDestroy tell a watcher still
             * in use from an idle one; for example, two takes and one release leave 1, so the
             * entries stay.
             */
            private val takes = mutableMapOf<Path, Int>()

            override suspend fun takeWatcher(path: Path): DirectoryWatcher {
                return lock.withLock {
                    watchers.getOrPut(key = path) {
                        DirectoryWatcher(
                            path = path,
                            fileSystem = get(),
                            watcher = get(),
                            provider = this,
                            onDestroy = {
                                lock.withLock {
                                    // This check runs under the same lock as takeWatcher, so a
                                    // take that got in before destruction has already raised the
                                    // count, and the watcher stays registered.
                                    if ((takes[path] ?: 0) == 0) {
                                        watchers.remove(key = path)
                                        takes.remove(path)
                                    }
                                }
                            },
                            coroutineScope = get()
                        )
                    }.apply {
                        // take() runs under the lock for new and existing watchers alike, so it
                        // cannot interleave with releaseWatcher on the same path.
                        take()
                        takes[path] = (takes[path] ?: 0) + 1
                    }
                }
            }

            override suspend fun releaseWatcher(path: Path) {
                lock.withLock {
                    // A path with no registered watcher is ignored.
                    val watcher = watchers[path] ?: return@withLock
                    // The count is clamped at zero so a release with no matching take cannot make
                    // it negative; for example, 0 - 1 becomes 0.
                    takes[path] = ((takes[path] ?: 0) - 1).coerceAtLeast(0)
                    watcher.release()
                }
            }
        }
    }
}
