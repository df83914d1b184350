package com.ralnoro.myshop.buying

// 打开相册请求标识
val REQUEST_PRODUCT_PHOTO = 77
