package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The one JSON mapper: Kotlin classes in and out, unknown properties ignored. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    /** [value] as JSON text. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
