/*
 * Holds a fixed table that pairs each Google Cloud service check with the GET endpoint it targets.
 * Each URL carries a {p} slot, and only the two entries flagged regional = true (Cloud Run and
 * Cloud Functions) also carry an {r} slot. The non-regional entries that list by location use the
 * "-" location segment instead.
 */
package com.altatix.cloud.provider.gcp

import com.altatix.cloud.provider.Probe

/** The GCP probes — one per service: [Probe]s plus each probe's GET URL with
 * `{p}`/`{r}` placeholders. */
internal object GcpProbes {
    /**
     * Twelve entries in declaration order. Most URLs ask for a single result through maxResults=1
     * or pageSize=1; the GKE and Firestore URLs set no page limit. Cloud Storage passes {p} as a
     * query parameter rather than in the path. Logging and Monitoring share the third Probe
     * argument "gcpmonitoring", so that value is not unique across entries.
     */
    val ALL: List<Pair<Probe, String>> = listOf(
        Probe("compute", "VPC networks", "gcpvpc", "GET compute/v1/networks", regional = false) to
            "https://compute.googleapis.com/compute/v1/projects/{p}/global/networks?maxResults=1",
        Probe("run", "Cloud Run", "gcpcloudrun", "GET run/v2/services", regional = true) to
            "https://run.googleapis.com/v2/projects/{p}/locations/{r}/services?pageSize=1",
        Probe("functions", "Cloud Functions", "gcpcloudfunctions", "GET cloudfunctions/v2/functions", regional = true) to
            "https://cloudfunctions.googleapis.com/v2/projects/{p}/locations/{r}/functions?pageSize=1",
        Probe("gke", "GKE", "gcpgke", "GET container/v1/clusters", regional = false) to
            "https://container.googleapis.com/v1/projects/{p}/locations/-/clusters",
        Probe("storage", "Cloud Storage", "gcpcloudstorage", "GET storage/v1/b", regional = false) to
            "https://storage.googleapis.com/storage/v1/b?project={p}&maxResults=1",
        Probe("sql", "Cloud SQL", "gcpcloudsql", "GET sqladmin/v1/instances", regional = false) to
            "https://sqladmin.googleapis.com/v1/projects/{p}/instances?maxResults=1",
        Probe("firestore", "Firestore", "gcpfirestore", "GET firestore/v1/databases", regional = false) to
            "https://firestore.googleapis.com/v1/projects/{p}/databases",
        Probe("memorystore", "Memorystore", "gcpmemorystore", "GET redis/v1/instances", regional = false) to
            "https://redis.googleapis.com/v1/projects/{p}/locations/-/instances?pageSize=1",
        Probe("pubsub", "Pub/Sub", "gcppubsub", "GET pubsub/v1/topics", regional = false) to
            "https://pubsub.googleapis.com/v1/projects/{p}/topics?pageSize=1",
        Probe("bigquery", "BigQuery", "gcpbigquery", "GET bigquery/v2/datasets", regional = false) to
            "https://bigquery.googleapis.com/bigquery/v2/projects/{p}/datasets?maxResults=1",
        Probe("logging", "Cloud Logging", "gcpmonitoring", "GET logging/v2/logs", regional = false) to
            "https://logging.googleapis.com/v2/projects/{p}/logs?pageSize=1",
        Probe("monitoring", "Cloud Monitoring", "gcpmonitoring", "GET monitoring/v3/alertPolicies", regional = false) to
            "https://monitoring.googleapis.com/v3/projects/{p}/alertPolicies?pageSize=1",
    )
}
