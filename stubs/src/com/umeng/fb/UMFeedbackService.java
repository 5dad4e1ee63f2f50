// Stand-in for the Umeng feedback SDK: no replies to notify; opening it shows a toast.
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		Toast.makeText(context, "反馈", Toast.LENGTH_SHORT).show();
	}
}
