/*
 * Turns any uncaught exception into a bug report: it prints the stack trace into a string, passes
 * it to BugReportActivity under its STACKTRACE key, then kills the process.
 */
package com.brinorix.map;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常时打开错误报告界面，然后结束进程。
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Context context;

	public UncaughtExceptionHandler(Context context) {
		this.context = context;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));

		Intent intent = new Intent(context, BugReportActivity.class);
		intent.putExtra(BugReportActivity.STACKTRACE, stackTrace.toString());
		// Required because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
