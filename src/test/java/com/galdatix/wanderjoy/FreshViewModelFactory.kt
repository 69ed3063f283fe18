// Test support: Robolectric makes a new Application for every test,
// but androidx keeps the first one it is given in ViewModelProvider.AndroidViewModelFactory's static
// instance, so from a sandbox's second test on, MainActivity's ViewModel would run on an earlier
// test's Application and its preferences. This rule drops that instance before each test; apply it
// before the rule that launches the activity (@get:Rule(order = 0)).
package com.galdatix.wanderjoy

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        // The field is static, so set takes a null receiver; a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
