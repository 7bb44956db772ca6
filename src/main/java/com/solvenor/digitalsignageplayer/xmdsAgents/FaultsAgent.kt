/*
 * Reports the cache's fault list to the XMDS server in a loop, then waits before the next report.
 * run() blocks its calling thread until stop() is called, while wakeUp() and stop() are called
 * from other threads to cut the current wait short. After a rate-limit reply the wait is the
 * server's retry delay, otherwise a scaled collection interval.
 */
package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.logic.CacheManager
import com.solvenor.digitalsignageplayer.xmds.RateLimitException
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FaultsAgent {
    @Volatile
    private var forceStop = false
    private val locker = Any()
    /**
     * Replaced at the start of each pass; a wakeUp() during the report opens this pass's latch, so
     * the wait after it returns at once.
     */
    private var waitLatch = CountDownLatch(1)
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    fun wakeUp() {
        waitLatch.countDown()
    }

    fun stop() {
        forceStop = true
        waitLatch.countDown()
    }

    fun run() {
        LogMessage.info("FaultsAgent", "Run", "Thread Started")
        while (!forceStop) {
            // A latch that has been counted down stays open, so each pass needs a fresh one to
            // block on.
            waitLatch = CountDownLatch(1)
            // Reset each pass so a retry delay from an earlier rate-limit reply does not carry
            // over.
            var retryAfterSeconds = 0
            synchronized(locker) {
                try {
                    // Wait for the report to finish so a rate limit response is seen below.
                    runBlocking {
                        coroutineScope.launch {
                            try {
                                Xmds().apply {
                                    credentials = null
                                    useDefaultCredentials = false
                                    url = ApplicationSettings.getDefault().xiboClientXmdsXmds + "&method=reportFaults"
                                }.reportFaults(
                                    ApplicationSettings.getDefault().serverKey,
                                    ApplicationSettings.getDefault().hardwareKey,
                                    CacheManager.getInstance().unsafeListAsJsonString()
                                )
                            } catch (e: RateLimitException) {
                                // Set on an IO thread and read after join(), which makes the write
                                // visible to this thread.
                                retryAfterSeconds = e.retryAfterSeconds
                                LogMessage.info("FaultsAgent", "Run", "429 received, waiting for $retryAfterSeconds seconds.")
                            } catch (ex: Exception) {
                                // Other failures are counted as XMDS errors, and the next report
                                // waits the normal interval.
                                ApplicationSettings.getDefault().incrementXmdsErrorCount();
                                LogMessage.info("FaultsAgent", "Run", "Exception: ${ex.message}")
                            }
                        }.join()
                    }
                } catch (ex: Exception) {
                    LogMessage.error("FaultsAgent", "Run", "Exception: ${ex.message}")
                }
            }
            // A stop() that came before this pass's latch was made counted down the old one.
            if (forceStop) break
            if (retryAfterSeconds > 0) {
                waitLatch.await(retryAfterSeconds.toLong(), TimeUnit.SECONDS)
            } else {
                // For example, collectInterval 60 with a factor of 2 waits 120 seconds unless
                // woken.
                val waitTime = ApplicationSettings.getDefault().collectInterval * ApplicationSettings.getDefault().xmdsCollectionIntervalFactor()
                waitLatch.await(waitTime.toLong(), TimeUnit.SECONDS)
            }
        }
        LogMessage.info("FaultsAgent", "Run", "Thread Stopped")
    }
}
