/*
 * Stand-in for androidx.activity's ActivityResult (an AAR that is not served here).
 */
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)
