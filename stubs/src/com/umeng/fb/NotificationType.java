// Stand-in for the Umeng feedback SDK's kind of reply notification.
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
