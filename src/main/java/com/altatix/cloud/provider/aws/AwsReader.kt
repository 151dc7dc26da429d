package com.altatix.cloud.provider.aws

import com.altatix.cloud.provider.CallFailure
import com.altatix.cloud.provider.Redaction
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.time.Instant
import software.amazon.awssdk.core.SdkClient
import software.amazon.awssdk.core.SdkField
import software.amazon.awssdk.core.SdkPojo
import software.amazon.awssdk.core.SdkRequest
import software.amazon.awssdk.core.protocol.MarshallingType
import software.amazon.awssdk.core.traits.ListTrait
import software.amazon.awssdk.core.traits.MapTrait
import software.amazon.awssdk.core.util.SdkAutoConstructList
import software.amazon.awssdk.core.util.SdkAutoConstructMap

/** Call an AWS SDK operation by its API name, through reflection. */
internal object AwsReader {

  /** Call [operation] on [client] with [params], starting at page [next] if given. */
  fun call(client: SdkClient, operation: String, params: Map<String, Any?>, next: String?): Answer {
    val method = method(client, operation)
    val requestType = method.parameterTypes[0]
    // builder() is static, hence the null receiver.
    val builder = requestType.getMethod("builder").invoke(null) as SdkPojo
    val fields = builder.sdkFields()

    // The next-page token becomes the request's paging field.
    val token = next?.let { pagingField(fields)?.let { f -> mapOf(f.memberName() to it) } }
    // A paging token added last replaces a caller's parameter of the same name, since the
    // right-hand map wins in the `+`.
    for ((name, value) in params + (token ?: emptyMap())) {
      val field =
        fields.firstOrNull { it.memberName().equals(name, ignoreCase = true) }
          ?: throw CallFailure(
            400,
            "$operation has no parameter $name. Its parameters: " +
              fields.joinToString { it.memberName() } + ".",
          )
      set(field, builder, value, name)
    }

    // Build through the builder's own build(), made accessible first.
    val request =
      builder.javaClass.getMethod("build").apply { isAccessible = true }.invoke(builder) as SdkRequest
    val response =
      try {
        method.invoke(client, request) as SdkPojo
      } catch (e: InvocationTargetException) {
        // Rethrow the SDK's own exception rather than the reflection wrapper, so callers see the
        // real service error.
        throw e.targetException
      }

    val plain = plain(response)
    val hidden = mutableListOf<String>()
    // Redaction.clean adds to hidden as it cleans.
    val cleaned = Redaction.clean(plain, hidden)
    // The cursor to the next page, read from the response before cleaning.
    val nextToken = (plain as? Map<*, *>)?.let { map -> NEXT.firstNotNullOfOrNull { k -> map.entries.firstOrNull { it.key.toString().equals(k, ignoreCase = true) }?.value as? String } }
    return Answer(value = cleaned, next = nextToken, hidden = hidden)
  }

  /** Find [operation] on the client the way the SDK names it, whatever the case. */
  private fun method(client: SdkClient, operation: String): Method {
    val name = operation.replaceFirstChar { it.lowercase() }
    val api =
      client::class.java.interfaces.filter {
        // Only public interfaces extending SdkClient are searched, so the method invoked is
        // declared on the public client API type.
        SdkClient::class.java.isAssignableFrom(it) && Modifier.isPublic(it.modifiers)
      }
    return api
      .flatMap { it.methods.toList() }
      .firstOrNull {
        // Requiring one SdkRequest parameter skips the Consumer-of-builder overloads and any
        // no-argument forms.
        it.name.equals(name, ignoreCase = true) &&
          it.parameterCount == 1 &&
          SdkRequest::class.java.isAssignableFrom(it.parameterTypes[0])
      }
      ?: throw CallFailure(400, "${client.serviceName()} has no operation $operation.")
  }

  /** The field this operation reads its next page from, if it pages. */
  private fun pagingField(fields: List<SdkField<*>>): SdkField<*>? =
    fields.firstOrNull { field -> PAGING.any { it.equals(field.memberName(), ignoreCase = true) } }

  /** Set [field] on [builder] to [value], converted to the field's type. */
  private fun set(field: SdkField<*>, builder: Any, value: Any?, name: String) {
    val converted = convert(field, value, name)
    field.set(builder, converted)
  }

