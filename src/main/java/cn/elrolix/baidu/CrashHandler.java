package cn.elrolix.baidu;

import android.content.Context;
import android.util.Log;

import cn.elrolix.util.WriteLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：把崩溃信息写入当天的日志文件，再交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";
	/**
	 * Created eagerly, one per process.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();
	// 原来的默认处理器
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// The application may be created more than once in one process (tests); taking this
		// handler as its own previous handler would loop on a crash.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The full stack trace is collected as text for both the log and the file.
		ex.printStackTrace(pw);
		pw.close();
		String info = mContext.getPackageName() + " crash in thread " + thread.getName() + ": " + sw.toString();
		Log.e(TAG, info);
		// Written before handing on, because the previous handler may end the process.
		WriteLog.WriteStringToFile(info);
		// With no previous handler, nothing runs after the log is written.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
