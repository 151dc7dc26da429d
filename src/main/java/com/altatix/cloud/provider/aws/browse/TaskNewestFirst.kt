package com.altatix.cloud.provider.aws.browse

import software.amazon.awssdk.services.ecs.model.Task

// Newest task first, by start time or, if not started, by creation time.
class TaskNewestFirst : Comparator<Task> {
    override fun compare(a: Task, b: Task): Int =
        compareValues(b.startedAt() ?: b.createdAt(), a.startedAt() ?: a.createdAt())
}
