/*
 * Test helper that captures one asynchronous AgentTaskOutcome or error and releases a latch so the
 * test can await it, then read result or error.
 */
package android.agenticon.cts.interactive.utils

import android.agenticon.AgentTaskOutcome
import android.os.OutcomeReceiver
import java.util.concurrent.CountDownLatch
import org.junit.Assert

class AgentTaskReceiver(
    private val latch: CountDownLatch,
    private val expectError: Boolean = false,
) : OutcomeReceiver<AgentTaskOutcome, Throwable> {

    private var error: Throwable? = null
    private var result: AgentTaskOutcome? = null

    fun getError(): Throwable? = error

    fun getResult(): AgentTaskOutcome? = result

    override fun onResult(result: AgentTaskOutcome) {
        this.result = result
        latch.countDown()
    }

    override fun onError(error: Throwable) {
        // Kept and released before Assert.fail throws, so a waiting test sees the error.
        this.error = error
        latch.countDown()
        if (!expectError) {
            Assert.fail("Error on setAgentTask")
        }
    }

    companion object {
        fun createLatchAndReceiver(expectError: Boolean = false): Pair<CountDownLatch, AgentTaskReceiver> {
            // A count of one means the first callback releases the waiter.
            val latch = CountDownLatch(1)
            val receiver = AgentTaskReceiver(latch, expectError)
            return latch to receiver
        }
    }
}
