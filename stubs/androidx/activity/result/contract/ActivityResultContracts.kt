/*
 * Stand-in for androidx.activity's result contracts (an AAR that is not served here): starting an
 * activity for its result, and asking for one runtime permission.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult

abstract class ActivityResultContract<I, O> {
    abstract fun launch(activity: Activity, input: I, requestCode: Int)
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

object ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun launch(activity: Activity, input: Intent, requestCode: Int) = activity.startActivityForResult(input, requestCode)
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun launch(activity: Activity, input: String, requestCode: Int) = activity.requestPermissions(arrayOf(input), requestCode)
        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }
}
