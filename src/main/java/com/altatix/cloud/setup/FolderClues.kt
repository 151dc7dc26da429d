/*
 * Scans a project tree for hints about which AWS, GCP and Azure accounts, projects, regions,
 * profiles, roles and state stores it uses, and returns them as CloudClueResponse records. read
 * takes the sorted paths from files, reads each one as text and sends it by name or path to one of
 * four line-based extractors, which all append to one shared list. terraform first cuts provider
 * and backend blocks out with blocks, looks up keys in them with terraformValue, and then scans
 * every line for ARNs. The list is deduplicated at the end, so a repeated hint in one file is kept
 * once, at its earliest line.
 */
package com.altatix.cloud.setup

import com.altatix.client.response.cloud.CloudClueResponse
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads a project's files and pulls out cloud clues.
 *
 * This pass is only file reads: nothing runs. Each file is matched on its name
 * and parsed line by line with regexes, not a full parser.
 *
 * The `file` field is relative to the project root.
 */
object FolderClues {
    /**
     * Group 1 is the 12-digit account field. The region field may be empty, so
     * "arn:aws:iam::123456789012:role/x" gives 123456789012, and partitions such as aws-cn also
     * match.
     */
    private val ARN = Regex("""arn:aws[a-z-]*:[a-z0-9-]+:[a-z0-9-]*:(\d{12}):""")

    private val SECRET_NAMES = setOf(
        "AWS_ACCESS_KEY_ID",
        "AWS_SECRET_ACCESS_KEY",
        "AWS_SESSION_TOKEN",
        "GOOGLE_APPLICATION_CREDENTIALS",
        "AZURE_CLIENT_SECRET",
        "ARM_CLIENT_SECRET",
        "ARM_ACCESS_KEY",
    )

    /**
     * The provider is chosen by name prefix: GOOGLE_APPLICATION_CREDENTIALS maps to gcp, and every
     * AZURE_ or ARM_ name falls through to azure. A new secret name with another prefix would also
     * become azure unless a branch is added.
     */
    private val PROVIDER_OF_SECRET = SECRET_NAMES.associateWith {
        when {
            it.startsWith("AWS") -> "aws"
            it.startsWith("GOOGLE") -> "gcp"
            else -> "azure"
        }
    }

    // Vendored, generated and tool directory names.
    internal val SKIPPED = setOf(
        ".git", "node_modules", ".terraform", "build", "dist", "target",
        ".gradle", ".idea", "vendor", ".venv", "venv", "__pycache__",
        ".next", ".turbo", "out", "coverage",
    )

    /**
     * Passed to walkFileTree, where root is depth 0. A file eight levels down is still visited,
     * but directories at that depth are not opened.
     */
    private const val MAX_DEPTH = 8
    internal const val MAX_FILES = 2000
    internal const val MAX_BYTES = 512 * 1024L

    fun read(root: Path): List<CloudClueResponse> {
        val clues = mutableListOf<CloudClueResponse>()
        for (file in files(root)) {
            // readString decodes UTF-8 and throws on malformed input or I/O errors, so such files
            // are skipped and do not stop the scan.
            val text = runCatching { Files.readString(file) }.getOrNull() ?: continue
            // Forward slashes keep the ".github/workflows/" test and the reported file the same on
            // Windows.
            val path = root.relativize(file).toString().replace('\\', '/')
            val name = file.fileName.toString()
            // The first matching branch wins and files matching none are ignored. Unlike wanted,
            // this branch sends any file under .github/workflows/ to ci, whatever its extension.
            when {
                name.endsWith(".tf") -> terraform(path, text, clues)
                name == ".envrc" || name == ".env" || name.startsWith(".env.") -> environment(path, text, clues)
                path.startsWith(".github/workflows/") || name == ".gitlab-ci.yml" ||
                    name == "bitbucket-pipelines.yml" -> ci(path, text, clues)
                name == "samconfig.toml" || name == "serverless.yml" || name == "serverless.yaml" ->
                    serverless(path, text, clues)
            }
        }
        // distinctBy keeps the first occurrence. Files arrive sorted and lines in order, so the
        // earliest line of a duplicate survives.
        return clues.distinctBy { listOf(it.provider, it.kind, it.summary, it.file) }
    }

