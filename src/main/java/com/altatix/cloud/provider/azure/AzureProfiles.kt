/*
 * Turns the Azure CLI profile file and the environment variables into CloudProfileResponse
 * entries. all() gives one entry per subscription in the file that has a non-blank id, then adds
 * one service-principal entry when the environment credentials are complete. tenant() looks up a
 * subscription's tenant in the same file. Both go through read(), which reads the file again on
 * every call and returns null if the file is missing or anything fails, so callers get empty
 * results instead of exceptions.
 */
package com.altatix.cloud.provider.azure

import com.altatix.client.Json
import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.cloud.CloudEnvironment
import java.nio.file.Files
import tools.jackson.databind.JsonNode

/**
 * The profiles on hand: each subscription the `az` CLI knows about, read from
 * azureProfile.json, plus a service principal configured in the environment.
 */
class AzureProfiles(private val environment: CloudEnvironment) {

  /**
   * File subscriptions always come first, and at most one environment entry follows them.
   */
  fun all(): List<CloudProfileResponse> = subscriptions() + listOfNotNull(servicePrincipal())

  fun tenant(subscription: String): String? {
    // Returns null when the file is missing, cannot be parsed, or has no subscriptions. If ids
    // repeat, the first match wins.
    val subscriptions = read()?.get("subscriptions") ?: return null
    return subscriptions.firstOrNull { it["id"]?.asString() == subscription }?.get("tenantId")?.asString()
  }

  private fun subscriptions(): List<CloudProfileResponse> {
    val subscriptions = read()?.get("subscriptions") ?: return emptyList()
    return subscriptions.mapNotNull { node ->
      val id = node["id"]?.asString()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
      val name = node["name"]?.asString() ?: id
      val user = node["user"]
      val tenant = node["tenantId"]?.asString()
      // Example: a subscription named Dev with isDefault true and state Enabled gets the label
      // "Dev (default)" and session "unknown". Any other state, or none, gives session "none".
      // signIn adds --tenant only when tenantId is present.
      CloudProfileResponse(
        provider = "azure",
        ref = id,
        label = if (node["isDefault"]?.asBoolean() == true) "$name (default)" else name,
        kind = "az",
        account = id,
        principal = user?.get("name")?.asString(),
        session = if (node["state"]?.asString() == "Enabled") "unknown" else "none",
        source = "~/.azure/azureProfile.json",
        signIn = if (tenant != null) "az login --tenant $tenant" else "az login",
      )
    }
  }

  /**
   * A service principal from AZURE_CLIENT_ID, AZURE_TENANT_ID and
   * AZURE_CLIENT_SECRET; null unless all three are set.
   */
  private fun servicePrincipal(): CloudProfileResponse? {
    // orEmpty makes a missing variable and a blank one count the same. If there is no client id,
    // the method returns before checking the other two.
    val id = environment.env["AZURE_CLIENT_ID"].orEmpty().takeIf { it.isNotBlank() } ?: return null
    val tenant = environment.env["AZURE_TENANT_ID"].orEmpty()
    val secret = environment.env["AZURE_CLIENT_SECRET"].orEmpty()
    if (tenant.isBlank() || secret.isBlank()) return null

    // account is AZURE_SUBSCRIPTION_ID as given, so it may be null, and this entry sets no signIn.
    return CloudProfileResponse(
      provider = "azure",
      ref = ENVIRONMENT,
      label = "Service principal in the environment",
      kind = "service-principal",
      account = environment.env["AZURE_SUBSCRIPTION_ID"],
      principal = id,
      session = "unknown",
      source = "AZURE_CLIENT_ID",
    )
  }

  private fun read(): JsonNode? {
    return try {
      val file = environment.azureConfigDir.resolve("azureProfile.json")
      if (!Files.isRegularFile(file)) return null

      // Strips a leading byte-order mark, which would otherwise leave a character in front of the
      // JSON text.
      Json.mapper.readTree(Files.readString(file).removePrefix("\uFEFF"))
    } catch (_: Throwable) {
      null
    }
  }

  companion object {
    /**
     * The ref value given to the service-principal entry built from environment variables.
     */
    const val ENVIRONMENT = "environment"
  }
}
