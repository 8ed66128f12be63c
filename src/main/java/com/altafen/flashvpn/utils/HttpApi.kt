/*
 * Fetches a fixed list of remote .ovpn files one after another into the app's internal files
 * folder. downloadFile runs one OkGo request into the cache folder and reports on one float
 * channel: progress fractions, then 1.1F with the file on success, then 2.0F when the request
 * ends. downloadOvpnFiles copies each finished file and, on 2.0F, starts the next index, so
 * downloads never overlap.
 */
package com.altafen.flashvpn.utils

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import java.io.File

/**
 * Order matters: the file at index i is saved under VpnHelper.getFileName(i + 1).
 */
var fileUrlList =
    arrayListOf(
        "https://ovpn-host.example/openvpn/america/client.ovpn",
        "https://ovpn-host.example/openvpn/taiwan/client.ovpn",
        "https://ovpn-host.example/openvpn/japan/client.ovpn",
        "https://ovpn-host.example/openvpn/finland/client.ovpn",
        "https://ovpn-host.example/openvpn/hongkang/client.ovpn",
    )


fun downloadOvpnFiles(
    position: Int = 0,
    callback: (() -> Unit)? = null
) {
    // 1.1F signals a finished download, 2.0F signals the request has ended
    downloadFile(position) { f, file ->
        when (f) {
            1.1F -> {
                file?.let {
                    FileUtils.copy(
                        it,
                        File(
                            "${PathUtils.getInternalAppFilesPath()}/${VpnHelper.getFileName(position + 1)}"
                        )
                    )
                }
            }
            2.0F -> {
                // After the last index the callback runs once; a failed download still reaches
                // 2.0F through onFinish, so the chain goes on.
                if (position == fileUrlList.size - 1) {
                    callback?.invoke()
                } else {
                    downloadOvpnFiles(position + 1, callback)
                }
            }
        }
    }
}

/**
 * position must be a valid index of fileUrlList, or the lookup throws.
 */
fun downloadFile(position: Int, callback: ((Float, File?) -> Unit)?) {
    OkGo.get<File>(fileUrlList[position]).execute(
        object : FileCallback(PathUtils.getInternalAppCachePath(), "$position.ovpn") {
            override fun onSuccess(response: Response<File>?) {
                callback?.invoke(1.1F, response?.body())
            }

            override fun downloadProgress(progress: Progress?) {
                super.downloadProgress(progress)
                callback?.invoke(progress?.fraction ?: 0F, null)
            }

            override fun onError(response: Response<File>?) {
                super.onError(response)
            }

            override fun onFinish() {
                callback?.invoke(2.0F, null)
                super.onFinish()
            }
        }
    )
}