    private fun terraform(file: String, text: String, clues: MutableList<CloudClueResponse>) {
        val lines = text.lines()
        for ((header, startLine, body) in blocks(lines)) {
            when {
                // matches needs the whole header, which blocks has reduced to single spaces, so
                // provider   "aws" still matches here.
                Regex("""provider\s+"aws"""").matches(header) -> {
                    terraformValue(body, "profile")?.let { (value, at) ->
                        clues.add(CloudClueResponse("aws", "profile", "profile = \"$value\"", file, at, profile = value))
                    }
                    terraformValue(body, "region")?.let { (value, at) ->
                        clues.add(CloudClueResponse("aws", "region", "region = \"$value\"", file, at, region = value))
                    }
                    // The list must sit on one line. For example, allowed_account_ids =
                    // ["111111111111", "222222222222"] yields two clues, both on line n.
                    for ((n, line) in body) {
                        val ids = Regex("""allowed_account_ids\s*=\s*\[([^\]]*)]""").find(line)?.groupValues?.get(1) ?: continue
                        for (id in Regex("\\d{12}").findAll(ids)) {
                            clues.add(CloudClueResponse(
                                "aws", "account", "allowed_account_ids has ${id.value}", file, n, identifier = id.value,
                            ))
                        }
                    }
                }
                Regex("""backend\s+"s3"""").matches(header) -> {
                    // Region and profile come from the same block wherever their lines sit, and
                    // the profile is also reported separately below.
                    terraformValue(body, "bucket")?.let { (bucket, at) ->
                        val region = terraformValue(body, "region")?.first
                        val profile = terraformValue(body, "profile")?.first
                        clues.add(CloudClueResponse(
                            "aws", "state", "state in s3://$bucket", file, at,
                            region = region, profile = profile,
                        ))
                    }
                    terraformValue(body, "profile")?.let { (value, at) ->
                        clues.add(CloudClueResponse(
                            "aws", "profile", "state backend profile = \"$value\"", file, at, profile = value,
                        ))
                    }
                }
                Regex("""provider\s+"google(-beta)?"""").matches(header) -> {
                    terraformValue(body, "project")?.let { (value, at) ->
                        clues.add(CloudClueResponse("gcp", "project", "project = \"$value\"", file, at, identifier = value))
                    }
                    terraformValue(body, "region")?.let { (value, at) ->
                        clues.add(CloudClueResponse("gcp", "region", "region = \"$value\"", file, at, region = value))
                    }
                }
                Regex("""backend\s+"gcs"""").matches(header) -> {
                    terraformValue(body, "bucket")?.let { (value, at) ->
                        clues.add(CloudClueResponse("gcp", "state", "state in gs://$value", file, at))
                    }
                }
                Regex("""provider\s+"azurerm"""").matches(header) -> {
                    terraformValue(body, "subscription_id")?.let { (value, at) ->
                        clues.add(CloudClueResponse(
                            "azure", "subscription", "subscription_id = \"$value\"", file, at, identifier = value,
                        ))
                    }
                }
                Regex("""backend\s+"azurerm"""").matches(header) -> {
                    terraformValue(body, "subscription_id")?.let { (value, at) ->
                        clues.add(CloudClueResponse(
                            "azure", "subscription", "state backend subscription_id = \"$value\"",
                            file, at, identifier = value,
                        ))
                    }
                    terraformValue(body, "storage_account_name")?.let { (value, at) ->
                        clues.add(CloudClueResponse("azure", "state", "state in storage account $value", file, at))
                    }
                }
            }
        }
        // Account ids from ARNs on any line that is not a comment.
        for ((i, line) in lines.withIndex()) {
            // Only whole-line comments are skipped; a trailing comment after code is still
            // scanned.
            if (line.trimStart().startsWith("#") || line.trimStart().startsWith("//")) continue
            for (arn in ARN.findAll(line)) {
                clues.add(CloudClueResponse(
                    "aws", "account", "an ARN in account ${arn.groupValues[1]}", file, i + 1,
                    identifier = arn.groupValues[1],
                ))
            }
        }
    }

