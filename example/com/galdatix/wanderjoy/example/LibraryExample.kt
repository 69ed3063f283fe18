/*
 * Runs one Robolectric test that prints results instead of asserting them. It walks a
 * DnsOptions_DomainsList through add, insert, set, remove, range removal and clear, calls the okio
 * helpers once each, then checks that getStateStorage returns the same store twice and that a
 * value written with edit reads back.
 */
package com.galdatix.wanderjoy.example

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lanlevio.state.getStateStorage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.alrolin.ovpn3.DnsDomain
import net.alrolin.ovpn3.DnsOptions_DomainsList
import okio.createFileSystemException
import okio.createNoSuchFileException
import okio.getCached
import okio.noOp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Shows the library parts no screen reaches: the OpenVPN 3 DNS domains list, the okio helpers
 * and the state storage. Runs under Robolectric, which gives getStateStorage its Context.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    private fun domain(name: String) = DnsDomain().apply { domain = name }

    /**
     * Prints the names in order with size and capacity(); after clear the names part prints as [].
     */
    private fun DnsOptions_DomainsList.show() = "${map { it.domain }} (size ${size}, capacity ${capacity()})"

    @Test
    fun run() {
        val domains = DnsOptions_DomainsList(arrayOf(domain("corp.example"), domain("lab.example")))
        println("DNS domains: ${domains.show()}")
        domains.add(domain("home.example"))
        println("add home.example: ${domains.show()}")
        domains.add(0, domain("first.example"))
        println("add first.example at 0: ${domains.show()}")
        // set returns the replaced element, which is corp.example because the insert at 0 shifted
        // it to index 1. The list becomes [first, office, lab, home].
        val old = domains.set(1, domain("office.example"))
        println("set 1 to office.example, old ${old.domain}: ${domains.show()}")
        // Removes first.example, leaving office, lab and home. The subList(0, 2) clear then drops
        // office and lab, leaving only home.example.
        val removed = domains.removeAt(0)
        println("remove 0 (${removed.domain}): ${domains.show()}")
        // subList(..).clear() is AbstractList's way to removeRange.
        domains.subList(0, 2).clear()
        println("remove range 0..2: ${domains.show()}")
        domains.clear()
        println("clear: ${domains.show()}, isEmpty ${domains.isEmpty()}")

        // computeValue gives a class's simple name, so the value for String::class.java is
        // "String".
        val names = object : ClassValue<String>() {
            override fun computeValue(type: Class<*>) = type.simpleName
        }
        println("okio getCached: ${getCached(names, String::class.java)}")
        println("okio createFileSystemException: ${createFileSystemException("a.txt", "b.txt", "busy").message}")
        println("okio createNoSuchFileException: ${createNoSuchFileException("missing.txt", null, null).message}")
        noOp()

        val context = RuntimeEnvironment.getApplication()
        val store = getStateStorage(context)
        // === compares identity, so this prints true only when both calls return the very same
        // object.
        println("getStateStorage gives one store per app: ${store === getStateStorage(context)}")
        val key = stringPreferencesKey("example")
        // edit and first are suspend functions, so runBlocking holds the test thread until the
        // write and the read-back finish.
        runBlocking {
            store.edit { it[key] = "kept" }
            println("state storage keeps a value: ${getStateStorage(context).data.first()[key]}")
        }
    }
}
