package com.altatix.cloud.provider.aws

import com.altatix.cloud.provider.Probe

/**
 * The AWS services the app taps to see what is running. Each probe is one
 * read-only listing call that proves a credential.
 */
object AwsProbes {
    val TYPED: List<Probe> =
        listOf(
            Probe("ec2", "VPC and EC2", "awsec2", "ec2:DescribeVpcs", true, "Compute"),
            Probe("lambda", "Lambda", "awslambda", "lambda:ListFunctions", true, "Compute"),
            Probe("ecs", "ECS", "awsecs", "ecs:ListClusters", true, "Containers"),
            Probe("eks", "EKS", "awseks", "eks:ListClusters", true, "Containers"),
            Probe("s3", "S3", "awss3", "s3:ListBuckets", false, "Storage"),
            Probe("rds", "RDS", "awsrds", "rds:DescribeDBInstances", true, "Databases"),
            Probe("dynamodb", "DynamoDB", "awsdynamodb", "dynamodb:ListTables", true, "Databases"),
            Probe("elasticache", "ElastiCache", "awselasticache", "elasticache:DescribeCacheClusters", true, "Databases"),
            Probe("sqs", "SQS", "awssqs", "sqs:ListQueues", true, "Messaging"),
            Probe("sns", "SNS", "awssns", "sns:ListTopics", true, "Messaging"),
            Probe("cloudwatch", "CloudWatch alarms", "awscloudwatch", "cloudwatch:DescribeAlarms", true, "Monitoring"),
            Probe("logs", "CloudWatch Logs", "awscloudwatch", "logs:DescribeLogGroups", true, "Monitoring"),
            Probe("xray", "X-Ray", "awsxray", "xray:GetServiceGraph", true, "Monitoring"),
        )

    /**
     * Every probe the dashboard runs: the hand-kept probes [TYPED], then the
     * probes of the services in [AwsCatalog].
     */
    val ALL: List<Probe> = TYPED + AwsCatalog.SERVICES.map { it.probe }
}
