/*
 * Starts AppService when boot completes or when AppService's own alarm sends its reload action, so
 * the pending local notification is rebuilt each time; any other action is only logged.
 */
package cn.mivivo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "sgf_sdk";

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionName = intent.getAction();
		Log.d(TAG, "receive action " + actionName);
		
		if(actionName.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent appIntent = new Intent(context, AppService.class);
			context.startService(appIntent);
		}else if(actionName.equals(AppService.RELOAD_LOCAL_PUSH_ACTION)) {
			Intent appIntent = new Intent(context, AppService.class);
			context.startService(appIntent);
		}
	}

}
