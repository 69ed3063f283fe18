/*
 * Checks DnsOptions_DomainsList as a java.util list of DnsDomain items. Positional insert, remove,
 * set and subList clearing must keep order and bounds, and iterators must fail fast after a
 * change. swigRelease must return the native pointer only from the wrapper that owns it.
 */
package net.alrolin.ovpn3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DnsOptionsDomainsListTest {
    private fun domain(name: String) = DnsDomain().apply { domain = name }

    private fun names(list: List<DnsDomain>) = list.map { it.domain }

    @Test
    fun addAtIndexRemoveAndSetKeepOrder() {
        val list = DnsOptions_DomainsList(arrayOf(domain("a"), domain("c")))
        list.add(1, domain("b"))
        // Index 3 equals the size here, so this appends, while index 3 on the size-2 list below is
        // out of range.
        list.add(3, domain("d"))
        assertEquals(listOf("a", "b", "c", "d"), names(list))
        assertEquals("b", list.removeAt(1).domain)
        // subList(..).clear() goes through removeRange.
        list.subList(0, 1).clear()
        assertEquals(listOf("c", "d"), names(list))
        assertEquals("c", list.set(0, domain("x")).domain)
        assertEquals(listOf("x", "d"), names(list))
        assertThrows(IndexOutOfBoundsException::class.java) { list.add(3, domain("e")) }
    }

    @Test
    fun iterationFailsFastAfterAChange() {
        val list = DnsOptions_DomainsList(listOf(domain("a"), domain("b")))
        val iterator = list.iterator()
        iterator.next()
        list.add(domain("c"))
        assertThrows(ConcurrentModificationException::class.java) { iterator.next() }
    }

    @Test
    fun swigReleaseRefusesAListItDoesNotOwn() {
        val owner = DnsOptions_DomainsList(arrayOf(domain("a")))
        val pointer = DnsOptions_DomainsList.getCPtr(owner)
        // A second wrapper over the same pointer, created with ownership set to false.
        val view = DnsOptions_DomainsList(pointer, false)
        assertThrows(RuntimeException::class.java) { DnsOptions_DomainsList.swigRelease(view) }
        // Returns the pointer and clears the owner's own, as the next line checks.
        assertEquals(pointer, DnsOptions_DomainsList.swigRelease(owner))
        assertEquals(0L, DnsOptions_DomainsList.getCPtr(owner))
        // Released, not freed: the vector lives on.
        assertEquals(listOf("a"), names(view))
    }
}
