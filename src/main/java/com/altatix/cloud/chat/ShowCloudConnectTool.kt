/*
 * Proposes a cloud connection by putting a card in the chat; nothing is connected here. `call`
 * checks that the named sign-in exists among `cloud.discover().profiles`, cleans the region list,
 * and packs the arguments with the profile's account, principal and session into a `cloud_connect`
 * widget. The returned hint tells the agent to stop, because the person's click on the card
 * produces their next message.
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

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/**
 * A card that connects the chosen sign-in to the open folder when the person clicks it. This call only puts a card
 * in the chat.
 */
class ShowCloudConnectTool(private val cloud: CloudManager) : AiTool {

    override val name = "show_cloud_connect"
    override val title = "Proposing a connection"
    override val description = "Put a card in the chat that connects a sign-in for the open folder when the person"
        .plus(" clicks it: one identity call, then an access check. Propose the sign-in that fits the folder;")
        .plus(" regions and the project or subscription default to the folder's and the sign-in's.")

    /**
     * The schema marks `provider`, `ref`, `name` and `why` as required, but `call` itself rejects
     * only a missing `provider` or `ref`. A missing `name` falls back to the profile label, and a
     * missing `why` or `scope` goes into the card data as null.
     */
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("provider", "aws, gcp or azure.")
            .addStringProperty("ref", "The sign-in's ref, as cloud_sign_ins gave it.")
            .addStringProperty("name", "A short name for the connection: `Shop prod`.")
            .addProperty("regions", JsonArraySchema.builder()
                .description("Regions to read, the folder's first. Empty for the defaults.")
                .items(JsonStringSchema.builder().build()).build())
            .addStringProperty("scope", "The Google Cloud project or Azure subscription, when not the sign-in's own.")
            .addStringProperty("why", "One sentence: why this sign-in, from cloud_sign_ins' reasons.")
            .required("provider", "ref", "name", "why")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val provider = string(args, "provider") ?: throw ToolFailure("provider is required.")
        val ref = string(args, "ref") ?: throw ToolFailure("ref is required.")
        // Discovery runs again on every call, and both `provider` and `ref` must match exactly. So
        // an `aws` provider paired with the ref of a `gcp` profile fails here, and the failure's
        // second text tells the model how to retry.
        val profile = cloud.discover().profiles
            .firstOrNull { it.provider == provider && it.ref == ref }
            ?: throw ToolFailure(
                "There is no $provider sign-in `$ref` on this machine.",
                "use a ref exactly as cloud_sign_ins gave it.",
            )
        // Regions are trimmed and blank ones dropped; a missing or non-array value means the defaults.
        val regions = args.get("regions")?.takeIf { it.isArray }
            ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) }
            ?: emptyList()
        // `regions` like `[" eu-west-1 ", "  "]` arrive in the card as `["eu-west-1"]`. The title
        // and the data's `name` use the same fallback, so both show the profile label when no name
        // is given.
        return ToolResult(
            content = "The person now sees a card to connect ${profile.label}.",
            summary = profile.label,
            widget = WidgetResponse(
                widgetId = Widgets.id(context),
                kind = "cloud_connect",
                title = "Connect: ${string(args, "name") ?: profile.label}",
                data = mapOf(
                    "provider" to provider,
                    "ref" to ref,
                    "name" to (string(args, "name") ?: profile.label),
                    "regions" to regions,
                    "scope" to string(args, "scope"),
                    "why" to string(args, "why"),
                    "account" to profile.account,
                    "principal" to profile.principal,
                    "session" to profile.session,
                ),
            ),
            hint = "stop here: the person connects from the card, and the result comes as their next message.",
        )
    }
}
