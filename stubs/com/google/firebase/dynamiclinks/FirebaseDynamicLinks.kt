// Stand-in for firebase-dynamic-links (com.google.firebase.dynamiclinks), which no registry here
// serves: makes link builders, and reads the link an intent was opened with: the deep link in the
// "link" parameter of a long dynamic link (as DynamicLink.Builder makes them), else the intent's
// data itself; no data, no link (the task's result is null).
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> {
        val data = intent.data ?: return Tasks.forResult(null)
        val link = if (data.isHierarchical) data.getQueryParameter("link") else null
        return Tasks.forResult(PendingDynamicLinkData(if (link != null) Uri.parse(link) else data))
    }

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}
