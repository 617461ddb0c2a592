package com.lanvebex.dssourcing.common;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Mails the owners of packages and publications through the server's mail.
 */
public class PackageNotificationUtil {

	private static final XLogger _log = XLoggerFactory.getXLogger(PackageNotificationUtil.class);

	/**
	 * On a background thread, tells the object's owner that the object reached the state.
	 */
	public static void notifyStateChangeAsBackground(Context context, String objectId, String notificationName, String state) {
		new Thread(() -> {
			try {
				DomainObject object = new DomainObject(objectId);
				String subject = notificationName + ": " + describe(context, object) + " reached " + state;
				send(context, object.getInfo(context, "owner"), subject, subject + ".");
			} catch (FrameworkException e) {
				_log.catching(e);
			}
		}).start();
	}

	/**
	 * Tells the package's owner that content was added. args: package id, content id.
	 */
	public static void send3DNotificationContentAddded(Context context, String[] args) throws FrameworkException {
		DomainObject pkg = new DomainObject(args[0]);
		String packageName = describe(context, pkg);
		String content = describe(context, new DomainObject(args[1]));
		send(context, pkg.getInfo(context, "owner"), "Content added to " + packageName,
				content + " was added to the package " + packageName + ".");
	}

	private static String describe(Context context, DomainObject object) throws FrameworkException {
		return object.getInfo(context, "type") + " " + object.getInfo(context, "name") + " " + object.getInfo(context, "revision");
	}

	private static void send(Context context, String to, String subject, String text) throws FrameworkException {
		MqlUtil.mqlCommand(context, "send mail to $1 subject $2 text $3", new String[] {to, subject, text});
	}
}
