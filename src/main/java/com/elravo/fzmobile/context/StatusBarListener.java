/*
 * Callback with one method, given the Android context and the notification's data when that
 * notification is shown.
 */
package com.elravo.fzmobile.context;

import android.content.Context;

//////////////////////////////////////////////////////////////////////
public interface StatusBarListener {
	public void OnNotificationShow( Context theContext, NotificationData theData );
}
//////////////////////////////////////////////////////////////////////
