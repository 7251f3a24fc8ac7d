/*
 * Started service with no binding: actionStart and actionStop wrap startService and stopService
 * with an explicit intent, and onBind returns null so clients cannot bind to it.
 */
package com.dallerio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 绑定就诊号后运行的后台服务；代码中没有它所用的推送服务器，这里只是一个普通的已启动服务
 */
public class MqttService extends Service {

	public static void actionStart(Context context) {
		context.startService(new Intent(context, MqttService.class));
	}

	public static void actionStop(Context context) {
		context.stopService(new Intent(context, MqttService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
