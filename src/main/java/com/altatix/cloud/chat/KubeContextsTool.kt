/*
 * Answers the kube_contexts tool call by turning each context from KubeManager.contexts() into one
 * markdown bullet showing its cluster, sign-in method and any EKS details. The tool keeps no state
 * and asks the manager afresh on each call. When the list is empty, it returns a hint that points
 * the agent to other tools.
 */
package com.altatix.cloud.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.cloud.kube.KubeManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads the kubeconfig's clusters: which context reaches a cluster, signed
 * in how — and, for an EKS one, which AWS profile the app signs in as to
 * reach it.
 */
class KubeContextsTool(private val kube: KubeManager) : AiTool {

    override val name = "kube_contexts"
    override val title = "Reading the kubeconfig"
    override val description =
        "List the Kubernetes clusters the person's kubeconfig names: each " +
            "context's cluster, how it signs in, and for an EKS cluster its " +
            "name, region, account and the AWS profile the app signs in to it " +
            "as. Empty when there is no kubeconfig."
    /**
     * The schema is empty, so the model sends no arguments and args is never read.
     */
    override val parameters = JsonObjectSchema.builder().build()

    // Takes no arguments.
    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val contexts = kube.contexts()
        // This covers both a missing kubeconfig and one with no clusters.
        if (contexts.isEmpty())
            return ToolResult(
                "There is no kubeconfig, or it names no cluster. Find EKS clusters with " +
                    "cloud_inventory (service eks) and propose show_kube_add_eks.",
                "no clusters",
            )
        // The second argument is the short summary, for example "3 clusters".
        return ToolResult(
            contexts.joinToString(
                "\n",
                prefix = "The kubeconfig names ${contexts.size}:\n",
            ) { c ->
                val cur = if (c.current) " (current)" else ""
                // The EKS suffix appears only when eksCluster is set. Region and account are
                // printed exactly as they are.
                val eks = c.eksCluster?.let { " · EKS $it in ${c.eksRegion}, account ${c.account}" } ?: ""
                // The profile suffix is independent of the EKS suffix; either one may appear
                // alone.
                val profile = c.suggestedProfile?.let { " · the app signs in as AWS profile $it" } ?: ""
                "- `${c.name}`$cur: signs in with ${c.auth}$eks$profile"
            },
            "${contexts.size} clusters",
        )
    }
}
