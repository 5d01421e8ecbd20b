package com.daltedex.novel

import com.daltedex.novel.ui.StubServer
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity under Robolectric, and every route opened from the screen that leads to it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppUi() {
    @Test
    fun startsAndReachesTheShelf() {
        start()
        expect("书架")
    }

    @Test
    fun createsABookThroughTheDialogAndOpensIt() {
        start()
        newBook("雾城往事")
        expect("雾城往事")
        assertFalse(shows("创建"))
    }

    /** Taps [text], checks that the page showing [marker] opened, and goes back. */
    private fun opens(text: String, marker: String, first: Boolean = false) {
        click(text, first = first)
        expect(marker)
        back()
        assertFalse("$marker still among ${texts()}", shows(marker))
    }

    @Test
    fun opensEveryRouteFromTheScreenThatLeadsThere() = StubServer("CloudStub", 18391,
        "--account", "me@example.com=secret123", "--member", "me@example.com=founder:gold:7").use {
        start()
        // The shelf leads to a book, the book to its editor and stats, the shelf's AI nudge to the agents.
        newBook("雾城往事")
        back()
        click("雾城往事")
        expect("章节目录")
        opens("＋ 新建一章", "点这里开始写…")
        clickRightOf("雾城往事")
        opens("写作统计", "雾城往事 / 统计")
        back()
        opens("去配置", "智能体定义")

        // The library's notes open in the editor.
        tab("资料库")
        click("记一句")
        type("雨夜的灯")
        click("收下")
        opens("雨夜的灯", "Aa")

        // The studio leads to the models, an agent and the new-agent form.
        tab("工作室")
        opens("模型", "模型接入")
        opens("伍乐乐", "在岗，而且是工作室现在在用的那个")
        opens("新建智能体", "名字与职责")

        // Mine leads to the ledger, trash, timeline, settings and, signed in, the member page.
        tab("我的")
        opens("看统计", "使用账本")
        opens("回收站", "删掉的东西先落到这里，不会自动清空 —— 什么时候清由你决定。")
        opens("时间线索", "存个快照")
        click("设置")
        opens("版本", "检查更新")
        opens("版本记录", "更新记录")
        opens("备份加密", "问题 + 答案")
        opens("调试信息", "这一页只存在于 debug 构建")
        back()
        click("登录")
        type("me@example.com", 0)
        type("secret123", 1)
        click("登录")
        await("查看特权")
        opens("查看特权", "你享有的")
    }
}
