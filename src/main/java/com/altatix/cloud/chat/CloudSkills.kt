/*
 * Defines the cloud chat skills as fixed SessionSkill values, each pairing a block of Markdown
 * guidance for the model with the tool names it may call and a case-insensitive regex over the
 * question. The guidance strings chain tools in a set order, such as cloud_sign_ins before
 * show_cloud_sign_in or show_cloud_connect, and cloud_connections then cloud_inventory before
 * make_cloud_board. Some tool names sit in more than one skill: cloud_connections in ACCESS and
 * BOARDS, and cloud_inventory in RESOURCES and BOARDS. The regexes overlap too, so one question
 * can match several skills; for example, logs appears in RESOURCES and OBSERVE, and nodes in
 * RESOURCES and KUBERNETES.
 */
package com.altatix.cloud.chat

import com.altatix.ai.session.SessionSkill

/** The cloud guidance: six skills, each with its tools and the words in a question that call for it. */
object CloudSkills {

    /** Connecting: finding the sign-in that fits the folder and proposing a sign-in or a connection. */
    val SETUP = SessionSkill(
        id = "setup",
        summary = "find the cloud sign-ins on this machine and what the folder deploys to, and propose a sign-in or a connection",
        guidance =
        "# Setting up a connection\n" +
            "- Start with `cloud_sign_ins`. Pick the sign-in that fits the folder: one whose account, project or subscription the\n" +
            "  folder names, or that its `.envrc` or Terraform selects. Say why in a sentence, from its reasons, and name the\n" +
            "  other candidates.\n" +
            "- A session that is `expired` or `none` needs signing in first: `show_cloud_sign_in`, then stop.\n" +
            "- Then `show_cloud_connect` with a short name, and stop. Regions default to the sign-in's and the folder's.\n" +
            "- Missing tool (`aws`, `gcloud`, `az`)? Say how to install it. Nothing fits? Say what the folder names and ask\n" +
            "  which account to use with `show_choices`.\n" +
            "- Prefer a role that only reads. When the only sign-in can write (an admin role), say so: the app reads only,\n" +
            "  but a read-only role is safer.",
        tools = listOf("cloud_sign_ins", "show_cloud_sign_in", "show_cloud_connect"),
        matches = Regex("(?i)\\b(connect|sign[- ]?in|log[- ]?in|login|credential|profile|sso|set ?up|account|subscription|project|key)")
    )

    /** The connections made, who each acts as, and what each may read. */
    val ACCESS = SessionSkill(
        id = "access",
        summary = "the connections made, who each acts as, and what each may read, service by service",
        guidance =
        "# Connections and access\n" +
            "- `cloud_connections` lists them with their last access check. `cloud_check_access` runs a new one.\n" +
            "- Explain a denied service by the permission it needs, and a not-enabled one by what is off (the API, the\n" +
            "  resource provider, the region). Never suggest a policy that writes.",
        tools = listOf("cloud_connections", "cloud_check_access"),
        matches = Regex("(?i)\\b(access|allowed|denied|permission|read|connection|check|can (i|you|it))")
    )

    /** What is deployed: resources to count and list, what a resource contains, and any other read-only call. */
    val RESOURCES = SessionSkill(
        id = "resources",
        summary = "what is deployed with a connection: every resource of a service, counted exactly, and any other read-only SDK call",
        guidance =
        "# Reading what is deployed\n" +
            "- To count or list resources (RDS instances, buckets, queues, functions, clusters, tables), call `cloud_inventory`\n" +
            "  with the service. It runs the same SDK calls every time and reads every page, so its count is exact. Answer\n" +
            "  with the number and the names, the region, and the calls it made.\n" +
            "- To look inside one (a bucket's objects and settings, a cluster's services, a service's tasks and why they\n" +
            "  stopped, a database's snapshots and events, a queue's message counts, a load balancer's target health), call\n" +
            "  `cloud_browse` with the resource as inventory listed it. A resource the person pointed at with @ is given with\n" +
            "  its service, kind and id: open it directly, without listing first.\n" +
            "- For anything else (parameters, log files, a policy), call `cloud_read` with the operation as AWS names it and its parameters, or for\n" +
            "  Google Cloud and Azure the REST path to GET. Page with `next`.\n" +
            "- Never say the app cannot see something before reading it. A refused read: name the permission it needs. A\n" +
            "  region left out means every region of the connection; say which were read.",
        tools = listOf("cloud_inventory", "cloud_browse", "cloud_read"),
        matches = Regex(
            "(?i)\\b(how many|count|list|which|what('s| is) (deployed|running)|instances?|databases?|rds|" +
                "aurora|buckets?|queues?|topics?|functions?|lambdas?|clusters?|tables?|vpcs?|ec2|alarms?|logs?|" +
                "describe|show me|inventory|resources?|snapshots?|objects?|files?|folders?|tasks?|services?|" +
                "nodes?|targets?|messages?|config(uration)?|settings?|encryption|versioning|inside|open|browse)\\b"
        )
    )

