package com.altatix.cloud.chat

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.cloud.CloudException
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.DefaultCloudManager
import com.altatix.cloud.board.DefaultBoardManager
import com.altatix.cloud.keys.CloudKeyStore
import com.altatix.cloud.kube.DefaultKubeManager
import com.altatix.cloud.store.CloudRepository
import com.altatix.cloud.store.CloudSchema
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * The chat host's part, and no more: builds the cloud agent as the app does, runs one tool call by name with its
 * JSON arguments through the agent's registry, and prints what the chat would get.
 *
 *     CloudAgentExample FOLDER TOOL ['JSON']
 */
object CloudAgentExample {
    /** The cloud manager as the app builds it: its database and keys file in a folder of the home. */
    fun manager(environment: CloudEnvironment, root: Path?): DefaultCloudManager {
        val kept = environment.home.resolve(".altatix").resolve("cloud")
        return DefaultCloudManager(
            environment,
            CloudRepository(SqliteDatabase(kept.resolve("cloud.db"), CloudSchema.schema)),
            CloudKeyStore(kept.resolve("cloud-keys.json")),
        ) { root }
    }

    /** The agent over [cloud], with the board and Kubernetes managers, for the open folder [root] (none: null). */
    fun agent(cloud: DefaultCloudManager, environment: CloudEnvironment, root: Path?): CloudAgent =
        CloudAgent(cloud, DefaultKubeManager(environment), DefaultBoardManager.create(cloud) { root }) {
            root?.toString().orEmpty()
        }

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.size !in 2..3) {
            System.err.println("usage: CloudAgentExample FOLDER TOOL ['JSON arguments']")
            return
        }
        val environment = CloudEnvironment()
        val root = Path.of(args[0]).toAbsolutePath().normalize()
        val agent = agent(manager(environment, root), environment, root)
        val result = try {
            runBlocking { agent.tools.call(args[1], Json.mapper.readTree(args.getOrElse(2) { "{}" }), ToolContext()) }
        } catch (e: ToolFailure) {
            println("Failed: ${e.message}")
            e.hint?.let { println("Hint: $it") }
            return
        } catch (e: CloudException) {
            println("Failed: ${e.message}")
            return
        }
        println(result.content)
        result.widget?.let { println("\nCard ${it.kind}: ${it.title}\n${Json.write(it.data)}") }
    }
}
