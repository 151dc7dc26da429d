/*
 * Runs one discovery through CloudManager and turns its profiles, folder clues, suggestions and
 * installed-tool flags into plain text the chat agent can read. The call takes no arguments and
 * makes a single discover() pass. It then writes four sections in a fixed order, and each section
 * has a fallback line when it is empty, so the model still sees every heading.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.cloud.CloudManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lists the cloud sign-ins on this machine, ranked for the open folder, what the folder says about where it deploys,
 * what to suggest, and which cloud tools are installed.
 */
class CloudSignInsTool(private val cloud: CloudManager) : AiTool {

    override val name = "cloud_sign_ins"
    override val title = "Looking for cloud sign-ins"
    override val description =
        "List every cloud sign-in on this machine (AWS profiles and SSO sessions, gcloud accounts and " +
            "Application Default Credentials, az subscriptions, keys in the environment) ranked for the open " +
            "folder, what the folder says about where it deploys (Terraform providers and backends, ARNs, " +
            ".envrc, CI), and which cloud tools are installed. Names and facts only: never a key or token."
    override val parameters = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val found = cloud.discover()
        val text = buildString {
            appendLine("Sign-ins on this machine, best fit for the folder first (${found.profiles.size}):")
            if (found.profiles.isEmpty()) {
                appendLine("- none")
            } else {
                // No sorting happens here: the best-fit-first order that the heading promises is
                // the order discover() returns, and CloudTools.line formats each entry.
                found.profiles.forEach { appendLine(CloudTools.line(it)) }
            }
            appendLine("\nWhat the open folder says (${found.clues.size}):")
            if (found.clues.isEmpty()) {
                appendLine("- nothing about a cloud")
            } else {
                found.clues.forEach { appendLine("- ${it.provider} ${it.kind}: ${it.summary} (${it.file}:${it.line})") }
            }
            appendLine("\nSuggested: " + found.suggested.ifEmpty { listOf("none") }.joinToString())
            append("Installed tools: ")
            // A map of aws=true, az=false renders as "aws yes, az no"; using append rather than
            // appendLine leaves the text without a trailing newline.
            append(found.tools.entries.joinToString { (tool, there) -> "$tool ${if (there) "yes" else "no"}" })
        }
        // The second value is a short count summary, for example "3 sign-ins, 2 clues".
        return ToolResult(text, "${found.profiles.size} sign-ins, ${found.clues.size} clues")
    }
}
