package com.altatix.cloud.keys

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isRegularFile
import kotlin.io.path.moveTo

class CloudKeyStore(private val file: Path) {

    operator fun get(connection: String): StoredKeys? = load()[connection]

    fun put(connection: String, keys: StoredKeys) = save(load() + (connection to keys))

    fun remove(connection: String) {
        val all = load()
        if (connection in all) save(all - connection)
    }

    private fun load(): Map<String, StoredKeys> =
        try {
            if (file.isRegularFile()) Json.mapper.readValue(Files.readString(file), Saved::class.java).connections else emptyMap()
        } catch (e: Exception) {
            // An unreadable file is treated as empty; the next save overwrites it.
            System.err.println("Ignoring ${file.fileName}: it could not be read (${e::class.simpleName}).")
            emptyMap()
        }

    private fun save(all: Map<String, StoredKeys>) {
        if (all.isEmpty()) {
            file.deleteIfExists()
            return
        }
        file.toAbsolutePath().parent.createDirectories()

        // Build the file privately, then atomically swap it in, so it is never observable readable-by-
        // others and never torn by a crash mid-write. POSIX creates it 0600; where that fails, the file
        // is created with the filesystem's defaults. The temp file lands in the destination directory,
        // so the move is a rename and never a copy.
        val temp = file.resolveSibling("${file.fileName}.tmp")
        temp.deleteIfExists()
        runCatching {
            temp.createFile(PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        }.onFailure {
            temp.createFile()
        }
        Files.writeString(temp, Json.write(Saved(all)))
        temp.moveTo(file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    data class Saved(val connections: Map<String, StoredKeys> = emptyMap())
}
