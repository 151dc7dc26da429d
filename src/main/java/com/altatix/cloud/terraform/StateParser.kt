package com.altatix.cloud.terraform

import com.altatix.client.Json
import com.altatix.client.response.cloud.TerraformStateInstance
import com.altatix.client.response.cloud.TerraformStateOutput
import com.altatix.client.response.cloud.TerraformStateResource
import com.altatix.cloud.CloudException
import com.altatix.cloud.provider.Redaction
import tools.jackson.databind.JsonNode

/**
 * Reads a Terraform state file (format version 4, Terraform 0.12 and later) into a readable
 * summary: the resources, their keys, their attributes, and the outputs.
 *
 * Attributes are filtered three ways, in this order:
 *
 *  1. Anything the state itself marks sensitive (`sensitive_attributes`).
 *  2. Any attribute whose *name* looks like a secret, however the provider classified it.
 *  3. The surviving values are run through [Redaction.mask], so a kept value that happens
 *     to be a token is still cut down.
 */
object StateParser {
    /** The parsed state; `hidden` counts the values that were hidden or masked. */
    data class Parsed(
        val serial: Long?,
        val terraformVersion: String?,
        val lineage: String?,
        val resources: List<TerraformStateResource>,
        val outputs: List<TerraformStateOutput>,
        val hidden: Int,
    )

    const val HIDDEN = "‹hidden›"
    private const val SHOWN = 600

    fun parse(text: String): Parsed {
        val root = runCatching { Json.mapper.readTree(text) }.getOrNull()
            ?: throw CloudException(422, "That is not a Terraform state file: it does not read as JSON.")

        // Only format 4 and later is read.
        val version = root.path("version").asInt(0)
        if (version < 4) {
            throw CloudException(
                422,
                "This state is format $version; reading it is built for format 4 " +
                    "(Terraform 0.12 and later).",
            )
        }

        var hidden = 0

        val resources = root.path("resources").items().map { resource ->
            val mode = resource.path("mode").asString("managed")
            val type = resource.path("type").asString("")
            val name = resource.path("name").asString("")
            val module = resource.path("module").asString("").ifEmpty { null }
            val address = listOfNotNull(module, if (mode == "data") "data" else null, "$type.$name")
                .joinToString(".")

            val instances = resource.path("instances").items().map { instance ->
                // The state records, per instance, exactly which attributes it marks sensitive.
                val sensitive = sensitiveNames(instance.path("sensitive_attributes"))

                val attributes = LinkedHashMap<String, String>()
                for ((key, value) in instance.path("attributes").properties()) {
                    if (value.isNull) continue
                    if (key in sensitive || Redaction.secretName(key)) {
                        hidden++
                        attributes[key] = HIDDEN
                        continue
                    }
                    if (value.isValueNode) {
                        val masked = Redaction.mask(value.asString())
                        if (masked != value.asString()) hidden++
                        attributes[key] = clip(masked)
                    } else {
                        // Nested values go through the redactor too.
                        val counter = mutableListOf<Any?>()
                        val cleaned = Redaction.clean(Json.mapper.treeToValue(value, Any::class.java), counter)
                        hidden += counter.size
                        if (cleaned != null) attributes[key] = clip(Json.mapper.writeValueAsString(cleaned))
                    }
                }

                TerraformStateInstance(
                    key = instance.path("index_key").let {
                        when {
                            it.isMissingNode || it.isNull -> null
                            it.isNumber -> it.asString()
                            else -> "\"${it.asString()}\""
                        }
                    },
                    id = attributes["id"]?.takeIf { it != HIDDEN },
                    identifiers = attributes,
                )
            }

            TerraformStateResource(
                address = address,
                mode = mode,
                type = type,
                name = name,
                module = module,
                provider = provider(resource.path("provider").asString("")),
                instances = instances,
            )
        }

        val masked = mutableListOf<Any?>()
        val outputs = root.path("outputs").properties().map { (name, output) ->
            val sensitive = output.path("sensitive").asBoolean(false)
            val value = output.path("value")
            val shown = when {
                sensitive -> { hidden++; HIDDEN }
                value.isValueNode -> Redaction.mask(value.asString()).also { if (it != value.asString()) hidden++ }
                else -> Json.mapper.writeValueAsString(
                    Redaction.clean(Json.mapper.treeToValue(value, Any::class.java), masked),
                )
            }
            TerraformStateOutput(name, clip(shown), sensitive)
        }

        val serial = root.path("serial").let { if (it.isNumber) it.asLong() else null }
        return Parsed(
            serial = serial,
            terraformVersion = root.path("terraform_version").asString("").ifEmpty { null },
            lineage = root.path("lineage").asString("").ifEmpty { null },
            resources = resources,
            outputs = outputs,
            hidden = hidden + masked.size,
        )
    }

    /** `sensitive_attributes` is a list of paths, each a list of steps. Only top-level names matter here. */
    private fun sensitiveNames(paths: JsonNode): Set<String> =
        paths.items().mapNotNull { path ->
            path.items().firstOrNull()?.takeIf { it.path("type").asString("") == "get_attr" }
                ?.path("value")?.asString()
        }.toSet()

    private fun clip(text: String) =
        if (text.length > SHOWN) text.take(SHOWN) + "…" else text

    private fun JsonNode.items(): List<JsonNode> = iterator().asSequence().toList()

    /** `provider["registry.terraform.io/hashicorp/aws"]` -> `aws`. */
    private fun provider(ref: String) =
        Regex("/([a-z0-9-]+)\"]").find(ref)?.groupValues?.get(1) ?: ref
}
