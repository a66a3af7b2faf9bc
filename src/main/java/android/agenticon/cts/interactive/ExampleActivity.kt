/*
 * Declares an activity whose onCreate only calls the Activity base, giving the click-action
 * PendingIntent a plain target.
 */
package android.agenticon.cts.interactive

import android.app.Activity
import android.os.Bundle

class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
