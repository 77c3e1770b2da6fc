/*
 * Queues an APK download with the system DownloadManager and returns the id that the manager
 * assigns, which can later be used to query or cancel that transfer.
 */
package com.enterprise.aipa

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

class ClientAppDownloadAsync {
    fun downloadAppData(context: Context, name:String?, url:String?):Long{
        var downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var uri = Uri.parse(url)
        var request = DownloadManager.Request(uri).apply {
            setTitle("${name}下载")
            setDescription("下载中")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file is saved as name plus .apk in this app's external Downloads folder, and a
            // null name becomes the text null through the string template.
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,"${name}.apk")
        }
        return downloadManager.enqueue(request)
    }

}
