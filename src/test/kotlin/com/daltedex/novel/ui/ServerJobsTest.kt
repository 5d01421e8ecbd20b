/*
 * Drives AppViewModel's network jobs end to end against stub servers on fixed loopback ports, each
 * closed by use when its block ends. Checks poll with settle until the view model's state or a
 * callback reaches the awaited value, and most of them assert settle's result. JUnit builds a new
 * instance for each test, so each test gets its own vm. newVm() is called again to see what a
 * fresh one loads from disk.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.Updater
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The account, AI channel, chat, update and notice jobs through AppViewModel, against the stand-ins in stubs/
 * on the loopback ports that the pom's lezi.args point the app at.
 */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val vm = newVm()
    /**
     * Base URL of the AiStub started on 18392 below.
     */
    private val ai = "http://127.0.0.1:18392/v1"

    @Test
    fun loginProfileRefreshAndSignOut() {
        StubServer("CloudStub", 18391, "--account", "me@example.com=secret123", "--member", "me@example.com=founder:gold:7",
            "--access-ttl", "30").use {
            // "pending" tells "no callback yet" apart from a callback that passes null for
            // success.
            var err: String? = "pending"
            vm.login("me@example.com", "wrong-pass", { err = it })
            assertTrue(settle { err != "pending" })
            assertEquals("邮箱或密码不对", err)

            err = "pending"
            vm.login("me@example.com", "secret123", { err = it })
            // memberKind must match the --member entry the stub was started with.
            assertTrue(settle { err == null && vm.cloudProfile.value.memberKind == "founder" })
            assertTrue(vm.signedIn.value)
            assertTrue(vm.canUseGlass())
        }
        // A new server knows no token: the refresh the short-lived access needs gets 401, which signs out.
        StubServer("CloudStub", 18391).use {
            vm.reconnectCloud()
            assertTrue(settle { !vm.signedIn.value })
            assertFalse(vm.canUseGlass())
        }
    }

    @Test
    fun channelModelsChatTurnToolTagsAndUsage() = StubServer("AiStub", 18392, "--delay", "0").use {
        val ch = vm.addChannel(AiChannelKind.TEXT, ai)
        var models: List<String>? = null
        vm.fetchChannelModels(ch, ai, "k") { list, _ -> models = list }
        // The callback's list stays null until the fetch ends, and settle waits on that.
        assertTrue(settle { models != null })
        assertTrue("echo-chat" in models!!)
        vm.useAiStub()

        val id = vm.addBook("长夜")
        val sid = vm.newSession(id)!!
        assertTrue(vm.sendAiMessage(id, sid, "你好，雾城", "", {}))
        assertTrue(settle { vm.aiBusy.value == null && vm.sessionById(sid)!!.messages.last().text.isNotEmpty() })
        // With --delay 0 the stub replies at once, and the reply echoes the user's text.
        assertEquals("你好，雾城", vm.sessionById(sid)!!.messages.last().text)
        assertTrue(settle { vm.usageSummary.value.todayCalls >= 1 })

        // The reply repeats the tag, so the tool loop writes the chapter and goes on.
        assertTrue(vm.sendAiMessage(id, sid, "<tool>write_chapter:第一章|第一卷|天亮了。</tool>", "", {}))
        // The tool's edit waits for the main thread, where the user's own edits are made.
        Thread.sleep(1500)
        // After 1.5 s of real time the chapter does not yet hold the tool's text. The settle below
        // waits for that text and for the busy flag to clear.
        assertTrue(vm.bookOrNull(id)!!.chapters.none { "天亮了。" in it.text.joinToString() })
        assertTrue(settle { vm.aiBusy.value == null && vm.bookOrNull(id)!!.chapters.any { "天亮了。" in it.text.joinToString() } })
    }

    @Test
    fun askCardWaitsForTheAnswerAndCompactionShortensTheSession() = StubServer("AiStub", 18392, "--delay", "0").use {
        vm.useAiStub()
        val id = vm.addBook("长夜")
        val sid = vm.newSession(id)!!
        vm.sendAiMessage(id, sid, "<ask>先写哪一章？|第一章|第二章</ask>", "", {})
        assertTrue(settle { vm.sessionById(sid)!!.messages.last().cards.any { it.kind == "ask" } })
        // The ask message's index is taken before answering, so the check below reads that same
        // message's first card even after later messages are added.
        val last = vm.sessionById(sid)!!.messages.lastIndex
        assertTrue(vm.answerAsk(sid, last, 0, "第一章"))
        assertTrue(settle { vm.aiBusy.value == null })
        assertEquals("第一章", vm.sessionById(sid)!!.messages[last].cards[0].answer)

        repeat(6) { i ->
            vm.sendAiMessage(id, sid, "第 $i 轮：" + "雾城的钟楼在午夜敲响。".repeat(8), "", {})
            settle { vm.aiBusy.value == null }
        }
        var note = ""
        vm.compactSession(sid) { note = it }
        assertTrue(settle { note.isNotEmpty() })
        assertEquals("记忆已压缩", note)
        // upto is above 0 once compaction has run.
        assertTrue(vm.sessionById(sid)!!.compact.upto > 0)
    }

    @Test
    fun anAiErrorIsShownAsText() = StubServer("AiStub", 18392, "--key", "right-key").use {
        // The vm's key differs from the one the stub accepts, so the reply text must carry the 401
        // status.
        vm.useAiStub(key = "wrong-key")
        val id = vm.addBook("长夜")
        val sid = vm.newSession(id)!!
        vm.sendAiMessage(id, sid, "你好", "", {})
        assertTrue(settle { vm.aiBusy.value == null && vm.sessionById(sid)!!.messages.last().text.isNotEmpty() })
        assertTrue(vm.sessionById(sid)!!.messages.last().text.contains("401"))
    }

    @Test
    fun updateFoundDownloadedAndChecked() {
        // The dir is emptied first, so no file from an earlier run is served.
        val dir = File("target/update-test").apply { deleteRecursively(); mkdirs() }
        File(dir, "lezi-0.6.11.apk").writeBytes(ByteArray(5000) { it.toByte() })
        File(dir, "version.json").writeText("""{"versionCode":29,"versionName":"0.6.11","url":"http://127.0.0.1:18393/lezi-0.6.11.apk"}""")
        File(dir, "releases.json").writeText("""[{"code":29,"version":"0.6.11","title":"新","items":["一"]},{"code":28,"version":"0.6.10","title":"旧","items":[]}]""")
        StubServer("UpdateStub", 18393, dir.path).use {
            vm.checkUpdate(silent = false)
            assertTrue(settle { vm.update.value is UpdateState.Available })
            val remote = (vm.update.value as UpdateState.Available).remote
            // Only releases with a code above 28 come back, so the list is just 29.
            assertEquals(listOf(29), kotlinx.coroutines.runBlocking { fetchUpdatesSince(28) }.map { it.code })
            vm.downloadUpdate(remote)
            assertTrue(settle { vm.update.value is UpdateState.Ready })
            // The Ready state's apk hashes to the md5 that the remote entry carries.
            assertEquals(remote.md5, Updater.md5Of((vm.update.value as UpdateState.Ready).apk))

            vm.resetUpdate()
            // After a reset, a download whose expected md5 the file doesn't have ends in Failed.
            vm.downloadUpdate(remote.copy(md5 = "0".repeat(32)))
            assertTrue(settle { vm.update.value is UpdateState.Failed })
        }
    }

    @Test
    fun noticeShownThenDismissedAndCachedOffline() {
        val file = File("target/notice-test.json").apply { writeText("""{"id":"n1","title":"停服通知","body":"今晚维护"}""") }
        StubServer("NoticeStub", 18394, file.path).use {
            vm.refreshNotice()
            assertTrue(settle { vm.notice.value?.id == "n1" })
        }
        // A fresh vm, made after the stub is closed, still reads n1, so the notice is kept
        // locally.
        assertEquals("n1", newVm().notice.value?.id)
        vm.dismissNotice("n1")
        assertNull(vm.notice.value)
        // The dismissal is kept too: a fresh vm loads no notice.
        assertNull(newVm().notice.value)
    }
}
