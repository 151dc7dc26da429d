package com.altatix.cloud.setup

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Walks a project and keeps the files worth a clue, without opening each one.
 * It skips whole heavy folders instead of walking into them only to reject
 * every file.
 *
 * visitFileFailed = continue, not fail: the walk reads what it can rather than
 * stopping at the first unreadable path.
 */
class FolderWalk internal constructor(
    private val root: Path,
    private val found: MutableList<Path>,
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The root itself arrives here: a project can live in a folder called
        // `build` or `dist`, and skipping our own starting point would stop the
        // scan the moment it began, which is a quiet way to find nothing.
        // Only children decide to be skipped.
        if (dir != root && dir.fileName.toString() in FolderClues.SKIPPED) {
            return FileVisitResult.SKIP_SUBTREE
        }
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (attrs.isRegularFile && attrs.size() <= FolderClues.MAX_BYTES) {
            val path = root.relativize(file).toString().replace('\\', '/')
            if (FolderClues.wanted(path)) found.add(file)
        }
        // Stop the walk once enough files have been collected
        return if (found.size >= FolderClues.MAX_FILES) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
        FileVisitResult.CONTINUE
}
