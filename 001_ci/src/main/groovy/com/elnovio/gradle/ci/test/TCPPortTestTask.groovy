/*
 * Waits, as a Gradle task, until a TCP connection to a given host and port succeeds, giving up
 * after a fixed limit. The command-line options fill host and port, then the task action hands a
 * retry loop to a single-thread executor and blocks on its future with the timeout. A timeout is
 * only logged, and the executor is shut down with interruption whether or not the wait ended in
 * success. The inner runnable opens and closes a socket repeatedly, pausing between failures,
 * until one connect succeeds or it sees the thread interrupted.
 */
package com.elnovio.gradle.ci.test

import groovy.transform.PackageScope

import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.api.internal.tasks.options.Option

/**
 * Task to check whether a TCP port is open on a host.
 * Task has options "host" and "port" set through command line like '--host=host.example --port=4444'.
 * Task has internal timeout of DEFAULT_CONNECTION_TEST_TIMEOUT_BY_HOURS hours to stop connection attempts.
 */
class TCPPortTestTask extends DefaultTask {
  /**
   * Together with the unit below this gives the 3-hour bound passed to Future.get.
   */
  private static final int DEFAULT_CONNECTION_TEST_TIMEOUT_BY_HOURS = 3
  private static final TimeUnit DEFAULT_CONNECTION_TEST_TIMEOUT_UNIT   = TimeUnit.HOURS

  private String host
  /**
   * Stays 0 when no --port option is given.
   */
  private int port

  /**
   * Option to define DNS name or IP to make TCP port checks
   */
  @Option(description = "Host to perform TCP port test on", option = "host")
  void setHost(final String pHost) { this.host = pHost }

  /**
   * Option to define TCP port on which host connection attempts should be made
   */
  @Option(description = "Port to perform TCP port test on", option = "port")
  void setPort(final String pPort) { this.port = Integer.parseInt(pPort) }

  /**
   * Main task entry point. Create fixed thread pool with one thread, creating @{link TCPPortTester} Runnable to cope connection attempts in
   * separated thread to control internal timeout.
   */
  @TaskAction
  public void run() {
    getLogger().quiet("test TCP port connection on host = ${ host }, port = ${ port } (timeout = ${ DEFAULT_CONNECTION_TEST_TIMEOUT_BY_HOURS } ${ DEFAULT_CONNECTION_TEST_TIMEOUT_UNIT })")
    final ExecutorService service = Executors.newFixedThreadPool(1)
    final TCPPortTester tester = new TCPPortTester(host, port)
    // An exception thrown by the loop comes back from get wrapped in ExecutionException, which is
    // not caught here, so the task fails.
    final Future futureResult = service.submit(tester)
    try {
      // The value is null for a Runnable; only completion matters, so reaching the next line means
      // a connect succeeded.
      futureResult.get(DEFAULT_CONNECTION_TEST_TIMEOUT_BY_HOURS, DEFAULT_CONNECTION_TEST_TIMEOUT_UNIT)
      getLogger().quiet("successfully connected to ${ host }:${ port }")
    } catch (TimeoutException e) {
      // After a timeout the task still finishes without failing.
      getLogger().quiet("TCP port testing timeout: ${ e }")
    } finally {
      // Interrupts the worker thread, which the loop checks after each failed attempt.
      service.shutdownNow()
    }
  }

  /**
   * Helper class which perform attempts to open TCP connection.
   * Due specially controlling timeouts goes inside @{link TCPPortTestTask.run} it has Runnable implementation. Task @{link TCPPortTestTask
   * .run} is main control point, it create new fixed pool service with one thread and submit new instance of @{link TCPPortTester}. When
   * result expires at specified timeout, @{link TCPPortTestTask.run} gets @{link TimeoutException} from future.get and shuts the
   * service down.
   * All exceptions from a connection attempt are passed further, leading to task fails with exception chain.
   *
   * @see TCPPortTestTask
   */
  @PackageScope
  final class TCPPortTester implements Runnable {

    private final String _host
    private final int    _port

    TCPPortTester(final String pHost, final int pPort) {
      _host = pHost
      _port = pPort
    }

    /**
     * Main attempt to open TCP  connection goes in infinity loop until success or until thread was interrupted.
     * Thread may interrupted externally if timeout expired at @{link TCPPortTestTask.run}, or over @{link Exception} shutting down thread.
     */
    @Override
    void run() {
      // Becomes true only when a socket constructor returns, that is, when a connect completed.
      boolean reachable = false
      while (!reachable) {
        try {
          // The socket is closed at once because only reachability is tested.
          final Socket socket = new Socket(_host, _port)
          socket.close()
          reachable = true
        } catch (Exception e) {
          // Resolves to the enclosing task's logger.
          getLogger().debug("unable to connect to ${ _host }:${ _port }, exception is thrown: ${ e }")
          // Checked only after a failure, so an attempt under way finishes before the loop notices
          // the interrupt.
          if (Thread.currentThread().isInterrupted()) {
            getLogger().quiet("interrupted")
            throw e
          }
          // With fast failures, the 3-hour limit allows about 10800 / 5 = 2160 attempts.
          // Thread.sleep, unlike Groovy's sleep, throws on an interrupt and so ends the loop.
          Thread.sleep(5000) // 5 seconds between attempts
        }
      }
    }
  }

}
