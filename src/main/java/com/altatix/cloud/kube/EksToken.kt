package com.altatix.cloud.kube

import java.time.Clock
import java.util.Base64
import software.amazon.awssdk.auth.credentials.AwsCredentials
import software.amazon.awssdk.auth.signer.Aws4Signer
import software.amazon.awssdk.auth.signer.params.Aws4PresignerParams
import software.amazon.awssdk.http.SdkHttpFullRequest
import software.amazon.awssdk.http.SdkHttpMethod
import software.amazon.awssdk.regions.Region

/**
 * The token `aws eks get-token` produces, produced inside the JVM.
 *
 * It is a SigV4-presigned `sts:GetCallerIdentity`: the target is fixed (`sts…/?Action=GetCallerIdentity`)
 * and the only thing that varies is who signs it — the caller's own AWS credentials. The `x-k8s-aws-id`
 * header is signed along with the rest, binding the token to the named cluster.
 */
object EksToken {

    fun of(
        credentials: AwsCredentials,
        region: String,
        cluster: String,
        clock: Clock = Clock.systemUTC(),
    ): String {
        val request = SdkHttpFullRequest.builder()
            .method(SdkHttpMethod.GET)
            .protocol("https")
            .host("sts.$region.amazonaws.com")
            .encodedPath("/")
            .appendRawQueryParameter("Action", "GetCallerIdentity")
            .appendRawQueryParameter("Version", "2011-06-15")
            .appendHeader("x-k8s-aws-id", cluster)
            .build()

        // The presigned URL is valid for 60 seconds.
        val presigned = Aws4Signer.create().presign(
            request,
            Aws4PresignerParams.builder()
                .awsCredentials(credentials)
                .signingName("sts")
                .signingRegion(Region.of(region))
                .signingClockOverride(clock)
                .expirationTime(clock.instant().plusSeconds(60))
                .build(),
        )
        val url = presigned.uri.toString()

        return "k8s-aws-v1." +
            Base64.getUrlEncoder().withoutPadding().encodeToString(url.toByteArray())
    }
}
