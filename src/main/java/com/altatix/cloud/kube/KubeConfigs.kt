package com.altatix.cloud.kube

import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.cloud.CloudEnvironment
import com.altatix.cloud.CloudException
import com.altatix.cloud.provider.aws.AwsProfiles
import io.fabric8.kubernetes.api.model.AuthInfo
import io.fabric8.kubernetes.api.model.Config as KubeconfigFile
import io.fabric8.kubernetes.api.model.NamedContext
import io.fabric8.kubernetes.client.Config
import io.fabric8.kubernetes.client.OAuthTokenProvider
import io.fabric8.kubernetes.client.internal.KubeConfigUtils
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider

/**
 * The kubeconfig of this machine: the files `KUBECONFIG` lists, else the
 * home's `.kube/config`, merged as kubectl merges them (the first file to
 * name a context, a cluster or a user wins).
 */
class KubeConfigs(internal val environment: CloudEnvironment) {
    private val aws = AwsProfiles(environment)

    /** The kubeconfig files, in the order they are merged. */
    private fun files(): List<Path> =
        environment.env["KUBECONFIG"]?.split(File.pathSeparator)?.filter { it.isNotBlank() }?.map { Path.of(it) }
            ?.ifEmpty { null }
            ?: listOf(environment.home.resolve(".kube").resolve("config"))

    /** The file `aws eks update-kubeconfig` writes to: the first the kubeconfig names. */
    fun target(): Path = files().first()

    /** The files that exist, read; a file that is not a kubeconfig answers 422. */
    private fun loaded(): List<KubeconfigFile> =
        files().filter { Files.isRegularFile(it) && Files.size(it) > 0 }.map {
            try {
                KubeConfigUtils.parseConfig(it.toFile())
            } catch (e: Exception) {
                throw CloudException(422, "$it is not a kubeconfig that can be read: ${e.message}")
            }
        }

    /** The contexts the kubeconfig names, each with how it signs in and, for an EKS cluster, where it is. */
    fun contexts(): List<KubeContextResponse> {
        val read = loaded()
        val current = read.firstNotNullOfOrNull { it.currentContext?.takeIf(String::isNotBlank) }
        val profiles by lazy { runCatching { aws.all() }.getOrDefault(emptyList()) }
        return contexts(read).map { named ->
            val user = user(read, named)
            val eks = eks(read, named)
            val signIn = profileOf(user)
            KubeContextResponse(
                name = named.name,
                current = named.name == current,
                auth = auth(user),
                eksCluster = eks?.cluster,
                eksRegion = eks?.region,
                account = eks?.account,
                suggestedProfile = eks?.let { KubeProfiles.suggested(KubeProfiles.rank(profiles, it.account, it.cluster, signIn)) },
            )
        }
    }

    /**
     * The client configuration of [context]. Through a [profile], an EKS
     * cluster is signed in to with that AWS profile's credentials (see
     * [EksToken]) instead of the kubeconfig's own sign-in, which is then not
     * run at all.
     */
    fun config(context: String, profile: String?): Config {
        val read = loaded()
        val named =
            contexts(read).firstOrNull { it.name == context }
                ?: throw CloudException(404, "There is no context $context in the kubeconfig.")
        val config = Config.empty()
        if (profile != null) {
            val eks = eks(read, named)
            if (eks?.region == null) {
                throw CloudException(400, "$context is not an EKS cluster, so it signs in as its kubeconfig says, not as an AWS profile.")
            }
            config.oauthTokenProvider = EksSignIn(credentials(profile), eks.region, eks.cluster)
        }
        KubeConfigUtils.merge(config, context, *read.toTypedArray())
        return config
    }

    /** The credentials of an AWS profile of this machine's AWS config and credentials files. */
    fun credentials(profile: String): AwsCredentialsProvider {
        val credentials = aws.credentials(profile)
        if (aws.profileFile()?.profile(profile)?.isPresent != true) {
            throw CloudException(404, "There is no AWS profile $profile on this machine.")
        }
        return credentials
    }

    private fun contexts(read: List<KubeconfigFile>): List<NamedContext> =
        read.flatMap { it.contexts.orEmpty() }.filter { it.name != null }.distinctBy { it.name }

