/*
 * Gives the model the guidance of skills on request. The description lists every skill's id and
 * summary, so the model knows what it may ask for. Then call matches the asked ids against that
 * same list and returns each found skill's guidance and tool names as one text. Ids that match no
 * skill are dropped without a word, as long as at least one matches.
 */
package com.altatix.chatagent

import com.altatix.ai.session.SessionSkill
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** Gives the model the guidance and tools of skills the session did not start with. */
class RequestSkillsTool(
    private val skills: List<SessionSkill>,
) : AiTool {
    override val name = "request_skills"
    override val title = "Reading guidance"
    override val description =
        "Get the guidance and tools of more skills, by id: " +
            skills.joinToString("; ") { "${it.id} (${it.summary})" } + "."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addProperty(
                "skills",
                JsonArraySchema.builder()
                    .description("The skills' ids.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .required("skills")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Ids are trimmed and blank ones are left out. A missing or non-array `skills` gives an
        // empty list, which fails below with "none asked for".
        val asked =
            args.get("skills")?.takeIf { it.isArray }
                ?.mapNotNull { it.asString()?.trim()?.takeIf(String::isNotBlank) }
                .orEmpty()
        // The order follows the skill list, not the order asked, and an id asked twice gives its
        // skill once: asked ["b", "a", "b"] over skills a, b gives a then b.
        val found = skills.filter { it.id in asked }
        if (found.isEmpty()) {
            throw ToolFailure(
                "No such skill: ${asked.joinToString().ifEmpty { "none asked for" }}.",
                "ask for one of: ${skills.joinToString { it.id }}.",
            )
        }
        // Each skill becomes its guidance, then a line `Tools:` with its tool names in backticks;
        // a blank line separates skills.
        val text =
            found.joinToString("\n\n") { skill ->
                skill.guidance + "\nTools: " + skill.tools.joinToString { "`$it`" }
            }
        return ToolResult(text, "skills: ${found.joinToString { it.id }}")
    }
}