  /** [value] converted to the type [field] holds, nested shapes included. */
  private fun convert(field: SdkField<*>, value: Any?, name: String): Any? {
    if (value == null) return null
    return when (field.marshallingType()) {
      MarshallingType.STRING -> value.toString()
      // Numbers are truncated and numeric strings parsed: 3.7 gives 3, "12" gives 12, "x" is
      // rejected.
      MarshallingType.INTEGER -> (value as? Number)?.toInt() ?: value.toString().toIntOrNull() ?: bad(name, "a whole number")
      MarshallingType.LONG -> (value as? Number)?.toLong() ?: value.toString().toLongOrNull() ?: bad(name, "a whole number")
      MarshallingType.DOUBLE -> (value as? Number)?.toDouble() ?: value.toString().toDoubleOrNull() ?: bad(name, "a number")
      MarshallingType.FLOAT -> (value as? Number)?.toFloat() ?: value.toString().toFloatOrNull() ?: bad(name, "a number")
      // Only the exact strings "true" and "false" pass; "True" or "yes" is rejected.
      MarshallingType.BOOLEAN -> (value as? Boolean) ?: value.toString().toBooleanStrictOrNull() ?: bad(name, "true or false")
      MarshallingType.INSTANT -> runCatching { Instant.parse(value.toString()) }.getOrNull() ?: bad(name, "an ISO time, 2026-11-19T10:00:00Z")
      MarshallingType.LIST -> {
        // A single value is wrapped, so "a" for a list field becomes ["a"].
        val items = value as? List<*> ?: listOf<Any?>(value)
        val member = field.getTrait(ListTrait::class.java).memberFieldInfo()
        items.map { convert(member, it, name) }
      }
      MarshallingType.MAP -> {
        val map = value as? Map<*, *> ?: bad(name, "an object")
        val member = field.getTrait(MapTrait::class.java).valueFieldInfo()
        // Keys are stringified, and each value is converted with the map's value field.
        map.entries.associate { it.key.toString() to convert(member, it.value, name) }
      }
      MarshallingType.SDK_POJO -> {
        val map = value as? Map<*, *> ?: bad(name, "an object")
        // A fresh builder for the nested shape; its errors are named by path, such as
        // "Filter.Name".
        val builder = field.constructor().get()
        for ((k, v) in map) {
          val inner =
            builder.sdkFields().firstOrNull { it.memberName().equals(k.toString(), ignoreCase = true) }
              ?: throw CallFailure(400, "$name has no field $k. Its fields: ${builder.sdkFields().joinToString { it.memberName() }}.")
          set(inner, builder, v, "$name.$k")
        }
        builder.javaClass.getMethod("build").apply { isAccessible = true }.invoke(builder)
      }
      else -> bad(name, "a value of type ${field.marshallingType()}")
    }
  }

  /**
   * Returning Nothing lets this end an elvis chain in any branch.
   */
  private fun bad(name: String, what: String): Nothing =
    throw CallFailure(400, "$name should be $what.")

  /** A response as plain data: maps, lists, strings, numbers, booleans; empty ones become null. */
  fun plain(value: Any?): Any? =
    when (value) {
      // Auto-construct lists and maps mark a field the response never set, so they become null
      // like a missing value.
      null -> null
      is SdkAutoConstructList<*>, is SdkAutoConstructMap<*, *> -> null
      is SdkPojo -> {
        // Null fields are dropped, and a shape with no set fields becomes null, so empty branches
        // vanish upward.
        value.sdkFields()
          .mapNotNull { field -> plain(field.getValueOrDefault(value))?.let { field.memberName() to it } }
          .toMap()
          .ifEmpty { null }
      }
      is List<*> -> value.map { plain(it) }.ifEmpty { null }
      is Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }.ifEmpty { null }
      is Instant -> value.toString()
      is Enum<*> -> value.toString()
      is String, is Number, is Boolean -> value
      else -> value.toString()
    }

  /** The fields that carry "the next page" or "start at", across the services. */
  private val PAGING = setOf(
    "NextToken", "Marker", "ContinuationToken", "NextMarker", "PaginationToken",
    "StartingToken", "ExclusiveStartTableName", "Position",
  )

  /** The fields whose value is a cursor to the next page of a response. */
  private val NEXT = listOf(
    "NextToken", "NextMarker", "Marker", "NextContinuationToken",
    "PaginationToken", "LastEvaluatedTableName", "Position",
  )

  /** The outcome of one read. */
  data class Answer(
    val value: Any?,
    /** The cursor to the next page, if this operation has another. */
    val next: String?,
    /** Filled by Redaction.clean while cleaning the value. */
    val hidden: List<String>,
  )
}
