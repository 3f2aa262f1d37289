/*
 * Records an uncaught exception's time and stack trace in the default shared preferences, then
 * passes the exception on to the handler that was the default when this object was built. On a
 * later launch, showBugReportDialogIfNeeded reads the same two keys, "caughtException.time" and
 * "caughtException.traceInfo", and offers to save, view or discard the trace. Saving, viewing and
 * declining the discard each reopen the main dialog. Only a confirmed discard removes the keys and
 * installs a fresh handler.
 */
package com.zennolor.smart.gemini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionInfoOutputHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Every crash is passed on to this handler after it is recorded, so the platform's usual
	 * termination still runs.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH;
	private Context mAppContext = null;
	/**
	 * ctor, with context
	 * @param context activity context
	 */
	public ExceptionInfoOutputHandler(Context context) {
		// The application context is kept instead of the given one, so a process-wide handler does
		// not hold on to an activity.
		mAppContext = context.getApplicationContext();
		// Captured at construction, so this object has to be built before it is installed as the
		// default; otherwise it would capture itself.
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.d("ExceptionInfoOutputHandler", "uncaughtException()");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		SharedPreferences.Editor editor = sp.edit();
		Date date = new Date();
		// The format is two-digit year, month and day, a hyphen, then 24-hour hours, minutes and
		// seconds; the same string later prefixes the saved file name.
		SimpleDateFormat fmt = new SimpleDateFormat("yyMMdd-HHmmss");

		editor.putString("caughtException.time", fmt.format(date));
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		editor.putString("caughtException.traceInfo", sw.toString());
		// commit() writes synchronously, which is needed because the default handler called next
		// usually ends the process before an asynchronous write could finish.
		editor.commit();
		mDefaultUEH.uncaughtException(thread, e);
	}

	/**
	 * #setDefaultUncaughtExceptionHandlerで設定したExceptionHandlerの出力情報を表示する
	 * @param activity activity context
	 * @return	true:ダイアログを表示した, false:何も表示しなかった
	 */
	public static boolean showBugReportDialogIfNeeded(final Activity activity) {
		boolean ret = false;
		Log.d("ExceptionInfoOutputHandler", "showBugReportDialogIfExist()");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		final String traceInfo = sp.getString("caughtException.traceInfo", "");
		// The stored default is an empty string, so no recorded crash means no dialog and a false
		// result.
		if (!traceInfo.equals("")) {
			ret = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("不具合報告");
			builder.setMessage("前回起動中に強制終了が発生しました。" +"\n\n" + "※不具合情報をSD保存する場合は、SDカードを挿入してください。");
			// The dialog cannot be cancelled, so the user has to choose save, view or discard.
			builder.setCancelable(false);
			builder.setPositiveButton("SD保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					File directory = Environment.getExternalStorageDirectory();

					// Writing needs mounted external storage and a writable root directory;
					// otherwise only a toast is shown.
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && directory.canWrite()) {
						String timestamp = sp.getString("caughtException.time", "");

						// Without a stored time no file name can be built, so nothing is written
						// and no toast appears, but the dialog still reopens.
						if (!timestamp.equals("")) {
							String dirPath = directory.getPath();
							// The log goes in the external storage root, named as the crash time
							// followed by "E.log".
							String filePath = dirPath + File.separator + timestamp + "E.log";
							BufferedWriter bf = null;

							try {
								// The file is opened in append mode, so saving the same record
								// twice appends the trace a second time.
								bf = new BufferedWriter(new OutputStreamWriter(
										new FileOutputStream(filePath, true),
										"UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}

							try {
								// the writer is null when the file could not be opened
								if (bf != null) {
									bf.write(traceInfo);
									bf.close();

									Toast.makeText(activity, filePath + " に保存しました", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(activity, filePath + " に保存できませんでした", Toast.LENGTH_LONG).show();
								}
							} catch (IOException	e) {
								e.printStackTrace();
								Toast.makeText(activity, filePath + " に保存できませんでした", Toast.LENGTH_LONG).show();
								try {
									// This is reached only after the write was attempted, which
									// happens only when the writer is non-null.
									bf.close();
								} catch (IOException e2) {
									e2.printStackTrace();
								}
							}
						}
					} else {
						Toast.makeText(activity, "SDカードが挿入／マウントされていません", Toast.LENGTH_LONG).show();
					}
					// Saving does not clear the preferences, so the main dialog reappears and the
					// record stays until it is discarded.
					builder.create().show();
				}
			});
			builder.setNeutralButton("内容を見る", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					TextView textView = new TextView(activity);
					textView.setText(traceInfo);
					textView.setTextSize(12.0f);

					final ScrollView scrollView = new ScrollView(activity);
					scrollView.addView(textView);
					new AlertDialog.Builder(activity)
							.setTitle("発生Uncaught Exception情報")
							.setView(scrollView)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									ViewGroup parent = (ViewGroup)scrollView.getParent();
									parent.removeView(scrollView);
									builder.create().show();
								}
							}).show();
				}
			});
			builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AlertDialog.Builder(activity)
							.setTitle("確認")
							.setCancelable(false)
							.setMessage("不具合情報は破棄されますが宜しいですか？")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Only this path removes the record, so later calls return
									// false until the next crash is stored.
									SharedPreferences.Editor edit = sp.edit();

									edit.remove("caughtException.time");
									edit.remove("caughtException.traceInfo");
									edit.commit();
									Thread.setDefaultUncaughtExceptionHandler(
											new ExceptionInfoOutputHandler(activity));
								}
							})
							.setNegativeButton("戻る", new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int whichButton) {
									// Declining the discard returns to the main dialog with the
									// record kept.
									builder.create().show();
								}
							}).show();
				}
			});
			builder.create().show();
		}
		// The result only says whether the dialog was shown; the button actions run later, when
		// the user taps them.
		return ret;
	}
}
