/*
 * An empty Service whose onBind returns null, so clients cannot bind to it.
 */
package com.dordebex.JOBOXS.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
 
}
