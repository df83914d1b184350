package com.ralnoro.myshop.main.home

// Fragment argument keys
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
