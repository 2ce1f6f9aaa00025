// Stand-in for expo-modules-core's activity-result payload (no build of it can be had here).
package expo.modules.kotlin.events

import android.content.Intent

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
