/*
 * Shows a short toast saying the material was saved to the downloads folder whenever a broadcast
 * arrives; the intent's action and extras are not examined.
 */
package com.draranex.train.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class DownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "资料已下载至'下载'文件夹中", Toast.LENGTH_SHORT).show();
    }
}
