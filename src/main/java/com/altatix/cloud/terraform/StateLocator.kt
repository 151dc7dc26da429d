package com.altatix.cloud.terraform

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * Works out where a root module keeps its state, reading the backend that is actually in force
 * rather than assuming a file on disk.
 *
 * Two sources, in order of authority:
 *  - `.terraform/terraform.tfstate` is written by `terraform init` and holds the backend that was
 *    last initialised: the truth when it exists.
 *  - the `backend {}` block in the `.tf` files, plus any `backend.hcl` or `.tfbackend` partial config,
 *    is the fallback for a root that has never been initialised.
 */
object StateLocator {
  fun locate(dir: Path): StateLocation {
    val environment = dir.resolve(".terraform/environment")
    val workspace =
      (if (Files.isRegularFile(environment)) environment.readText().trim().takeIf { it.isNotEmpty() } else null)
        ?: "default"
    initialized(dir)?.let { (type, config) ->
      return StateLocation(
        backend(dir, type, config, workspace),
        workspace,
        ".terraform/terraform.tfstate (from terraform init)",
      )
    }
    block(dir)?.let { (type, config, file) ->
      val given = configFiles(dir)
      val merged = config + given.flatMap { it.second.entries }.associate { it.key to it.value }
      val where = (listOf(file) + given.map { it.first }).joinToString(" + ")
      return StateLocation(backend(dir, type, merged, workspace), workspace, where)
    }
    return StateLocation(
      backend(dir, "local", emptyMap(), workspace),
      workspace,
      "no backend block: the local state file",
    )
  }

  fun backend(dir: Path, type: String, config: Map<String, String>, workspace: String): StateBackend =
    when (type) {
      "local" -> {
        val path =
          config["path"]?.let(dir::resolve) ?: dir.resolve("terraform.tfstate")
        StateBackend.Local(
          // A non-default workspace keeps its state beside the configured file, in a directory
          // named for the workspace; the default workspace keeps it right there.
          if (workspace == "default") path
          else dir.resolve(config["workspace_dir"] ?: "terraform.tfstate.d").resolve(workspace).resolve(path.name),
        )
      }
      "s3" -> {
        val bucket = config["bucket"]
        val key = config["key"]
        if (bucket == null || key == null) {
          // Terraform allows the backend block to ship half, the rest arriving at `terraform init`,
          // so we cannot name the object. Say so rather than fail.
          StateBackend.Elsewhere(
            "s3",
            "The s3 backend's ${
              if (bucket == null) "bucket" else "key"
            } is not in the files: it is given at terraform init. " +
              "Run terraform init here once, or add it to a backend.hcl.",
          )
        } else {
          // Terraform keys each non-default workspace by inserting `<prefix>/<workspace>/` ahead of
          // the configured key.
          val stateKey = if (workspace == "default") key else "${config["workspace_key_prefix"] ?: "env:"}/$workspace/$key"
          StateBackend.S3(bucket, stateKey, config["region"], config["profile"])
        }
      }
      else ->
        StateBackend.Elsewhere(
          type,
          "This root keeps its state in a $type backend; reading it is built for S3 and local files.",
        )
    }

  /** The backend `terraform init` last wrote down, or null when the root has never been initialised. */
  private fun initialized(dir: Path): Pair<String, Map<String, String>>? {
    val data = dir.resolve(".terraform/terraform.tfstate")
    if (!Files.isRegularFile(data)) return null
    val backend: JsonNode =
      runCatching { Json.mapper.readTree(data.readText()).path("backend") }.getOrNull()
        ?: return null
    val type = backend.path("type").asString("")
    if (type.isEmpty()) return null
    return type to
      backend
        .path("config")
        .properties()
        .mapNotNull { (k, v) -> if (v.isValueNode && !v.isNull) k to v.asString() else null }
        .toMap()
  }

  /** The first `backend "…" { … }` block found in the `.tf` files, taken in name order. */
  private fun block(dir: Path): Triple<String, Map<String, String>, String>? =
    Files
      .list(dir)
      .use { s -> s.filter { Files.isRegularFile(it) && it.name.endsWith(".tf") }.sorted().toList() }
      .firstNotNullOfOrNull { file ->
        val text = runCatching { file.readText() }.getOrNull() ?: return@firstNotNullOfOrNull null
        val match = BLOCK.find(text) ?: return@firstNotNullOfOrNull null
        // Take the block by brace depth, up to the brace that closes the opening one.
        val open = text.indexOf('{', match.range.first)
        var depth = 0
        var end = open
        while (end < text.length) {
          when (text[end]) {
            '{' -> depth++
            '}' -> if (--depth == 0) break
          }
          end++
        }
        Triple(match.groupValues[1], pairs(text.substring(open + 1, end.coerceAtMost(text.length))), file.name)
      }

  /** `backend.hcl` and `.tfbackend` partial-config files, which supply what the `backend {}` block leaves out. */
  private fun configFiles(dir: Path): List<Pair<String, Map<String, String>>> =
    Files
      .list(dir)
      .use { s ->
        s
          .filter { Files.isRegularFile(it) && (it.name == "backend.hcl" || it.name.endsWith(".tfbackend")) }
          .sorted()
          .toList()
      }.map { it.name to pairs(runCatching { it.readText() }.getOrDefault("")) }

  /** `key = "value"` / `key = value` lines, comments stripped. */
  fun pairs(text: String): Map<String, String> =
    text
      .lineSequence()
      .map { it.substringBefore('#').substringBefore("//").trim() }
      .mapNotNull(PAIR::matchEntire)
      .associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }

  private val BLOCK = Regex("""backend\s+"([a-z0-9_]+)"\s*\{""")
  private val PAIR = Regex("""([A-Za-z0-9_]+)\s*=\s*(?:"([^"]*)"|([A-Za-z0-9_.\-]+))""")
}
