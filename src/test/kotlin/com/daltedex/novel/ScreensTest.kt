/*
 * Each test starts MainActivity through start(), works one screen by tapping and typing on the
 * text that shows, and then checks the texts, toasts or counts that follow. Tests that need the
 * network run inside a StubServer's use block, so the server closes when the body ends. Tests that
 * talk to the AI call vm().useAiStub() after start(), once the activity and its view model exist.
 */
package com.daltedex.novel

import androidx.lifecycle.ViewModelProvider
import com.daltedex.novel.ui.AppViewModel
import com.daltedex.novel.ui.StubServer
import com.daltedex.novel.ui.useAiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The screens that the routes and the start screen's pages name, each doing its job on what is typed into it. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppUi() {
    /**
     * The provider goes by the activity's ViewModelStore, so this returns the same AppViewModel
     * the screens use. It only works after start() has built the activity.
     */
    private fun vm() = ViewModelProvider(activity)[AppViewModel::class.java]

    @Test
    fun detailEditsTheBookAndItsVolumesAndKeepsTheLastVolume() {
        start()
        newBook("雾城往事")
        clickRightOf("雾城往事")
        // Indexes 0 and 1 count the fields of the dialog the button opened, which is the last
        // window that has fields.
        type("雾城旧事", 0)
        type("钟楼下的人", 1)
        click("保存")
        expect("雾城旧事", "钟楼下的人")

        // The only volume can't go; a second, empty one can.
        longClick("第一卷")
        click("删除")
        expect("这一卷删不掉")
        click("知道了")
        click("＋ 新卷")
        type("尾声")
        click("创建")
        expect("共 2 卷")
        longClick("第二卷 · 尾声")
        click("删除")
        expect("共 1 卷")
        assertFalse(shows("这一卷删不掉"))
    }

    @Test
    fun detailMovesAChapterToAnotherVolumeAndAddsASetting() {
        start()
        newBook("雾城往事")
        click("＋ 新卷")
        click("创建")
        // Both volumes show this button, and first picks the first volume's. The chapter therefore
        // lands in 第一卷, and back() leaves the editor that opened.
        click("＋ 新建一章", first = true)
        back()
        longClick("第一章")
        click("送入 AI")
        assertEquals("已送入 AI 1 段", ShadowToast.getTextOfLatestToast())
        click("移到别卷")
        expect("移到哪一卷？")
        click("第二卷")
        // texts() keeps node order, so each volume's chapter count is the text right after its
        // title; after the move that reads 0 and 1.
        val rows = texts()
        assertEquals("0 章", rows[rows.indexOf("第一卷") + 1])
        assertEquals("1 章", rows[rows.indexOf("第二卷") + 1])

        // A new setting opens in the editor.
        click("大纲设定")
        click("＋ 新建设定")
        type("人物")
        click("创建")
        expect("人物", "点这里开始写…")
    }

    @Test
    fun memberPageShowsTheProfileAndSignsOut() = StubServer("CloudStub", 18391,
        "--account", "me@example.com=secret123", "--member", "me@example.com=founder:gold:7").use {
        start()
        tab("我的")
        click("登录")
        type("me@example.com", 0)
        type("secret123", 1)
        click("登录")
        await("查看特权")
        click("查看特权")
        // The member flag founder:gold:7 shows as the number No.7 and the line founder · gold.
        expect("No.7", "founder · gold")
        click("退出登录")
        expect("登录，领取你的初创编号")
        assertFalse(shows("No.7"))
    }

    @Test
    fun workbenchStartsAConversationAndTheAgentAnswers() = StubServer("AiStub", 18392, "--delay", "0").use {
        start()
        vm().useAiStub()
        tab("工作台")
        click("新对话")
        type("你好，雾城")
        clickRightOf("你好，雾城")
        // The answer comes back through the stub on another thread, so these lines wait for it
        // instead of expecting it at once.
        await("伍乐乐 · ")
        await("复制")
        // The question and the stand-in's echo of it.
        assertEquals(2, texts().count { it == "你好，雾城" })
        expect("新对话 1")
    }

    @Test
    fun libraryKeepsATypedNoteAndRefusesABlankOne() {
        start()
        tab("资料库")
        click("记一句")
        click("收下")
        assertEquals("写一句再收", ShadowToast.getTextOfLatestToast())
        type("雨夜的灯")
        click("收下")
        expect("随手记 1", "雨夜的灯")
    }

    @Test
    fun settingsSetTheDailyTarget() {
        start()
        tab("我的")
        click("设置")
        click("3000")
        back()
        // The picked 3000 shows grouped, as 3,000.
        expect("今日字数 · 目标 3,000")
        // A book's stats page follows the setting too.
        tab("书架")
        newBook("雾城往事")
        clickRightOf("雾城往事")
        click("写作统计")
        expect("每日目标 3,000 字")
    }

    @Test
    fun modelsPageAddsAChannelFetchesItsModelsAndTheAiIsReady() = StubServer("AiStub", 18392, "--delay", "0").use {
        start()
        expect("AI 还没接入")
        tab("工作室")
        click("模型")
        click("填一条自己的通道", first = true)
        type("http://127.0.0.1:18392/v1", 0)
        type("k", 1)
        click("一键获取模型")
        // Waits for the fetched model list, which arrives on another thread, before picking
        // echo-chat from it.
        await("hash-embed")
        click("echo-chat")
        back()
        expect("新通道", "echo-chat")
        back()
        tab("书架")
        assertFalse(shows("AI 还没接入"))
    }

    @Test
    fun newAgentFormNeedsANameAndAddsTheMember() {
        start()
        tab("工作室")
        click("新建智能体")
        click("加进工作室")
        assertEquals("先给它起个名字", ShadowToast.getTextOfLatestToast())
        type("对白打磨", 0)
        type("只改对白", 1)
        click("加进工作室")
        expect("把它设为在用", "只改对白")
        // A saved prompt is the one it works from.
        type("只改对白，别动叙述", 0)
        click("保存")
        expect("这就是它干活时读的那份")
        assertFalse(shows("改过了，记得保存"))
        back()
        expect("对白打磨")
    }

    @Test
    fun usageLedgerCountsTheAiCalls() = StubServer("AiStub", 18392, "--delay", "0").use {
        start()
        vm().useAiStub()
        val vm = vm()
        val sid = vm.newSession(null)!!
        // The call goes straight to the view model and skips the workbench. The ledger is awaited
        // because the reply arrives later.
        vm.sendAiMessage(vm.workspaceIdOf(sid), sid, "你好", "", {})
        tab("我的")
        click("看统计")
        await("1 次")
    }
}
