package com.daltedex.novel.ui