    private fun environment(file: String, text: String, clues: MutableList<CloudClueResponse>) {
        for ((i, line) in text.lines().withIndex()) {
            // Only upper-case names are taken, with an optional export prefix; lower-case keys are
            // ignored.
            val match = Regex("""^\s*(?:export\s+)?([A-Z][A-Z0-9_]*)\s*=\s*(.*)$""").find(line) ?: continue
            val name = match.groupValues[1]
            val at = i + 1
            // Only the name of a secret leaves this method, never its value.
            if (name in SECRET_NAMES) {
                // getValue cannot miss here, because the map was built from the same set the name
                // was just checked against.
                clues.add(CloudClueResponse(PROVIDER_OF_SECRET.getValue(name), "secret-name", "$name is set here", file, at))
                continue
            }
            // Surrounding whitespace and any run of quotes are stripped, so AWS_PROFILE="dev"
            // gives dev. A trailing # comment stays in the value.
            val value = match.groupValues[2].trim().trim('"', '\'')
            // A value holding $, such as AWS_REGION=$REGION, is a reference rather than a literal,
            // so it is dropped.
            if (value.isEmpty() || '$' in value) continue
            when (name) {
                "AWS_PROFILE" -> clues.add(CloudClueResponse("aws", "profile", "$name=$value", file, at, profile = value))
                "AWS_REGION", "AWS_DEFAULT_REGION" -> clues.add(CloudClueResponse("aws", "region", "$name=$value", file, at, region = value))
                "GOOGLE_CLOUD_PROJECT", "CLOUDSDK_CORE_PROJECT", "GCP_PROJECT", "GCLOUD_PROJECT" ->
                    clues.add(CloudClueResponse("gcp", "project", "$name=$value", file, at, identifier = value))
                "CLOUDSDK_COMPUTE_REGION" -> clues.add(CloudClueResponse("gcp", "region", "$name=$value", file, at, region = value))
                "AZURE_SUBSCRIPTION_ID", "ARM_SUBSCRIPTION_ID" ->
                    clues.add(CloudClueResponse("azure", "subscription", "$name=$value", file, at, identifier = value))
            }
        }
    }

    private fun ci(file: String, text: String, clues: MutableList<CloudClueResponse>) {
        for ((i, line) in text.lines().withIndex()) {
            // The check covers the whole line, so any match on a line that also holds an
            // expression is lost.
            if ("\${{" in line) continue // lines with `${{ }}` expressions are skipped
            val at = i + 1
            // The summary carries the full role ARN, while identifier carries only its account id
            // from group 2.
            Regex("""role-to-assume:\s*['"]?(arn:aws:iam::(\d{12}):role/[\w+=,.@/-]+)""").find(line)?.let {
                clues.add(CloudClueResponse("aws", "role", "assumes ${it.groupValues[1]}", file, at, identifier = it.groupValues[2]))
            }
            // Matches forms such as us-east-1, ap-southeast-2 and us-gov-west-1, but only with a
            // single trailing digit.
            Regex("""aws-region:\s*['"]?([a-z]{2}(?:-[a-z]+)+-\d)""").find(line)?.let {
                clues.add(CloudClueResponse("aws", "region", "aws-region: ${it.groupValues[1]}", file, at, region = it.groupValues[1]))
            }
            // Accepts 6 to 30 characters that start with a letter and do not end with a hyphen.
            // The id must also end the line, so a trailing comment prevents the match.
            Regex("""project_id:\s*['"]?([a-z][a-z0-9-]{4,28}[a-z0-9])['"]?\s*$""").find(line)?.let {
                clues.add(CloudClueResponse("gcp", "project", "project_id: ${it.groupValues[1]}", file, at, identifier = it.groupValues[1]))
            }
            // Any 36 characters of hex digits and hyphens are accepted; the hyphen positions are
            // not checked.
            Regex("""subscription-id:\s*['"]?([0-9a-f-]{36})""").find(line)?.let {
                clues.add(CloudClueResponse("azure", "subscription", "subscription-id: ${it.groupValues[1]}", file, at, identifier = it.groupValues[1]))
            }
        }
    }

