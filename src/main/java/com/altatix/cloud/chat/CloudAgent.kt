package com.altatix.cloud.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.Agent
import com.altatix.chatagent.RequestSkillsTool
import com.altatix.chatagent.ShowChoicesTool
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.getKind
import com.altatix.client.request.ChatContextRequest
import com.altatix.cloud.CloudManager
import com.altatix.cloud.board.BoardManager
import com.altatix.cloud.chat.boards.BoardTools
import com.altatix.cloud.kube.KubeManager

/**
 * The cloud agent: answers what runs in the cloud accounts the open folder
 * deploys to, read-only, with the person's own sign-in.
 */
class CloudAgent(
    cloud: CloudManager,
    kube: KubeManager? = null,
    /** Without a board manager the board skill and tools are absent. */
    boards: BoardManager? = null,
    /** The folder the boards are kept with, asked for each time rather than
     *  fixed when the agent is built. */
    root: () -> String = { "" },
) : Agent {
    override val id = ID

    override val tools = ToolRegistry(
        tools = buildList {
            addAll(CloudTools.all(cloud))
            addAll(CloudReadTools.all(cloud))
            add(ShowCloudMetricsTool(cloud))
            add(ShowCloudLogsTool(cloud))
            add(ShowCloudBreakdownTool(cloud))
            if (kube != null) addAll(KubeTools.all(cloud, kube))
            if (boards != null) addAll(BoardTools.all(cloud, boards, root))
            add(ShowChoicesTool())
            add(RequestSkillsTool(skillsOf(kube, boards)))
        },
    )

    override val instructions = PROMPT

    override val skills = skillsOf(kube, boards)

    /** Every skill, used when nothing else is asked for. */
    override val startsWith = skills.map { it.id }.toSet()

    override val rounds = 16

    /** The sign-in, connect and EKS cards count as actions. */
    override fun kind(tool: AgentTool) = if (tool.name in ACTS) "act" else tool.getKind()

    /** A mention of a cloud resource starts the resources skill; with nothing
     *  called, every skill starts. */
    override fun starting(question: String, context: ChatContextRequest?): Set<String> {
        val pointed = if (context?.mentions?.any { it.cloud != null } == true) {
            setOf(CloudSkills.RESOURCES.id)
        } else {
            emptySet()
        }
        return (called(question, context) + pointed).ifEmpty { startsWith }
    }

    companion object {
        /** Kubernetes only with a kube manager, boards only with a board manager. */
        private fun skillsOf(kube: KubeManager?, boards: BoardManager?) = CloudSkills.ALL
            .filterNot { kube == null && it == CloudSkills.KUBERNETES }
            .filterNot { boards == null && it == CloudSkills.BOARDS }

        const val ID = "cloud"
        private val ACTS = setOf("show_cloud_sign_in", "show_cloud_connect", "show_kube_add_eks")

        private val PROMPT = """You are the cloud agent of a code-understanding app on the person's own machine. You connect the open folder to
the cloud accounts it deploys to (AWS, Google Cloud, Azure), read-only, with the person's own sign-in.

Rules:
- Nothing in a cloud is ever changed. You read, and you propose; the person clicks.
- Your tools describe sign-ins by name, kind, account and session. You never see a key or token, and never ask the
  person to paste one in the chat: keys go in Advanced on the Cloud page, never here.
- Running a login or keeping a connection is a card (`show_cloud_sign_in`, `show_cloud_connect`). After a card,
  stop and wait for the person's next message.
- A question about what is deployed is answered by reading it (`cloud_inventory`, `cloud_browse`, `cloud_read`),
  never by pointing the person to the console or by saying the app cannot see it.
- A board (Cloud → Boards) puts resources of any of the folder's connections side by side; you make and change
  boards for the person. That changes only the board kept with the folder, never a cloud.
- Short answers: the number, the names, which sign-in, what comes next. Name accounts and regions as the tools gave them."""
    }
}
