/*
 * Offers a click-to-run login card for one cloud sign-in found on this machine. It looks up a
 * discovered profile by exact provider and ref, takes that profile's sign-in command, and returns
 * a result carrying a cloud_sign_in widget. The widget holds the command, and the hint tells the
 * agent to stop. A missing argument, an unknown profile or a profile without a command ends the
 * call with a ToolFailure before any widget is built.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse
import com.altatix.cloud.CloudManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Puts a card in the chat that runs a sign-in's own login command when the person clicks it.
 */
class ShowCloudSignInTool(
    private val cloud: CloudManager,
) : AiTool {
    override val name = "show_cloud_sign_in"
    override val title = "Proposing a sign-in"
    override val description =
        "Put a card in the chat that runs a sign-in's own login command (aws sso login, gcloud auth login, " +
            "az login) when the person clicks it; their browser opens for them to approve. Use it for a " +
            "sign-in whose session is expired or none. You cannot run it yourself."
    override val parameters =
        JsonObjectSchema
            .builder()
            .addStringProperty("provider", "aws, gcp or azure.")
            .addStringProperty("ref", "The sign-in's ref, as cloud_sign_ins gave it.")
            .addStringProperty("why", "One sentence: why this sign-in.")
            .required("provider", "ref", "why")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // Both lookups fail fast, so the discovery below runs only once provider and ref are
        // present.
        val provider = string(args, "provider") ?: throw ToolFailure("provider is required.")
        val ref = string(args, "ref") ?: throw ToolFailure("ref is required.")
        // Discovery runs on every call, and both provider and ref must match exactly; a ref that
        // differs in case or spelling falls through to the failure with its correction hint.
        val profile =
            cloud.discover().profiles.firstOrNull { it.provider == provider && it.ref == ref }
                ?: throw ToolFailure(
                    "There is no $provider sign-in `$ref` on this machine.",
                    "use a ref exactly as cloud_sign_ins gave it.",
                )
        // A profile without a signIn command authenticates some other way, named by its kind, so
        // no card can run it.
        val command =
            profile.signIn ?: throw ToolFailure(
                "${profile.label} has no sign-in command: it signs in with ${profile.kind}.",
            )
        return ToolResult(
            "The person now sees a card to run `$command`.",
            command,
            widget =
                WidgetResponse(
                    widgetId = Widgets.id(context),
                    kind = "cloud_sign_in",
                    title = "Sign in: ${profile.label}",
                    data =
                        mapOf(
                            "provider" to provider,
                            "ref" to ref,
                            "label" to profile.label,
                            "command" to command,
                            "why" to string(args, "why"),
                        ),
                ),
            hint = "stop here: the person signs in from the card, and says so in their next message.",
        )
    }
}
