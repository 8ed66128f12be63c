// Stand-in for OkGo's callbacks (OkGo is not served): convertResponse runs on OkHttp's thread, the rest on the
// main thread.
package com.lzy.okgo.callback

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import java.io.File

abstract class AbsCallback<T> {
    abstract fun convertResponse(response: okhttp3.Response): T
    abstract fun onSuccess(response: Response<T>?)
    open fun onError(response: Response<T>?) {}
    open fun downloadProgress(progress: Progress?) {}
    open fun onFinish() {}
}

abstract class StringCallback : AbsCallback<String>() {
    override fun convertResponse(response: okhttp3.Response) = response.body!!.string()
}

/** Saves the body as destFileDir/destFileName, reporting the progress as it lands. */
abstract class FileCallback(private val destFileDir: String, private val destFileName: String) : AbsCallback<File>() {
    override fun convertResponse(response: okhttp3.Response): File {
        val body = response.body!!
        val file = File(destFileDir, destFileName).apply { parentFile?.mkdirs() }
        val total = body.contentLength()
        var done = 0L
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    val progress = Progress(if (total > 0) done.toFloat() / total else 0F)
                    // A progress update is posted after every read, with 0 when the length is
                    // unknown, whereas OkGo's own FileCallback limits how often it refreshes.
                    OkGo.getInstance().mainHandler.post { downloadProgress(progress) }
                }
            }
        }
        return file
    }
}
