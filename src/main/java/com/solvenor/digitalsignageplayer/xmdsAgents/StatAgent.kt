package com.solvenor.digitalsignageplayer.xmdsAgents

import com.solvenor.digitalsignageplayer.log.LogMessage
import com.solvenor.digitalsignageplayer.logic.ApplicationSettings
import com.solvenor.digitalsignageplayer.stats.StatManager
import com.solvenor.digitalsignageplayer.xmds.RateLimitException
import com.solvenor.digitalsignageplayer.xmds.Xmds
import java.util.Date
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * Worker loop that sends queued stats in batches. wakeUp() ends the current wait early, and stop()
 * ends the loop after the current pass.
 */
class StatAgent {
    @Volatile
    private var forceStop = false
    private var waitLatch = CountDownLatch(1)
    private val TAG = "StatAgent"

    companion object {
        val locker = Object()
    }

    fun wakeUp() {
        waitLatch.countDown()
    }

    fun stop() {
        forceStop = true
        waitLatch.countDown()
    }

    fun run() {
        var batchHasMore = false
        var failureCooldownSeconds = 0
        var consecutiveBacklogBatches = 0
        LogMessage.info(TAG, "Run", "Thread Started")

        //Run until we're told to stop.
        while (!forceStop) {
            // Tags the records marked in this pass, from 1 to 999, for its send and for its
            // impression dispatch after the lock.
            val key = Random().nextInt(999) + 1

            //If the send records can be marked (so we have excl access)
            //Start a thread
            synchronized(locker) {
                try {
                    // A new latch each pass, because a latch that has already been counted down
                    // would make every later await return at once.
                    waitLatch = CountDownLatch(1)      //reset
                    failureCooldownSeconds = 0

                    //Do we have any unsent records
                    val recordCount = StatManager.instance.totalReady()
                    // 500 or more ready records puts the loop in backlog mode, so the next wait is
                    // 10 or 30 seconds instead of the collect interval.
                    batchHasMore = recordCount >= 500

                    //Mark the sent records so they can't be effected
                    //while we read and build the XML
                    if (StatManager.instance.markRecordsForSend(key, batchHasMore)) {

                        //We have records we can send
                        val hwKey = ApplicationSettings.default.hardwareKey
                        LogMessage.audit(TAG, "Run", "Thread Woken and Lock Obtained, Key: $key")

                        //Send the records and wait for the send, so that a rate limit it
                        //meets sets the wait below
                        runBlocking {
                            //The send must capture its own exceptions
                            try {
                                val xmds = Xmds()
                                //Clear the credentials and set the end point
                                xmds.credentials = null
                                xmds.url = ApplicationSettings.default.xiboClientXmdsXmds + "&method=submitStats"

                                //Set the default credentials property
                                xmds.useDefaultCredentials = false

                                //Get the xml for sending
                                val xml = StatManager.instance.getXmlForSend(key)

                                //Submit the stats
                                xmds.submitStats(ApplicationSettings.default.serverKey, hwKey, xml)

                                //Update the time
                                StatManager.instance.lastSendDate = Date()

                                //Delete the successfully sent records
                                StatManager.instance.deleteSent(key)
                            } catch (rlEx: RateLimitException) {
                                // 429 received: requeue records and set the retry wait for the worker loop
                                StatManager.instance.unmarkRecordsForSend(key)
                                // The server's retry wait, checked by the loop when it picks its
                                // next wait.
                                failureCooldownSeconds = rlEx.retryAfterSeconds
                                LogMessage.info(TAG, "Run", "429 received, waiting for $failureCooldownSeconds seconds.")
                            } catch (ex: Exception) {
                                //Increment error count
                                ApplicationSettings.default.incrementXmdsErrorCount()

                                LogMessage.info(TAG, "Run", "Exception: ${ex.message}")

                                //Requeue the send if there was an issue
                                StatManager.instance.unmarkRecordsForSend(key)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // If marking or reading fails, the records under this key are released so a
                    // later pass can send them.
                    LogMessage.error(TAG, "Run", "Exception: ${ex.message}")
                    //Requeue the send if there was an issue
                    StatManager.instance.unmarkRecordsForSend(key)
                }
            }//end sync

            // Runs on every pass, even when nothing was marked, with this pass's key.
            StatManager.instance.dispatchQueuedImpressionUrls(key)

            // A stop() that came before this pass's latch was made counted down the old one.
            if (forceStop) break
            // Wait order: rate-limit wait first, then backlog, then the normal interval. Each
            // await returns early on wakeUp or stop.
            if (failureCooldownSeconds > 0) {
                // Honour 429 Retry-After: wait the server-specified number of seconds.
                waitLatch.await(failureCooldownSeconds.toLong(), TimeUnit.SECONDS)
            } else if (batchHasMore) {
                // Backlog mode: more records are waiting. Send again quickly,
                // but take a longer pause after 2 quick batches.
                consecutiveBacklogBatches++
                if (consecutiveBacklogBatches > 2) {
                    // While the backlog lasts, the waits repeat as 10, 10, 30 seconds.
                    consecutiveBacklogBatches = 0
                    waitLatch.await(30, TimeUnit.SECONDS)
                } else {
                    waitLatch.await(10, TimeUnit.SECONDS)
                }
            } else {
                // No backlog: reset backlog counter and wait for the configured collect interval.
                consecutiveBacklogBatches = 0
                // Seconds. For example, an interval of 300 with a factor of 2 gives a 600 s wait.
                val sleepTime = (ApplicationSettings.default.collectInterval * ApplicationSettings.default.xmdsCollectionIntervalFactor()).toLong()
                waitLatch.await(sleepTime, TimeUnit.SECONDS)
            }
        }

        LogMessage.info("StatAgent", "Run", "Thread Stopped")
    }
}
