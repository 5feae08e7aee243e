/*
 * Resumes a suspended coroutine once a Play services Task completes: the result cast to String on
 * success, otherwise null; an inactive continuation is left untouched.
 */
package com.dorronex.water.data

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class FcmTokenCompleteListener<TResult>(
    private val c: CancellableContinuation<String?>,
) : OnCompleteListener<TResult> {
    override fun onComplete(t: Task<TResult>) {
        if (c.isActive) c.resume(if (t.isSuccessful) t.result as String? else null)
    }
}
