/*
 * Jackson picks the panel type from the JSON's `kind` property, so `{"kind":"logs", ...}` reads as
 * LogsPanelSpec. Writing a panel puts its listed name back under `kind`.
 */
package com.altatix.client.request.cloud.board

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** What a board panel reads, as JSON named by its `kind`. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes(
    JsonSubTypes.Type(value = MetricsPanelSpec::class, name = "metrics"),
    JsonSubTypes.Type(value = LogsPanelSpec::class, name = "logs"),
    JsonSubTypes.Type(value = BreakdownPanelSpec::class, name = "breakdown"),
    JsonSubTypes.Type(value = BrowsePanelSpec::class, name = "browse"),
    JsonSubTypes.Type(value = KubePanelSpec::class, name = "kube"),
    JsonSubTypes.Type(value = ObservePanelSpec::class, name = "observe"),
    JsonSubTypes.Type(value = NotePanelSpec::class, name = "note"),
)
/**
 * A kind must be listed above to be read. A new panel type needs both an entry there and a name
 * that no other panel uses.
 */
sealed interface CloudPanelSpec
