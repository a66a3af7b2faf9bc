/*
 * Speech RecognitionService whose start, stop and cancel callbacks are all empty, so listeners
 * never receive results.
 */
package android.agenticon.cts.interactive

import android.content.Intent
import android.speech.RecognitionService

class AgentRecognitionService : RecognitionService() {
  override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {}

  override fun onCancel(listener: Callback?) {}

  override fun onStopListening(listener: Callback?) {}
}
