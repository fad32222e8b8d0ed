/*
 * Checks that FirebaseAppInstance.initializeApp, run with the Robolectric application as context,
 * answers through a plugin result. On success it gives the app's name and full options. It gives
 * an exception when the name is taken or when the API key or application id is missing.
 */
package host

import core.FirebaseAppInstance
import core.FirebaseAppResult
import core.FirebaseOptionsData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirebaseAppTest {
    private val firebase = FirebaseAppInstance(RuntimeEnvironment.getApplication())

    /**
     * await returns either the FirebaseAppResult or the Throwable handed to error, so the tests
     * tell them apart by type.
     */
    private fun initialize(name: String, options: FirebaseOptionsData) =
        Outcome<FirebaseAppResult?>().also { firebase.initializeApp(name, options, it) }.await()

    @Test
    fun initializeAppGivesBackTheAppWithItsOptionsAndAuthDomain() {
        val options = FirebaseOptionsData("key", "1:2:android:3", "sender", "project", "https://db", "bucket", "UA-1", "G-1", "auth.example")
        assertEquals(FirebaseAppResult("job", options), initialize("job", options))
    }

    @Test
    fun initializeAppRefusesATakenNameAndMissingIds() {
        // This first call must succeed so that the next one meets a taken name.
        initialize("taken", FirebaseOptionsData("key", "app"))
        assertTrue(initialize("taken", FirebaseOptionsData("key", "app")) is IllegalStateException)
        assertEquals("ApiKey must be set.", (initialize("no-key", FirebaseOptionsData("", "app")) as IllegalArgumentException).message)
        assertEquals("ApplicationId must be set.", (initialize("no-app", FirebaseOptionsData("key")) as IllegalArgumentException).message)
    }
}
