/*
 * Supplies each pager page's content: the page index selects one entry of STEPS, which StepPage
 * renders.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

/**
 * 引导页的分页内容：每页按下标取 STEPS 里对应的一步来显示。
 */
@Suppress("TestFunctionName", "UnusedReceiverParameter", "LocalVariableName", "NonAsciiCharacters", "NonBooleanPropertyPrefixedWithIs", "ObjectPropertyName", "PrivatePropertyName")
internal object ComposableSingletonsOnboardingScreenKt {

  /**
   * The index goes straight into STEPS, so the pager's page count must not exceed its size.
   */
  val stepPage: @Composable PagerScope.(Int) -> Unit = @Composable { it ->
            StepPage(STEPS[it])
  }
}
