/*
 * Connects to a remote JVM's JMX RMI connector and prints one "Name:value" line per metric, read
 * through platform MXBean proxies bound to that connection. Every proxy shares the one
 * MBeanServerConnection, so it must be opened first, and it is never closed here. Output runs in a
 * fixed order: CPU load, runtime, heap and non-heap memory, thread count, then per-collector GC
 * figures.
 */
package com.prinorio.petcastlex.monitor

import com.sun.management.OperatingSystemMXBean

import java.lang.management.GarbageCollectorMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.RuntimeMXBean
import java.lang.management.ThreadMXBean

import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

// Prints metrics of a remote JVM over JMX; args: host, port
def serverUrl = "service:jmx:rmi:///jndi/rmi://${args[0]}:${args[1]}/jmxrmi"
// connect opens the connection at once, so an unreachable host or port throws before anything is
// printed.
def serverConn = JMXConnectorFactory.connect(new JMXServiceURL(serverUrl)).MBeanServerConnection

// The com.sun.management subtype is requested because it adds the CPU load getters.
def os = ManagementFactory.getPlatformMXBean(serverConn,  OperatingSystemMXBean.class)
println("OPERATING_SYSTEM_processCpuLoad:${os.processCpuLoad}")
println("OPERATING_SYSTEM_systemCpuLoad:${os.systemCpuLoad}")

def rt = ManagementFactory.getPlatformMXBean(serverConn,  RuntimeMXBean.class)
println("Runtime_specVersion:${rt.specVersion}")
println("Runtime_uptime:${rt.uptime}")

def mem = ManagementFactory.getPlatformMXBean(serverConn, MemoryMXBean.class)
def heapUsage = mem.heapMemoryUsage
def nonHeapUsage = mem.nonHeapMemoryUsage
println("Memory_Heap_committed:${heapUsage.committed}")
println("Memory_Heap_init:${heapUsage.init}")
println("Memory_Heap_max:${heapUsage.max}")
println("Memory_Heap_used:${heapUsage.used}")
// Free means committed minus used, not max minus used; committed 512 MB and used 300 MB give 212
// MB.
println("Memory_Heap_free:${heapUsage.committed - heapUsage.used}")
println("Memory_NonHeap_committed:${nonHeapUsage.committed}")
println("Memory_NonHeap_init:${nonHeapUsage.init}")
println("Memory_NonHeap_max:${nonHeapUsage.max}")
println("Memory_NonHeap_used:${nonHeapUsage.used}")
println("Memory_NonHeap_free:${nonHeapUsage.committed - nonHeapUsage.used}")

def td = ManagementFactory.getPlatformMXBean(serverConn, ThreadMXBean.class)
println("Thread_ThreadCount:${td.threadCount}")

ManagementFactory.getPlatformMXBeans(serverConn, GarbageCollectorMXBean.class).each { gc ->
    def name = "GarbageCollection_${gc.name}".replaceAll(" ", "_")
    println("${name}_collection_count:${gc.collectionCount}")
    println("${name}_collection_time:${gc.collectionTime}")
}
