/*
 * Lists the children of one Lambda function by running three paginated listings (event-source
 * mappings, aliases, function URL configs) and turning each item into a CloudResourceResponse. The
 * page callback gets the operation name once for each page read, before that page's items are
 * used. All pages are read in one call, so the result carries no next token.
 */
package com.altatix.cloud.provider.aws.browse

import com.altatix.client.response.cloud.CloudResourceResponse
import com.altatix.cloud.provider.BrowseCall
import com.altatix.cloud.provider.BrowseResult
import software.amazon.awssdk.services.lambda.LambdaClient

// Lambda function children: event-source-mapping triggers, function-URL configs and aliases.
object LambdaBrowse {
  fun browse(client: LambdaClient, call: BrowseCall, page: (String) -> Unit): BrowseResult {
    // The name is preferred and call.id is the fallback; whichever is chosen is the functionName
    // filter for all three listings.
    val id = call.name ?: call.id

    // A trigger is named by Facts.tail of its event source ARN, or by its UUID when that gives
    // null.
    val mappings = client.listEventSourceMappingsPaginator { it.functionName(id) }
      .flatMap { page("lambda:ListEventSourceMappings"); it.eventSourceMappings() }
      .map { m ->
        CloudResourceResponse(
          id = m.uuid(),
          name = Facts.tail(m.eventSourceArn()) ?: m.uuid(),
          kind = "trigger",
          region = call.region,
          state = m.state(),
          details = Facts.of(
            "source" to m.eventSourceArn(),
            "batch" to m.batchSize(),
            "lastResult" to m.lastProcessingResult(),
            "modified" to m.lastModified(),
          ),
        )
      }

    // Aliases use their alias ARN as id and have no state.
    val aliases = client.listAliasesPaginator { it.functionName(id) }
      .flatMap { page("lambda:ListAliases"); it.aliases() }
      .map { a ->
        CloudResourceResponse(
          id = a.aliasArn(),
          name = a.name(),
          kind = "alias",
          region = call.region,
          state = null,
          details = Facts.of("version" to a.functionVersion(), "description" to a.description()),
        )
      }

    // A function URL serves as both id and name, and only its auth type is kept as detail.
    val urls = client.listFunctionUrlConfigsPaginator { it.functionName(id) }
      .flatMap { page("lambda:ListFunctionUrlConfigs"); it.functionUrlConfigs() }
      .map { u ->
        CloudResourceResponse(
          id = u.functionUrl(),
          name = u.functionUrl(),
          kind = "function URL",
          region = call.region,
          state = null,
          details = Facts.of("auth" to u.authTypeAsString()),
        )
      }

    // Entries are ordered triggers, then URLs, then aliases, which differs from the order they
    // were fetched.
    return BrowseResult(entries = mappings + urls + aliases)
  }
}
