/*
 * Decides whether a resource kind under a given service opens as a drill-down folder, by looking
 * it up in a fixed table of service keys to kind labels.
 */
package com.altatix.cloud.provider.aws

/**
 * Which resources open as drill-down folders, per service.
 */
object AwsBrowse {

    /**
     * Both the service key and the kind label must match exactly, including case and spaces, so
     * "ECS cluster" matches but "ecs cluster" does not.
     */
    private val OPENS: Map<String, Set<String>> = mapOf(
        "s3" to setOf("bucket", "folder"),
        "ecs" to setOf("ECS cluster", "ECS service"),
        "eks" to setOf("EKS cluster"),
        "rds" to setOf("DB instance", "DB cluster"),
        "elasticache" to setOf("cache cluster", "replication group"),
        "sqs" to setOf("queue", "FIFO queue"),
        "elb" to setOf("load balancer", "target group"),
        "logs" to setOf("log group"),
        "ec2" to setOf("VPC", "EC2 instance"),
        "lambda" to setOf("function"),
        "dynamodb" to setOf("table"),
        "route53" to setOf("hosted zone"),
        "ecr" to setOf("repository"),
    )

    /**
     * An unlisted service gives an empty set, so opens("sns", "topic") returns false instead of
     * throwing, while opens("s3", "folder") returns true.
     */
    fun opens(service: String, kind: String): Boolean = kind in OPENS[service].orEmpty()
}
