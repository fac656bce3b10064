/*
 * Records from the microphone into an MP3 file and returns the recording length to the caller. If
 * an SD card is found, recording starts as soon as the screen opens, and filepath is created first
 * if needed. The recording thread fills recordQueue with sample buffers, and the encoding thread
 * drains it into fileName under filepath. A tap on the button stops both threads, reads the
 * elapsed time off the chronometer and returns it as "duration" with result code 3. The launching
 * intent must carry the filename and filepath extras.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.elrolix.util.FileUtil;

import com.example.mp3encodedemo.Mp3EncodeThread;
import com.example.mp3encodedemo.Mp3RecordingThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 录音机
 */
public class RecordActivity extends Activity implements View.OnClickListener {

	private String fileName = null;
	private Mp3RecordingThread recordingThread; // 录音线程
	private Mp3EncodeThread mp3EncodeThread; // 编码线程
	/**
	 * Shared by the two threads: the recorder puts short sample buffers in and the encoder takes
	 * them out.
	 */
	private BlockingQueue<short[]> recordQueue = new LinkedBlockingQueue<short[]>();
	private Chronometer chronometer;
	private ImageButton image;
	TextView textView;

	/**
	 * Result code passed to setResult when a recording ends.
	 */
	private static final int Record_Add = 3;
	Intent intent;

	private String filepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.Transparent);
		setContentView(R.layout.record);

		intent = getIntent();

		Bundle bundle = getIntent().getExtras();
		fileName = bundle.getString("filename");
		filepath = bundle.getString("filepath");
		chronometer = (Chronometer) findViewById(R.id.sulu_chrononmeter);
		image = (ImageButton) findViewById(R.id.sulu_imagebutton);
		image.setOnClickListener(this);
		textView = (TextView) findViewById(R.id.sulu_text);

		// 判断SD卡是否存在
		if (FileUtil.isSD()) {
			if (!FileUtil.isExistDir(filepath)) {
				FileUtil.createDirs(filepath);
			}
			record_start();

		} else {
			// Without an SD card nothing is recorded, and the dialog's button only closes the
			// dialog.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					RecordActivity.this)
					.setTitle("提示")
					.setMessage("没有检测到SD卡.")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int i) {
								}
							});
			alertDialog.show();
		}
	}

	/**
	 * True between record_start and record_stop. It decides what a button tap does and whether
	 * onDestroy must stop the threads.
	 */
	boolean isRecord = false;
	private Handler mHandler;

	/**
	 * 开始录音
	 */
	public void record_start() {
		isRecord = true;
		textView.setText("录音中......");
		image.setImageResource(R.drawable.sulu_stop01);
		chronometer.setVisibility(View.VISIBLE);
		// 录音计时
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
		chronometer.setFormat("%s");

		// Empties the queue before new threads share it, so the encoder starts from an empty
		// queue.
		recordQueue.clear();

		// 开始录音
		recordingThread = new Mp3RecordingThread(mHandler, recordQueue, false); // recordQueue作为缓存队列
		recordingThread.start();

		// 开始编码
		mp3EncodeThread = new Mp3EncodeThread(recordQueue, filepath, fileName);
		mp3EncodeThread.start();
	}

	/**
	 * 停止录音并去编码
	 */
	public void record_stop() {
		// Cleared first, so onDestroy will not call record_stop again after a tap has stopped
		// recording.
		isRecord = false;
		// 停止计时
		chronometer.stop();
		// 停止录音和编码线程
		recordingThread.stopRecording();
		mp3EncodeThread.stopMp3Encode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sulu_imagebutton:
			if (!isRecord) {
				record_start();
			} else {
				record_stop();
				try {
					// The chronometer shows "mm:ss", for example "01:25" gives 1*60+25 = 85
					// seconds, and "h:mm:ss" from an hour on. If parsing fails, no duration extra
					// is added, but the result is still returned.
					String time = (String) chronometer.getText();
					SimpleDateFormat sdf = new SimpleDateFormat(time.length() > 5 ? "H:mm:ss" : "mm:ss");
					Date d = sdf.parse(time);
					int s = d.getSeconds();
					int m = d.getMinutes();
					int sl = d.getHours() * 3600 + m * 60 + s;
					intent.putExtra("duration", sl);

				} catch (ParseException e) {
					e.printStackTrace();
				}
				// intent is the launching intent reused, so its filename and filepath extras go
				// back along with duration.
				setResult(Record_Add, intent);
				finish();
			}

			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// 退出时停止录音和编码线程，释放麦克风和文件
		if (isRecord) {
			record_stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so in this code the screen closes only through the button's
		// stop path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
