package com.daltedex.novel.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.daltedex.novel.data.AiChannelKind
import java.io.File
import java.net.Socket
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and lets IO work finish) until [done] holds, or about 6 s pass. */
fun settle(done: () -> Boolean = { true }): Boolean {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** A fresh AppViewModel over the test's application, once its first load is done. */
fun newVm(): AppViewModel =
    AppViewModel(ApplicationProvider.getApplicationContext<Application>()).also { vm -> settle { vm.loaded.value } }

/** A text channel on the AI stand-in (port 18392) with [key], made the default, as the models page would leave it. */
fun AppViewModel.useAiStub(key: String = "k") {
    val ch = addChannel(AiChannelKind.TEXT, "http://127.0.0.1:18392/v1", "echo-chat")
    upsertChannel(ch.copy(apiKey = key))
    setDefaultChannel(AiChannelKind.TEXT, ch.id)
    settle { aiReady.value }
}

/** Starts one of the stand-ins in stubs/ (java stubs/NAME.java PORT ARGS) and waits until it listens. */
class StubServer(name: String, val port: Int, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/$name.java", "$port") + args)
        .redirectErrorStream(true).redirectOutput(File("target/$name.log")).start()

    init {
        var up = false
        for (i in 0 until 200) {
            up = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
            if (up) break
            Thread.sleep(100)
        }
        check(up) { "$name did not start" }
    }

    override fun close() { process.destroy(); process.waitFor() }
}