    /** How resources are doing over time as metric charts, what their logs say, and how something splits. */
    val OBSERVE = SessionSkill(
        id = "observe",
        summary = "how resources are doing over time: traffic, errors, latency and load from CloudWatch, Cloud Monitoring or Azure Monitor, as chart cards",
        guidance =
        "# Charts of how things are doing\n" +
            "- Traffic, errors, latency, CPU, memory, connections, queue depth \"over the last N hours\": `show_cloud_metrics`.\n" +
            "  \"Traffic\" is the group traffic, on whichever cloud the connection is; \"how is the orders database doing\" is the\n" +
            "  database's group (rds, sql, postgres) with it as the resource; a metric the catalog lacks is a raw one.\n" +
            "- The window is the question's (\"last 4 hours\" is last 4h); three hours when it gives none.\n" +
            "- What the logs say (\"errors in checkout\", \"what failed at 14:02\", a request id): `show_cloud_logs` with the\n" +
            "  log groups (find them with cloud_inventory, service logs) and text or filter. Explain from the shapes.\n" +
            "- How something splits (\"which service has the most traffic\", \"instances by engine\", \"errors by level\"):\n" +
            "  `show_cloud_breakdown`.\n" +
            "- The card draws the chart. Never draw one yourself: no ASCII bars, no tables of numbers. Answer in a sentence or\n" +
            "  two from the summaries it gives you: the level, the peak and when, the change against a day earlier, and any\n" +
            "  signal that had no line and why.",
        tools = listOf("show_cloud_metrics", "show_cloud_logs", "show_cloud_breakdown"),
        matches = Regex(
            "(?i)\\b(traffic|requests?|throughput|metrics?|logs?|log lines|exceptions?|failed|failures?|" +
                "breakdown|split|by level|by engine|by state|which .* most|most|share|pie|cpu|memory|latency|" +
                "errors?|5xx|4xx|load|connections|utili[sz]ation|graph|chart|trend|over time|doing|healthy|health|" +
                "last \\d+|past \\d+|hours?|minutes?)\\b"
        )
    )

    /** Kubernetes: the clusters the kubeconfig names, and adding the EKS ones it misses. */
    val KUBERNETES = SessionSkill(
        id = "kubernetes",
        summary = "the Kubernetes clusters the kubeconfig names, and adding an EKS cluster to it so the Kubernetes tab and kubectl reach it",
        guidance =
        "# Kubernetes\n" +
            "- `kube_contexts` says which clusters the kubeconfig names and the AWS profile each EKS one is signed in to as.\n" +
            "- No kubeconfig, or an EKS cluster missing from it: find the clusters with `cloud_inventory` (service eks) on the\n" +
            "  connections, then `show_kube_add_eks` for each with the profile of the connection that reaches its account, and\n" +
            "  stop. The person clicks; the app runs `aws eks update-kubeconfig`.\n" +
            "- The Kubernetes tab of Tool → Cloud shows the cluster live once it is there.",
        tools = listOf("kube_contexts", "show_kube_add_eks"),
        matches = Regex("(?i)\\b(k8s|kubernetes|kubectl|kubeconfig|eks|pods?|namespaces?|nodes?|deployments?|helm)\\b")
    )

    /** The folder's boards: making, changing, showing and reading them. */
    val BOARDS = SessionSkill(
        id = "boards",
        summary = "the folder's boards: pages of panels from any of its connections, regions and clouds side by side over one window, made, changed and read",
        guidance =
        "# Boards\n" +
            "- A board is kept with the folder in Cloud → Boards. Its panels may read with different connections (a dev and a prod\n" +
            "  account, a Google Cloud project beside an AWS account), regions and clouds; each panel reads one connection and region.\n" +
            "- To make one: `cloud_connections` for the connection ids, `cloud_inventory` on each for the resources' names, then\n" +
            "  `make_cloud_board` with every panel at once. For a kind of resource (queues, databases, load balancers, APIs,\n" +
            "  functions) give a template ({connection, service, resources}): its usual signals, traffic first. A spec only for\n" +
            "  what a template lacks: logs, a breakdown, one resource's browse, a raw metric, a note.\n" +
            "- The same resources in two accounts or two regions are two panels or templates, one per connection and region; name\n" +
            "  them so they tell apart (\"orders · prod\", \"orders · dev\").\n" +
            "- Never ask which account when the person asked for a board of several: use every connection that has what they\n" +
            "  named. Ask only when nothing says which and it matters.\n" +
            "- \"Add …\" is `add_cloud_board_panels` to the board they mean (`cloud_boards` lists them); \"make it 24 hours\" is\n" +
            "  `change_cloud_board`. A panel that could not be added says why: fix it and add it again, or say so.\n" +
            "- After making or changing a board, `show_cloud_board` once, and say in a sentence what is on it.\n" +
            "- \"How is my board doing?\": `cloud_board_read`, and answer from its lines and notices.",
        tools = listOf(
            "cloud_connections", "cloud_inventory", "cloud_boards", "cloud_board_read", "make_cloud_board",
            "add_cloud_board_panels", "change_cloud_board_panel", "remove_cloud_board_panel",
            "change_cloud_board", "show_cloud_board"
        ),
        matches = Regex("(?i)\\b(boards?|dashboards?|panels?|pin(ned)?|side by side|together|watch)\\b")
    )

    /**
     * A skill declared above but not added to this list is left out of ALL. The SETUP and ACCESS
     * patterns have a word boundary only at the start, so a prefix is enough: "keys" and
     * "accounts" hit SETUP, "connection" hits both SETUP (through connect) and ACCESS, and
     * "readiness" hits ACCESS. The other four patterns close with a boundary, so "logs" matches
     * OBSERVE but "logsink" does not.
     */
    val ALL = listOf(SETUP, ACCESS, RESOURCES, OBSERVE, KUBERNETES, BOARDS)
}
