/*
 * Shows the person a question with answers to click, and has the model wait for their choice. call
 * checks the question and the choices, then returns three things: a text for the model, the
 * question as the result's second value, and a `choices` widget whose data carries both. The hint
 * tells the model to stop, since the person's answer comes as their next message, not as this
 * tool's result.
 */
package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Puts a question in the chat with the answers the person may click. */
class ShowChoicesTool : AiTool {
    override val name = "show_choices"
    override val title = "Asking the person"
    override val description =
        "Ask the person a question with a few answers to click, when you cannot go on without their choice."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("question", "The question, in one sentence.")
            .addProperty(
                "choices",
                JsonArraySchema.builder()
                    .description("The answers to click, short.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .required("question", "choices")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val question = string(args, "question") ?: throw ToolFailure("question is required.")
        // Choices are trimmed and blank ones dropped: ["Yes", " ", ""] leaves one choice. A list
        // with only blanks fails like a missing one.
        val choices =
            args.get("choices")?.takeIf { it.isArray }
                ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) }
                .orEmpty()
        if (choices.isEmpty()) throw ToolFailure("choices is required: give the answers to click.")
        // The count and list in the text are the choices left after that filtering, the same ones
        // the widget shows.
        return ToolResult(
            "The person now sees the question with ${choices.size} choices: ${choices.joinToString("; ")}.",
            question,
            widget = WidgetResponse(
                Widgets.id(context),
                "choices",
                question,
                mapOf("question" to question, "choices" to choices),
            ),
            hint = "stop here: the person's choice comes as their next message.",
        )
    }
}
