package com.altatix.cloud.kube

import com.altatix.client.response.cloud.CloudProfileResponse
import com.altatix.client.response.kube.KubeProfileResponse

/**
 * The pure half of ranking cloud profiles for a cluster: score what a local
 * AWS profile can prove about reaching a kubeconfig context, explaining each
 * score in the profile's own words. Everything works on text already read
 * (the profile's account and ref); nothing here touches the machine.
 */
object KubeProfiles {

    /**
     * Rank the AWS [profiles] best first: a profile reaching the cluster's
     * own account leads, the profile a kubeconfig sign-in names comes next, a
     * live session adds to the score, and fragments shared with the
     * CLUSTER's name corroborate an already positive score. Every AWS profile
     * comes back with the reasons that earned its score. Ties break by name,
     * so the same inputs rank the same way every time.
     */
    fun rank(
        profiles: List<CloudProfileResponse>,
        account: String?,
        cluster: String?,
        named: String?,
    ): List<KubeProfileResponse> {
        // Computed once for all profiles. A null cluster yields no words, so no profile gets the
        // shared-name bonus.
        val clusterWords = words(cluster)
        return profiles
            .filter { it.provider == "aws" }
            .map { p ->
                var score = 0
                val because = mutableListOf<String>()
                // At 10, an account match outranks any profile without one, since the other
                // bonuses top out at 5 + 2 + 2 = 9.
                if (account != null && p.account == account) {
                    score += 10
                    because += "reaches account $account, the cluster's"
                }
                if (named != null && p.ref == named) {
                    score += 5
                    because += "the kubeconfig's sign-in names it"
                }
                // Any other session value adds neither score nor reason.
                when (p.session) {
                    "live" -> {
                        score += 2
                        because += "signed in now"
                    }

                    "expired" -> {
                        // An expired session earns no points but still gets a reason, so the
                        // reason list tells the user to sign in again.
                        because += "its session has expired: sign in again"
                    }
                }
                val shared = words(p.ref) intersect clusterWords
                // Shared fragments only corroborate, so a profile with nothing else scored gets no
                // bonus. Live-session points land first, so live plus shared words gives 2 + 2 =
                // 4, still below the 5 that suggested() needs.
                if (shared.isNotEmpty() && score > 0) {
                    score += 2
                    because += "${shared.joinToString()} in its name, like the cluster's"
                }
                KubeProfileResponse(p.ref, p.account, p.session, p.signIn, score, because)
            }
            .sortedWith(compareByDescending<KubeProfileResponse> { it.score }.thenBy { it.ref })
    }

    /**
     * The first of the [ranked] profiles scoring at least 5, which takes an
     * account match or a kubeconfig sign-in naming it; null when none does.
     */
    fun suggested(ranked: List<KubeProfileResponse>): String? =
        ranked.firstOrNull { it.score >= 5 }?.ref

    /**
     * Fragments that identify a name rather than decorate it: pieces shorter
     * than two characters are noise, and the words nearly every cloud name
     * leans on (`aws`, `cluster`, `default`, ...) prove nothing either.
     * Whatever is left is treated as shared vocabulary between a cluster and
     * a profile.
     */
    private fun words(name: String?): Set<String> =
        (name ?: "")
            .lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 2 && it !in GENERIC }
            .toSet()

    /** Noise in a context or profile name: present in nearly every cloud setup. */
    private val GENERIC = setOf(
        "aws",
        "eks",
        "k8s",
        "kube",
        "cluster",
        "profile",
        "default",
        "sso",
        "role",
    )
}