    private fun serverless(file: String, text: String, clues: MutableList<CloudClueResponse>) {
        for ((i, line) in text.lines().withIndex()) {
            // This drops ${opt:...} and ${self:...} style variables, along with anything else on
            // that line.
            if ('$' in line) continue
            // Indentation is allowed and both : and = separators are accepted, so nested YAML keys
            // and TOML key = value lines both match.
            Regex("""^\s*profile\s*[:=]\s*['"]?([\w.-]+)['"]?\s*$""").find(line)?.let {
                clues.add(CloudClueResponse("aws", "profile", "profile ${it.groupValues[1]}", file, i + 1, profile = it.groupValues[1]))
            }
            Regex("""^\s*region\s*[:=]\s*['"]?([a-z]{2}(?:-[a-z]+)+-\d)['"]?\s*$""").find(line)?.let {
                clues.add(CloudClueResponse("aws", "region", "region ${it.groupValues[1]}", file, i + 1, region = it.groupValues[1]))
            }
        }
    }

    /** Each `provider`/`backend` block as its header, its 1-based start line and its numbered body lines. */
    private fun blocks(lines: List<String>): List<Triple<String, Int, List<Pair<Int, String>>>> {
        val out = mutableListOf<Triple<String, Int, List<Pair<Int, String>>>>()
        var i = 0
        while (i < lines.size) {
            // The opening brace must be on the header line; a brace on the next line means the
            // block is not found.
            val header = Regex("""^\s*((?:provider|backend)\s+"[\w-]+")\s*\{""").find(lines[i])
            if (header == null) {
                i++
                continue
            }
            // Braces are counted on every line, header included, even inside strings or comments.
            // provider "aws" {, region = "x", } gives depths 1, 1, 0 and a three-line body, while
            // backend "s3" {} ends after one line.
            var depth = 0
            val body = mutableListOf<Pair<Int, String>>()
            var j = i
            while (j < lines.size) {
                depth += lines[j].count { it == '{' } - lines[j].count { it == '}' }
                // The header line is part of the body, but terraformValue anchors keys at line
                // start, so the header line never matches a key.
                body.add(j + 1 to lines[j])
                j++
                if (depth <= 0) break
            }
            out.add(Triple(header.groupValues[1].replace(Regex("\\s+"), " "), i + 1, body))
            // Scanning resumes after the block, so headers inside it are not detected. An unclosed
            // block runs to the end of the file.
            i = j
        }
        return out
    }

    private fun files(root: Path): List<Path> {
        if (!Files.isDirectory(root)) return emptyList()
        val found = mutableListOf<Path>()
        // The empty option set means symbolic links are not followed.
        Files.walkFileTree(
            root,
            emptySet(),
            MAX_DEPTH,
            FolderWalk(root, found)
        )
        // Sorting gives a stable order across runs, and that order decides which duplicate read
        // keeps.
        return found.sorted()
    }

    /**
     * Expects a relative path with forward slashes. Workflow files must end in .yml or .yaml here,
     * which is stricter than read's dispatch.
     */
    internal fun wanted(path: String): Boolean {
        val name = path.substringAfterLast('/')
        return name.endsWith(".tf") || name == ".envrc" || name == ".env" || name.startsWith(".env.") ||
            (path.startsWith(".github/workflows/") && (name.endsWith(".yml") || name.endsWith(".yaml"))) ||
            name == ".gitlab-ci.yml" || name == "bitbucket-pipelines.yml" ||
            name == "samconfig.toml" || name == "serverless.yml" || name == "serverless.yaml"
    }

    /** The first `key = "value"` line in a block body with its line number, skipping interpolated values. */
    private fun terraformValue(body: List<Pair<Int, String>>, key: String): Pair<String, Int>? {
        for ((n, line) in body) {
            // The key is inserted raw into the pattern, and the plain identifiers used here need
            // no escaping. The character class excludes quotes and $, so "${var.region}" and ""
            // are passed over, and a later literal line is still found.
            val match = Regex("""^\s*$key\s*=\s*"([^"${'$'}]+)"""").find(line) ?: continue
            return match.groupValues[1] to n
        }
        return null
    }
}
