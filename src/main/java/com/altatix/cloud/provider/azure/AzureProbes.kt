/*
 * Builds a fixed, ordered table of thirteen read-only probes, one per resource type, each paired
 * with a request URL template. Every entry goes through probe(), so all of them share one shape:
 * the operation text is "GET " plus the service string, and every probe is marked non-regional.
 * Callers must replace the {s} placeholder with a subscription id before sending a request.
 */
package com.altatix.cloud.provider.azure

import com.altatix.cloud.provider.Probe

/**
 * One list call per Azure resource type, each paired with its ARM request URL.
 * The calls are subscription-wide and ask for a single item.
 */
object AzureProbes {

  val ALL: List<Pair<Probe, String>> = listOf(
    probe("resourcegroups", "Resource groups", "azureresourcegroup", "resourcegroups", "2021-04-01"),
    probe("Microsoft.Network/virtualNetworks", "Virtual networks", "azurevnet",
      "providers/Microsoft.Network/virtualNetworks", "2023-11-01"),
    probe("Microsoft.Web/sites", "App Service and Functions", "azureappservice",
      "providers/Microsoft.Web/sites", "2023-12-01"),
    probe("Microsoft.ContainerService/managedClusters", "AKS", "azureaks",
      "providers/Microsoft.ContainerService/managedClusters", "2024-05-01"),
    probe("Microsoft.App/containerApps", "Container Apps", "azurecontainerapps",
      "providers/Microsoft.App/containerApps", "2024-03-01"),
    probe("Microsoft.Storage/storageAccounts", "Storage accounts", "azurestorage",
      "providers/Microsoft.Storage/storageAccounts", "2023-05-01"),
    probe("Microsoft.Sql/servers", "SQL Database", "azuresql",
      "providers/Microsoft.Sql/servers", "2021-11-01"),
    probe("Microsoft.DBforPostgreSQL/flexibleServers", "PostgreSQL", "azurepostgresql",
      "providers/Microsoft.DBforPostgreSQL/flexibleServers", "2022-12-01"),
    probe("Microsoft.DocumentDB/databaseAccounts", "Cosmos DB", "azurecosmosdb",
      "providers/Microsoft.DocumentDB/databaseAccounts", "2024-05-15"),
    probe("Microsoft.Cache/redis", "Cache for Redis", "azureredis",
      "providers/Microsoft.Cache/redis", "2024-03-01"),
    probe("Microsoft.ServiceBus/namespaces", "Service Bus", "azureservicebus",
      "providers/Microsoft.ServiceBus/namespaces", "2021-11-01"),
    probe("Microsoft.KeyVault/vaults", "Key Vault", "azurekeyvault",
      "providers/Microsoft.KeyVault/vaults", "2023-07-01"),
    probe("Microsoft.OperationalInsights/workspaces", "Log Analytics", "azuremonitor",
      "providers/Microsoft.OperationalInsights/workspaces", "2023-09-01"),
  )

  /**
   * The label and icon pass into the Probe unchanged, while path and version go only into the URL.
   * %24 is the URL encoding of $, so the string carries $top without Kotlin reading it as a string
   * template.
   */
  private fun probe(
    service: String,
    label: String,
    icon: String,
    path: String,
    version: String,
  ) = Probe(service, label, icon, "GET $service", regional = false)
      .let {

        // The request URL rides alongside the probe; {s} stands for the subscription.
        it to "https://management.azure.com/subscriptions/{s}/$path?api-version=$version&%24top=1"
      }
}
