/*
 * Runs Monitor's command-line entry against a JMX connector server that the test starts in this
 * process, over a new RMI registry on a free local port. Standard output is captured, split into
 * name:value lines and checked against the expected metric order, which includes two entries for
 * each local garbage collector. Heap free must equal committed minus used. A second test checks
 * that a port with no listener raises IOException before anything is printed.
 */
package com.prinorio.petcastlex.monitor

import org.junit.jupiter.api.Test

import java.lang.management.ManagementFactory
import java.rmi.registry.LocateRegistry
import java.rmi.server.UnicastRemoteObject

import javax.management.remote.JMXConnectorServerFactory
import javax.management.remote.JMXServiceURL

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class MonitorTest {

    static int freePort() {
        // Port 0 lets the OS choose an unused port, and the socket is closed on return so the
        // registry can bind it.
        new ServerSocket(0).withCloseable { it.localPort }
    }

    static String capture(Closure body) {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        System.out = new PrintStream(out, true)
        // The finally block restores the real stream even when body throws, as it does in the
        // assertThrows test.
        try { body() } finally { System.out = saved }
        out.toString()
    }

    @Test
    void printsEveryMetricInOrder() {
        int port = freePort()
        def registry = LocateRegistry.createRegistry(port)
        def server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:$port/jmxrmi"), null,
                ManagementFactory.platformMBeanServer)
        server.start()
        try {
            // The limit of 2 keeps colons inside values, so "a:b:c" becomes ["a", "b:c"].
            def lines = capture { Monitor.main('127.0.0.1', "$port") }.readLines()*.split(':', 2)
            def values = lines.collectEntries()
            def names = ['OPERATING_SYSTEM_processCpuLoad', 'OPERATING_SYSTEM_systemCpuLoad', 'Runtime_specVersion',
                         'Runtime_uptime']
            ['Heap', 'NonHeap'].each { kind -> ['committed', 'init', 'max', 'used', 'free'].each { names << "Memory_${kind}_$it" } }
            names << 'Thread_ThreadCount'
            // The expected collector names come from this JVM, because the server exports this
            // process's platform MBean server.
            ManagementFactory.garbageCollectorMXBeans.each {
                def gc = 'GarbageCollection_' + it.name.replace(' ', '_')
                names << "${gc}_collection_count" << "${gc}_collection_time"
            }
            assertEquals(names*.toString(), lines*.getAt(0))
            // If committed is 200 and used is 150, then the printed free value must be 50.
            assertEquals(values.Memory_Heap_committed.toLong() - values.Memory_Heap_used.toLong(),
                    values.Memory_Heap_free.toLong())
        } finally {
            server.stop()
            // Forcing the unexport frees the registry port after the test.
            UnicastRemoteObject.unexportObject(registry, true)
        }
    }

    @Test
    void unreachablePortThrowsBeforePrinting() {
        def printed = capture { assertThrows(IOException) { Monitor.main('127.0.0.1', "${freePort()}") } }
        assertEquals('', printed)
    }
}