    private fun user(read: List<KubeconfigFile>, named: NamedContext): AuthInfo? =
        read.flatMap { it.users.orEmpty() }.firstOrNull { it.name == named.context?.user }?.user

    /**
     * The EKS cluster behind a context: from the ARN `aws eks update-kubeconfig`
     * names it by, else from the `aws eks get-token` arguments and the
     * server's host name.
     */
    private fun eks(read: List<KubeconfigFile>, named: NamedContext): Eks? {
        val clusterName = named.context?.cluster
        val arn = listOfNotNull(clusterName, named.name).firstNotNullOfOrNull { ARN.matchEntire(it) }
        if (arn != null) return Eks(arn.groupValues[3], arn.groupValues[1], arn.groupValues[2])
        val server = read.flatMap { it.clusters.orEmpty() }.firstOrNull { it.name == clusterName }?.cluster?.server
        val host = server?.let { HOST.find(it) }?.groupValues?.get(1)
        val exec = user(read, named)?.exec
        val args = exec?.args.orEmpty()
        val cluster = argument(args, "--cluster-name") ?: argument(args, "-i") ?: argument(args, "--cluster-id")
        if (cluster == null && host == null) return null
        val region =
            argument(args, "--region")
                ?: exec?.env.orEmpty().firstOrNull { it.name == "AWS_REGION" || it.name == "AWS_DEFAULT_REGION" }?.value
                ?: host
        return Eks(cluster ?: clusterName ?: named.name, region, null)
    }

    /** The AWS profile the kubeconfig's sign-in names: `--profile`, or `AWS_PROFILE` in its environment. */
    private fun profileOf(user: AuthInfo?): String? {
        val exec = user?.exec ?: return null
        return argument(exec.args.orEmpty(), "--profile") ?: exec.env.orEmpty().firstOrNull { it.name == "AWS_PROFILE" }?.value
    }

    /** How a user signs in, in a few words. */
    private fun auth(user: AuthInfo?): String {
        val exec = user?.exec
        return when {
            exec != null -> "`" + (listOf(exec.command.substringAfterLast('/').substringAfterLast('\\')) + words(exec.args.orEmpty())).joinToString(" ") + "`"
            user?.authProvider?.name != null -> "the ${user.authProvider.name} auth provider"
            !user?.token.isNullOrBlank() || !user?.tokenFile.isNullOrBlank() -> "a token"
            !user?.clientCertificate.isNullOrBlank() || !user?.clientCertificateData.isNullOrBlank() -> "a client certificate"
            !user?.username.isNullOrBlank() -> "a user name and password"
            else -> "nothing"
        }
    }

    /** The words of a command's arguments that are no flag nor a flag's value: `eks get-token`. */
    private fun words(args: List<String>): List<String> =
        args.filterIndexed { i, arg ->
            !arg.startsWith("-") && args.getOrNull(i - 1)?.let { it.startsWith("-") && '=' !in it } != true
        }

    private fun argument(args: List<String>, flag: String): String? {
        val at = args.indexOf(flag)
        return if (at >= 0) args.getOrNull(at + 1) else args.firstOrNull { it.startsWith("$flag=") }?.substringAfter('=')
    }

    /** An EKS cluster's name, region and account, as far as the kubeconfig tells them. */
    private class Eks(val cluster: String, val region: String?, val account: String?)

    /**
     * A token for each request, signed with the profile's credentials and
     * signed again before the cluster would stop taking it.
     */
    private class EksSignIn(
        private val credentials: AwsCredentialsProvider,
        private val region: String,
        private val cluster: String,
    ) : OAuthTokenProvider {
        private var token: String? = null
        private var until = 0L

        @Synchronized
        override fun getToken(): String {
            val now = System.currentTimeMillis()
            val kept = token
            if (kept != null && now < until) return kept
            return EksToken.of(credentials.resolveCredentials(), region, cluster).also {
                token = it
                until = now + VALID_MS
            }
        }
    }

    private companion object {
        /** An EKS token is taken for 15 minutes; a fresh one is signed after 10. */
        const val VALID_MS = 10 * 60_000L
        val ARN = Regex("^arn:aws[a-z-]*:eks:([a-z0-9-]+):(\\d{12}):cluster/(.+)$")
        val HOST = Regex("\\.([a-z]{2}(?:-[a-z]+)+-\\d)\\.eks\\.amazonaws\\.com")
    }
}
