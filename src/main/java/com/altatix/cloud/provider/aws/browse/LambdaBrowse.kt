package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.lambda.LambdaClient

// Lambda function children: event-source-mapping triggers, function-URL configs and aliases.
object LambdaBrowse {
  fun browse(client: LambdaClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
    val id = call.name ?: call.id

    val mappings = client.listEventSourceMappingsPaginator { it.functionName(id) }
      .flatMap { page("lambda:ListEventSourceMappings"); it.eventSourceMappings() }
      .map { m ->
        CloudResourceResponse(
          arn = m.uuid(),
          name = Facts.tail(m.eventSourceArn()) ?: m.uuid(),
          resourceType = "trigger",
          region = call.region,
          status = m.state(),
          facts = Facts.of(
            "source" to m.eventSourceArn(),
            "batch" to m.batchSize(),
            "lastResult" to m.lastProcessingResult(),
            "modified" to m.lastModified(),
          ),
        )
      }

    val aliases = client.listAliasesPaginator { it.functionName(id) }
      .flatMap { page("lambda:ListAliases"); it.aliases() }
      .map { a ->
        CloudResourceResponse(
          arn = a.aliasArn(),
          name = a.name(),
          resourceType = "alias",
          region = call.region,
          status = null,
          facts = Facts.of("version" to a.functionVersion(), "description" to a.description()),
        )
      }

    val urls = client.listFunctionUrlConfigsPaginator { it.functionName(id) }
      .flatMap { page("lambda:ListFunctionUrlConfigs"); it.functionUrlConfigs() }
      .map { u ->
        CloudResourceResponse(
          arn = u.functionUrl(),
          name = u.functionUrl(),
          resourceType = "function URL",
          region = call.region,
          status = null,
          facts = Facts.of("auth" to u.authTypeAsString()),
        )
      }

    return BrowseResult(children = mappings + urls + aliases)
  }
}
