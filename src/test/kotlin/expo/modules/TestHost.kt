package expo.modules

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidkeystore.AndroidKeyStoreProvider
import expo.modules.kotlin.AppContext
import java.io.File
import org.robolectric.RuntimeEnvironment

/** A device of its own: the app's Context with its own files, no-backup and cache dirs. */
class Device(name: String) : ContextWrapper(RuntimeEnvironment.getApplication()) {
  private val root = File(RuntimeEnvironment.getApplication().filesDir.parentFile, "device-$name")

  private fun dir(sub: String) = File(root, sub).apply { mkdirs() }

  override fun getFilesDir() = dir("files")

  override fun getNoBackupFilesDir() = dir("no_backup")

  override fun getCacheDir() = dir("cache")
}

/** The Expo app's part: the device's key store, then the modules built and bound as the app does. */
fun host(context: Context = Device("a"), activity: Activity? = null): AppContext {
  AndroidKeyStoreProvider.install()
  return AppContext(context, activity)
}
