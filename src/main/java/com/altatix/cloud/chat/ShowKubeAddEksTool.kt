/*
 * Proposes, but never runs, adding an EKS cluster to the person's kubeconfig. call requires
 * cluster, region and profile, and checks only the profile, against the profiles the cloud manager
 * discovers on this machine. It then returns a `kube_add_eks` card that carries the values. The
 * tool itself runs nothing. Its hint tells the model to stop, since the person acts on the card
 * and reports back in their next message.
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
 * Puts a card in the chat that adds an EKS cluster to the kubeconfig (`aws eks update-kubeconfig`)
 * when the person clicks it.
 */
class ShowKubeAddEksTool(
    private val cloud: CloudManager,
) : AiTool {
    override val name = "show_kube_add_eks"
    override val title = "Proposing a cluster"
    override val description =
        "Put a card in the chat that adds an EKS cluster to the person's kubeconfig when they click it " +
            "(aws eks update-kubeconfig, signed in as an AWS profile), so the Kubernetes tab and kubectl " +
            "reach it. Use the profile of the connection that reaches the cluster's account. You cannot run it yourself."
    override val parameters =
        JsonObjectSchema
            .builder()
            .addStringProperty("cluster", "The EKS cluster's name, as cloud_inventory listed it.")
            .addStringProperty("region", "The cluster's region.")
            .addStringProperty("profile", "The AWS profile to sign in as, a ref as cloud_sign_ins gave it.")
            .addStringProperty("why", "One sentence: why this cluster and profile.")
            .required("cluster", "region", "profile", "why")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // Cluster and region are only checked for presence; they go into the card as given.
        val cluster = string(args, "cluster") ?: throw ToolFailure("cluster is required.")
        val region = string(args, "region") ?: throw ToolFailure("region is required.")
        val profile = string(args, "profile") ?: throw ToolFailure("profile is required.")
        // The profile must match a discovered profile whose provider is `aws` and whose ref is
        // exactly the one given. A profile of another provider with the same ref fails, and so
        // does a ref that differs only in case. discover is called on each call.
        cloud.discover().profiles.firstOrNull { it.provider == "aws" && it.ref == profile }
            ?: throw ToolFailure(
                "There is no AWS profile `$profile` on this machine.",
                "use an aws ref exactly as cloud_sign_ins gave it.",
            )
        // `why` is read without a check, so when it is absent its entry in the card's data is
        // null.
        return ToolResult(
            "The person now sees a card to add EKS cluster `$cluster` in $region to the kubeconfig as AWS profile $profile.",
            cluster,
            widget =
                WidgetResponse(
                    widgetId = Widgets.id(context),
                    kind = "kube_add_eks",
                    title = "Add cluster: $cluster",
                    data =
                        mapOf(
                            "cluster" to cluster,
                            "region" to region,
                            "profile" to profile,
                            "why" to string(args, "why"),
                        ),
                ),
            hint = "stop here: the person adds the cluster from the card, and says so in their next message.",
        )
    }
}
