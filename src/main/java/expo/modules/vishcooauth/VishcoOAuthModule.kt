/*
 * Launches the Spotify app's SSO activity from a JS call and turns its activity result into a map
 * that settles the waiting JS promise. spotifyAuthorize builds the intent, stores its promise in
 * `pending` and starts the activity. OnActivityResult then matches REQUEST_CODE, clears `pending`
 * and resolves it with a `type` of code, cancelled or error. A missing Spotify handler resolves as
 * unavailable without launching anything.
 */
package expo.modules.vishcooauth

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Spotify SSO handshake. We open Spotify's `com.spotify.sso.action.START_AUTH_FLOW`
 * intent in the Spotify app; on `RESULT_OK` the authorization code and state come
 * back in the `REPLY` bundle extra.
 */
class VishcoOAuthModule : Module() {
  /**
   * Promise of the one flow awaiting a result; only spotifyAuthorize sets it and only the result
   * handler clears it.
   */
  private var pending: Promise? = null

  private fun installed(pkg: String): Boolean {
    // Without a React context there is no package manager to ask, so the package counts as not
    // installed.
    val context = appContext.reactContext ?: return false
    return try {
      // Throws NameNotFoundException for an unknown package, so reaching the next line means it
      // exists.
      context.packageManager.getPackageInfo(pkg, 0)
      true
    } catch (_: PackageManager.NameNotFoundException) {
      false
    }
  }

  override fun definition() = ModuleDefinition {
    Name("VishcoOAuth")

    Function("isInstalled") { pkg: String -> installed(pkg) }

    AsyncFunction(
      "spotifyAuthorize", { clientId: String, redirectUri: String, scopes: List<String>, state: String, codeChallenge: String, promise: Promise ->
        val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()

        val intent = Intent(SSO_ACTION).apply { setPackage(SPOTIFY_PACKAGE) }
        // A null result means no installed activity handles this action in that package; starting
        // the intent then would throw.
        if (intent.resolveActivity(activity.packageManager) == null) {
          promise.resolve(mapOf("type" to "unavailable"))
          return@AsyncFunction
        }
        intent.putExtra("VERSION", 1)
        intent.putExtra("CLIENT_ID", clientId)
        intent.putExtra("REDIRECT_URI", redirectUri)
        intent.putExtra("RESPONSE_TYPE", "code")
        intent.putExtra("SCOPES", scopes.toTypedArray())
        intent.putExtra("STATE", state)
        intent.putExtra("CODE_CHALLENGE", codeChallenge)
        // The caller must pass a PKCE challenge derived with SHA-256 from its own verifier.
        intent.putExtra("CODE_CHALLENGE_METHOD", "S256")
        intent.putExtra("UTM_SOURCE", "spotify-sdk")
        intent.putExtra("UTM_MEDIUM", "android-sdk")
        intent.putExtra("UTM_CAMPAIGN", "android-sdk")

        // Only one flow can be in flight; cancel any earlier pending promise.
        pending?.resolve(mapOf("type" to "cancelled"))
        pending = promise
        activity.startActivityForResult(intent, REQUEST_CODE)
      }
    )

    OnActivityResult { _, payload ->
      if (payload.requestCode != REQUEST_CODE) return@OnActivityResult
      // Results arriving with nothing pending are ignored.
      val promise = pending ?: return@OnActivityResult
      // Cleared before resolving so the same promise can't be settled twice.
      pending = null

      val data = payload.data
      when (payload.resultCode) {
        Activity.RESULT_OK -> {
          val reply = data?.getParcelableExtra<Bundle>("REPLY")
          val code = reply?.getString("AUTHORIZATION_CODE")
          // A successful result whose REPLY lacks a code becomes an error, not a success.
          if (code == null) {
            promise.resolve(mapOf("type" to "error", "error" to "missing_code"))
          } else {
            promise.resolve(mapOf(
              "type" to "code",
              "code" to code,
              "state" to (reply.getString("STATE") ?: ""),
            ))
          }
        }
        Activity.RESULT_CANCELED -> promise.resolve(mapOf("type" to "cancelled"))
        else -> promise.resolve(mapOf(
          "type" to "error",
          "error" to (data?.getStringExtra("ERROR") ?: "unknown"),
        ))
      }
    }
  }

  companion object {
    /**
     * Lets the handler tell this flow's results from other activity results it also receives.
     */
    private const val REQUEST_CODE = 1138
    private const val SPOTIFY_PACKAGE = "com.spotify.music"
    private const val SSO_ACTION = "com.spotify.sso.action.START_AUTH_FLOW"
  }
}
