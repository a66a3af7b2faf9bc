/*
 * Tests AgentTaskReceiver, made together with its latch by createLatchAndReceiver: a result or an
 * error brings the latch to zero and is kept for getResult or getError, and an error the receiver
 * was not told to expect is still kept and still releases the latch before an AssertionError is
 * thrown.
 */
package android.agenticon.cts.interactive.utils

import android.agenticon.AgentTaskOutcome
import com.google.common.truth.Truth.assertThat
import org.junit.Assert.assertThrows
import org.junit.Test

class AgentTaskReceiverTest {

    @Test
    fun result_isKeptAndReleasesTheLatch() {
        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver()
        // Any outcome would do here, since the test checks only that the same object comes back.
        val outcome = AgentTaskOutcome(true, false)

        receiver.onResult(outcome)

        assertThat(latch.count).isEqualTo(0)
        assertThat(receiver.getResult()).isSameInstanceAs(outcome)
        assertThat(receiver.getError()).isNull()
    }

    @Test
    fun expectedError_isKeptAndReleasesTheLatch() {
        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver(expectError = true)
        val error = IllegalStateException("refused")

        receiver.onError(error)

        assertThat(latch.count).isEqualTo(0)
        assertThat(receiver.getError()).isSameInstanceAs(error)
        assertThat(receiver.getResult()).isNull()
    }

    @Test
    fun unexpectedError_failsAfterKeepingItAndReleasingTheLatch() {
        val (latch, receiver) = AgentTaskReceiver.createLatchAndReceiver()
        val error = IllegalStateException("refused")

        assertThrows(AssertionError::class.java) { receiver.onError(error) }

        assertThat(latch.count).isEqualTo(0)
        assertThat(receiver.getError()).isSameInstanceAs(error)
    }
}
