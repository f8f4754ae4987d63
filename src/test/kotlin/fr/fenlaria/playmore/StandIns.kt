package fr.fenlaria.playmore

import java.net.BindException
import java.nio.file.Path

/**
 * Starts the stand-ins of stubs/ once per test JVM, under the app's own host names (the surefire
 * argLine points them at this machine and trusts their certificate). Where they already run
 * (`bash stubs/start`), the running ones answer.
 */
object StandIns {
    @Volatile private var up = false

    @Synchronized fun start() {
        if (up) return
        try {
            stubs.Stubs.start(Path.of("stubs/data"), Path.of("target/stubs"))
        } catch (e: BindException) {
            // Ports already taken: the stand-ins started by stubs/start serve the tests.
        }
        up = true
    }
}
