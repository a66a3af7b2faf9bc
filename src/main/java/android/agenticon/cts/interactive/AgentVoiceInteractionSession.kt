/*
 * Declares a voice interaction session that keeps every VoiceInteractionSession default and is
 * built on the given Context.
 */
package android.agenticon.cts.interactive

import android.content.Context
import android.service.voice.VoiceInteractionSession

class AgentVoiceInteractionSession(context: Context) : VoiceInteractionSession(context)
