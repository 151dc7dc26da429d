package com.altatix.cloud.kube

import io.fabric8.kubernetes.client.utils.KubernetesSerialization

/**
 * An object's manifest as YAML, for the detail sheet. The value comes in with
 * its secrets already hidden (see [KubeDescribe.hidden], which runs it through
 * Redaction).
 */
internal object KubeYaml {
    private val serialization = KubernetesSerialization()

    /** [value] (maps, lists and plain values) as a YAML document, without the leading `---`. */
    fun write(value: Any?): String = serialization.asYaml(value).removePrefix("---").trimStart('\n')
}
