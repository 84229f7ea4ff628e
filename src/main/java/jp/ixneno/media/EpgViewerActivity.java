/*
 * Shows a scrollable programme guide with four channel columns for the current broadcast type, and
 * lets the user reserve or cancel recordings from it. onResume fixes a time range in minutes since
 * the epoch, builds the hour ruler and calls UpdateChannelSpace. That method orders the channel
 * list, and UpdateEventView fetches events and turns them into per-column lists of
 * EventButtonParam with pixel heights (CreateEventParams and CreateEventParamDummy).
 * addEventButton then creates views only for entries near the visible scroll window. An
 * EpgRetrieveTask thread polls the scroll position and posts to EpgUpdateHandler so new buttons
 * are added on the UI thread. Left and right keys at the grid edges rotate the four column layouts
 * and fill the empty one. Any code that touches the column lists first stops that thread.
 */
package jp.ixneno.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ISaganoManager;
import android.app.ISaganoManagerCallback;
import android.app.Instrumentation;
import android.app.SaganoChannelInfo;
import android.app.SaganoEventInfo;
import android.app.SaganoReserveInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ixneno.recorder.IIxnenoRecorderService;

public class EpgViewerActivity extends Activity {

	private static final String TAG = "EpgViewActivity";
	
	/**
	 * Managerへのインターフェース
	 */
	private ISaganoManager mService = null;
	
	/**
	 * Scroll container of the whole grid; its scrollY in pixels is converted to minutes as scrollY
	 * * MINUTE / ONE_HOUR + startTime by addEventButton, ShowNextDay and EpgRetrieveTask.
	 */
	private ScrollView scrollView = null;
	private TextView eventHeader1 = null;
	private TextView eventHeader2 = null;
	private TextView eventHeader3 = null;
	private TextView eventHeader4 = null;
	/**
	 * The column layouts are swapped when the grid shifts left or right, and their R.id values are
	 * reassigned at the same time, so eventLinearN and R.id.eventLinearN always name the column at
	 * position N.
	 */
	private LinearLayout eventLinear1 = null;
	private LinearLayout eventLinear2 = null;
	private LinearLayout eventLinear3 = null;
	private LinearLayout eventLinear4 = null;
	private LinearLayout epgTimeLine = null;
	private LinearLayout eventView = null;
	private TextView hddFreeText1 = null;
	private TextView hddUnitText1 = null;
	private TextView hddFreeText2 = null;
	private TextView hddUnitText2 = null;
	private TextView eventDateText = null;
	private Dialog hddSelectDialog = null;
	/**
	 * onResume が登録を終えたときだけ onPause で解除する
	 */
	private boolean receiverRegistered = false;
	
	/**
	 * EventButtonParamを保持するリスト
	 */
	private ArrayList<EventButtonParam> eventParam1 = new ArrayList<EventButtonParam>();
	/**
	 * One list per column, in time order, of button parameters covering startTime to endTime
	 * without gaps (dummies fill holes); an entry's eventButton stays null until addEventButton
	 * creates its view.
	 */
	private ArrayList<EventButtonParam> eventParam2 = new ArrayList<EventButtonParam>();
	private ArrayList<EventButtonParam> eventParam3 = new ArrayList<EventButtonParam>();
	private ArrayList<EventButtonParam> eventParam4 = new ArrayList<EventButtonParam>();
	
	// 表示時刻
	private int startTime = 0;
	/**
	 * Both bounds are minutes since the epoch, the unit used by every event start and end time in
	 * this class.
	 */
	private int endTime   = 0;
	/**
	 * Minutes in one day (24 * 60); onResume uses it to step the end of the range in whole days.
	 */
	private static final int OUTPUT_TIME = 1440;
	private static final int MINUTE = 60;
	private static final int HOUR = 24;
	/**
	 * Pixel height of one hour in the grid, so a length of m minutes becomes m * 150 / 60 pixels
	 * (2.5 px per minute, truncated by integer division).
	 */
	private static final int ONE_HOUR = 150;
	private static final int MINIMUM_TIME = 12;
	/**
	 * 25 pixels, the height of 10 minutes; every real event button is at least this tall, however
	 * short the event.
	 */
	private static final int MINIMUM_SIZE = ONE_HOUR / 6;
	
	// 表示番組
	private int mType = 0;
	private int mChannel = 0;
	private SaganoChannelInfo[] channel = null;
	/**
	 * Splits an hour into the half-hour slots [1,30) and [30,60) that CreateEventParams uses when
	 * it shrinks earlier buttons.
	 */
	private static final int TIME_SPREAD = 30;
	/**
	 * Entry k holds the index into channel of the channel shown in column k, or -1 when the column
	 * is empty; UpdateEventView uses it to choose the next channel and to avoid showing one twice.
	 */
	private int[] displayChannelIndex = { -1, -1, -1, -1 };	// 現在表示中のチャンネルIndexを保持します。
	
	// Bitmap
	private Bitmap bmp = null;
	
	// フォーカス中のレイアウトと番組開始時刻
	private LinearLayout focusLinear = null;
	/**
	 * Both are written by the focus listeners in addEventButton and read by ShowNextDay to restore
	 * focus in the same column after a day jump.
	 */
	private int eventStartTime = 0;
	
	// dateChange
	private int currentDayIndex = 0;
	private static final int NOT_MOVE = 0;
	private static final int MOVE_LEFT = 1;
	private static final int MOVE_RIGHT = 2;
	/**
	 * Set on the UI thread just before a KeyEventSender starts, and read and reset by that task to
	 * decide which arrow key to replay.
	 */
	private int moveState = NOT_MOVE;
	
	/**
	 * RecordManagerへのインターフェース
	 */
	private IIxnenoRecorderService mRecorderService = null;
	
	/**
	 * ServiceConnection for RecorderManager
	 */
	private ServiceConnection conn = new ServiceConnection() {
		// mRecorderService stays null until the bind completes or after a disconnect, so every
		// caller checks it before calling update().
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mRecorderService = IIxnenoRecorderService.Stub.asInterface(binder);
		}
		public void onServiceDisconnected(ComponentName name) {
			mRecorderService = null;
		}
	};
	
	/**
	 * Registered in onResume and unregistered in onPause; its binder calls arrive off the UI
	 * thread and are passed on through onTuneResultHandler.
	 */
	private IxnenoCallback cb = new IxnenoCallback();
	
	/**
	 * Reads the tuner's current type and channel before any layout is set, because onResume's
	 * UpdateChannelSpace relies on mType and mChannel. When the manager service or a remote call
	 * fails, it finishes the activity and returns before setContentView, so onResume never runs.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
        
		// IxnenoManagerを取得
		IBinder binder = ServiceManager.getService("ixneno");
		if(binder == null) {
			Log.d(TAG, "binder = null");
			finish();
			return;
		}
		
		mService = ISaganoManager.Stub.asInterface(binder);
		if(mService == null) {
			Log.d(TAG, "mService = null");
			finish();
			return;
		}
		
		// The last live-preview tuner decides which type and channel the guide opens on;
		// UpdateChannelSpace later rotates the channel list so this channel comes first.
		try {
			int currentTuner = mService.getLastLivePreview();
			mType = mService.getType(currentTuner);
			mChannel = mService.getChannel(currentTuner, mType);
			Log.d(TAG, "mType    = " + mType);
			Log.d(TAG, "mChannel = " + mChannel);
		} catch (RemoteException e) {
			e.printStackTrace();
			mService = null;
			finish();
			return;
		}				

		// RecorderManagerと接続
		Intent intent = new Intent(IIxnenoRecorderService.class.getName());
		// Binding is asynchronous; onDestroy undoes it with unbindService.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		
		// スクリーンオフタイムアウトを無効
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// レイアウト設定
		setContentView(R.layout.epg_viewer);
		scrollView = (ScrollView)findViewById(R.id.epg_scroll);
		eventLinear1 = (LinearLayout)findViewById(R.id.eventLinear1);
		eventLinear2 = (LinearLayout)findViewById(R.id.eventLinear2);
		eventLinear3 = (LinearLayout)findViewById(R.id.eventLinear3);
		eventLinear4 = (LinearLayout)findViewById(R.id.eventLinear4);
		epgTimeLine  = (LinearLayout)findViewById(R.id.epgTimeLine);
		eventView = (LinearLayout)findViewById(R.id.eventView);
		eventHeader1 = (TextView)findViewById(R.id.eventHeader1);
		eventHeader2 = (TextView)findViewById(R.id.eventHeader2);
		eventHeader3 = (TextView)findViewById(R.id.eventHeader3);
		eventHeader4 = (TextView)findViewById(R.id.eventHeader4);
		hddFreeText1 = (TextView)findViewById(R.id.hdd1_free);
		hddUnitText1 = (TextView)findViewById(R.id.hdd1_unit);
		hddFreeText2 = (TextView)findViewById(R.id.hdd2_free);
		hddUnitText2 = (TextView)findViewById(R.id.hdd2_unit);
		eventDateText = (TextView)findViewById(R.id.eventDate);
		
		// A single bitmap shared by every EventButton that addEventButton creates; onDestroy
		// recycles it.
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.reserve);
		
	}
	
	/**
	 * Releases the recorder binding, dismisses any open HDD dialog and recycles the shared reserve
	 * bitmap before the superclass tears down the views.
	 */
	@Override
    protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// RecorderManagerと解除 (onCreate が途中で戻ったときは接続していない)
		if(mService != null) {
			unbindService(conn);
		}
		
		if(hddSelectDialog != null) {
			hddSelectDialog.dismiss();
		}
		hddSelectDialog = null;
		mService = null;
		if(bmp != null) {
			bmp.recycle();
		}
		
		super.onDestroy();
	}

	/**
	 * Rebuilds the whole guide on every resume. The range starts at the current minute, the hour
	 * ruler, HDD labels and channel columns are redrawn, and the media receiver is registered so
	 * unplugging or mounting a drive refreshes the HDD display.
	 */
	@Override
    protected void onResume() {
		Log.d(TAG, "onResume");
		
		super.onResume();
		try {
			mService.registerCallback(cb);
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		
		// 開始時間を設定
		currentDayIndex = 0;
		// Integer minutes since the epoch; it becomes the top pixel row of the grid.
		startTime = (int)(System.currentTimeMillis() / MINUTE / 1000);
		Log.d(TAG, "startTime = " + startTime);
		// Adds 540 minutes (the same 9 * 60 that SetEpgTimeLine adds), floors to a 1440-minute
		// day, adds seven days and subtracts 180. For example, startTime 1000 gives ((1540 / 1440)
		// + 7) * 1440 - 180 = 8 * 1440 - 180 = 11340.
		endTime = (((startTime + 540) / OUTPUT_TIME) + 7) * OUTPUT_TIME;
		endTime -= 180;
		Log.d(TAG, "endTime   = " + endTime);
		TextView dateText = (TextView)findViewById(R.id.date);
		dateText.setText(DateFormatUtil.formatDate(startTime));
		
		// EPG表示時間を設定
		SetEpgTimeLine();
		
		// Fills in the on-screen hints for the remote control.
		TextView commandText1 = (TextView)findViewById(R.id.remoteCommand1);
		commandText1.setText(getString(R.string.epg_viewer_detail1));
		TextView commandText2 = (TextView)findViewById(R.id.remoteCommand2);
		commandText2.setText(getString(R.string.epg_viewer_detail2));
		
		// HDD情報を表示
		UpdateHddFreeSpace();
				
		// EPG情報を表示
		UpdateChannelSpace();
		
		// BroadCastReceiverを登録
		// -- ストレージイベントを受け取る
		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addDataScheme("file");
		// One receiver is registered under four filters; a single unregisterReceiver in onPause
		// removes all four registrations.
		registerReceiver(mReceiver, mediaFilter);
		
		mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addDataScheme("file");
		registerReceiver(mReceiver, mediaFilter);
		
		mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
		mediaFilter.addDataScheme("file");
		registerReceiver(mReceiver, mediaFilter);
		
		mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addDataScheme("file");
		registerReceiver(mReceiver, mediaFilter);
		receiverRegistered = true;
	}
	
	/**
	 * Stops the scroll-polling thread and drops the column lists before unregistering. Views stay
	 * on screen, but onResume rebuilds them anyway.
	 */
	@Override
    protected void onPause() {
        super.onPause();

        // This must run before the receiver and callback go away, because it joins
        // EpgRetrieveTask, whose messages would otherwise call addEventButton on cleared lists.
        ClearEventParam();
		
		// BroadCastReceiver を解除
		if(receiverRegistered) {
			unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
        
		if(mService != null) {
			try {
				mService.unregisterCallback(cb);
			} catch (RemoteException e) {
	            e.printStackTrace();
			}
		}
    }
	
	/**
	 * HDD情報の表示
	 */
	private void UpdateHddFreeSpace() {
		// Queries free space for drive 0 and drive 1 and shows each value, or the "none" text when
		// the manager returns -1.
		try {
			// HDD1の空き領域を表示
			int hdd1 = mService.getFreeSpace(0);
			// -1 from getFreeSpace is the code used throughout this class for a drive that is not
			// present; SelectHdd, mReceiver and the reserve dialog test the same value.
			if(hdd1 == -1) {
				// 無いなら無いと表示
				hddFreeText1.setTextColor(Color.WHITE);
				hddFreeText1.setText(R.string.none);
				hddUnitText1.setTextColor(Color.WHITE);
			} else {
				// 空き容量を表示 (残りが少ない場合は色を変える)
				if(hdd1 > 10) {
					hddFreeText1.setTextColor(Color.WHITE);
					hddUnitText1.setTextColor(Color.WHITE);
				} else {
					// At 10 or less, the value and its unit are drawn in a non-white colour; above
					// 10 both stay white.
					hddFreeText1.setTextColor(Color.argb(0xFF, 0xF8, 0xE0, 0x0A));
					hddUnitText1.setTextColor(Color.argb(0xFF, 0xF8, 0xE0, 0x0A));
				}
				hddFreeText1.setText(String.format("%d", hdd1));
			}
			// HDD2の空き領域を表示
			int hdd2 = mService.getFreeSpace(1);
			if(hdd2 == -1) {
				hddFreeText2.setTextColor(Color.WHITE);
				hddUnitText2.setTextColor(Color.WHITE);
				hddFreeText2.setText(R.string.none);
			} else {
				// 空き容量を表示 (残りが少ない場合は色を変える)
				if(hdd2 > 10) {
					hddFreeText2.setTextColor(Color.WHITE);
					hddUnitText2.setTextColor(Color.WHITE);
				} else {
					hddFreeText2.setTextColor(Color.argb(0xFF, 0xF8, 0xE0, 0x0A));
					hddUnitText2.setTextColor(Color.argb(0xFF, 0xF8, 0xE0, 0x0A));
				}
				hddFreeText2.setText(String.format("%d", hdd2));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * チャンネル表示エリアを更新
	 */
	private void UpdateChannelSpace() {
		// Resets the four columns, their headers, the index table and the creation queue. It then
		// loads the channel list for mType, rotates it so the channel being watched comes first,
		// and lets UpdateEventView fill all four columns from index 0.
		ClearEventParam();
		eventLinear1.removeAllViews();
		eventLinear2.removeAllViews();
		eventLinear3.removeAllViews();
		eventLinear4.removeAllViews();
		eventHeader1.setText("");
		eventHeader2.setText("");
		eventHeader3.setText("");
		eventHeader4.setText("");
		displayChannelIndex[0] = -1;
		displayChannelIndex[1] = -1;
		displayChannelIndex[2] = -1;
		displayChannelIndex[3] = -1;
		// The queue must be emptied together with the column lists, because addEventButton walks
		// every queued entry and would otherwise add buttons to stale lists.
		button_create_param.clear();
		((TextView)findViewById(R.id.date_output)).setText("");
		((TextView)findViewById(R.id.starttime_output)).setText("");
		((TextView)findViewById(R.id.time_output)).setText("");
		((TextView)findViewById(R.id.endtime_output)).setText("");
		((TextView)findViewById(R.id.title_output)).setText("");
		
		// タイプ名を表示
		TextView typeText = (TextView)findViewById(R.id.type);
		// mType 0, 1 and anything else select the three header strings; the same values are set by
		// the type keys in onKeyDown.
		if(mType == 0) {
			typeText.setText(R.string.isdb_t);
		} else if(mType == 1) {
			typeText.setText(R.string.bs);
		} else {
			typeText.setText(R.string.cs);
		}
		
		// 選択しているチャンネルの取得
		try {
			// The channel array is replaced on every refresh; left and right shifts index into it
			// through displayChannelIndex.
			channel = mService.getChannelList(mType + 6);
			if(channel != null) {
				// Rotation: with channels [A,B,C,D,E] and mChannel matching C at index 2, the copy
				// loops produce [C,D,E,A,B]. If no channel matches, target_index stays 0 and the
				// order is unchanged. mChannel 0 (set by the type keys) skips the rotation
				// entirely.
				if(mChannel != 0) {
					int target_index = 0;
					// 見ていたチャンネルを特定
					for(int i = 0 ; i < channel.length ; i++) {
						if(channel[i].getChannelNo() == mChannel) {
							target_index = i;
							break;
						}
					}
					// 見ていたチャンネルで並びなおす。
					SaganoChannelInfo temp_channel[] = new SaganoChannelInfo[channel.length];
					int j = 0;
					for(int i = target_index ; i < channel.length ; i++) {
						temp_channel[j] = channel[i];
						j++;
					}
					for(int i = 0 ; i < target_index ; i++) {
						temp_channel[j] = channel[i];
						j++;
					}
					channel = temp_channel;
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		// request_focus true gives the first button of column 0 the focus; delta true starts at
		// displayChannelIndex[2] + 1, which is 0 after the reset above.
		UpdateEventView(true, true);
	}

	/**
	 * Scrolls so that scrollTime is at the top of the grid, then focuses the first button in
	 * targetLinear whose event overlaps beforeStart..beforeEnd. Children are cast to EventButton,
	 * and the loop stops at the first null child.
	 */
	private void moveToFocus(int scrollTime, int beforeStart, int beforeEnd, LinearLayout targetLinear) {
		// -- スクロールさせる
		int toScrollTime = scrollTime - startTime;
		int toScrollY = toScrollTime * ONE_HOUR / MINUTE;
		ScrollView scroll = (ScrollView)findViewById(R.id.epg_scroll);
		scroll.smoothScrollTo(0, toScrollY);
		
		for(int i = 0 ; i < targetLinear.getChildCount() ; i ++) {
			EventButton tempBtn = (EventButton)targetLinear.getChildAt(i);
			if(tempBtn == null) {
				break;
			}
			int start = tempBtn.eventInfo.getStartTime();
			int end   = tempBtn.eventInfo.getEndTime();

			// Together the four branches match any overlap: the event lies inside the range,
			// starts inside it, ends inside it, or contains it.
			if(beforeStart <= start && beforeEnd >= end) {
				tempBtn.requestFocus();
				break;
			} else if(beforeStart <= start && beforeEnd > start) {
				tempBtn.requestFocus();
				break;
			} else if(beforeStart < end && beforeEnd >= end) {
				tempBtn.requestFocus();
				break;
			} else if(beforeStart >= start && beforeEnd <= end) {
				tempBtn.requestFocus();
				break;
			}
		}
	}
	
	/**
	 * Handles the guide's own keys and returns true for those it consumes; other keys, and arrow
	 * keys that do not cross a grid edge, go to the superclass so normal focus movement happens.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			showEpgMenu();
			ret = true;
			break;
		case KeyEvent.KEYCODE_F10:
			// ライブ画面へ戻る
			backLivePreview(0);
			ret = true;
			break;
		case KeyEvent.KEYCODE_F2:
			// 地上デジタルに切り替え
			if(mType != 0) {
				// Resetting mChannel to 0 makes UpdateChannelSpace keep the new type's list in its
				// natural order, starting from its first channel.
				mType = 0;
				mChannel = 0;
				UpdateChannelSpace();
			}
			ret = true;
			break;
		case KeyEvent.KEYCODE_F3:
			// BSに切り替え
			if(mType != 1) {
				mType = 1;
				mChannel = 0;
				UpdateChannelSpace();
			}
			ret = true;
			break;
		case KeyEvent.KEYCODE_F4:
			// CSに切り替え
			if(mType != 2) {
				mType = 2;
				mChannel = 0;
				UpdateChannelSpace();
			}
			ret = true;
			break;
		// The grid shifts only when there are more than four channels, the list is loaded,
		// something has focus, and the focused button's parent is the leftmost column; otherwise
		// the key moves focus normally.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if(channel == null) {
				ret = super.onKeyDown(keyCode, event);
				break;
			}
			// -- チャンネル数が4チャンネル以下の場合は、カーソル移動扱いにする。
			if(channel.length <= 4) {
				ret = super.onKeyDown(keyCode, event);
				break;
			}
			View v = getCurrentFocus();
			if(v == null) {
				ret = super.onKeyDown(keyCode, event);
				break;
			}
			View l = (View)v.getParent();
			if(l.getId() != R.id.eventLinear1) {
				ret = super.onKeyDown(keyCode, event);
				break;
			}
			// EpgRetrieverを終了
			if(epg_thread != null) {
				// The polling thread must stop before the column lists and layouts are rearranged,
				// because it triggers addEventButton on the UI thread through queued messages.
				try {
					epg_thread.terminate = true;
					epg_thread.join();
					epg_thread = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 削除させるEventButtonの参照を破棄し、EventButtonParamを削除
			for(int i = 0 ; i < eventParam4.size() ; i ++) {
				// Clearing eventButton keeps the dropped column's params from later being treated
				// as already placed in a layout.
				eventParam4.get(i).eventButton = null;
			}
			eventParam4.clear();

			// 一番右の LinearLayout を外す
			eventView.removeView(eventLinear4);
			LinearLayout temp = eventLinear4;
			ArrayList<EventButtonParam> tempParam = eventParam4;
			// 残りを右にずらす
			eventLinear3.setId(R.id.eventLinear4);
			// Each layout takes the id of its new position, so the edge checks on the focused
			// button's parent, and the findViewById lookups, keep matching positions after the
			// shift.
			eventLinear4 = eventLinear3;
			eventParam4 = eventParam3;
			eventHeader4.setText(eventHeader3.getText());
			
			eventLinear2.setId(R.id.eventLinear3);
			eventLinear3 = eventLinear2;
			eventParam3 = eventParam2;
			eventHeader3.setText(eventHeader2.getText());
			
			eventLinear1.setId(R.id.eventLinear2);
			eventLinear2 = eventLinear1;
			eventParam2 = eventParam1;
			eventHeader2.setText(eventHeader1.getText());
			
			// LinearLayoutを登録しなおす
			temp.removeAllViews();
			temp.setPadding(0, 0, 0, 0);
			temp.setId(R.id.eventLinear1);
			// The detached rightmost layout is emptied and reinserted at child index 1 of
			// eventView as the new left column, while the right shift appends its layout at the
			// end.
			eventView.addView(temp, 1);
			
			eventLinear1 = (LinearLayout)findViewById(R.id.eventLinear1);
			eventParam1 = tempParam;
			
			// Indexを登録しなおす
			displayChannelIndex[3] = displayChannelIndex[2];
			displayChannelIndex[2] = displayChannelIndex[1];
			displayChannelIndex[1] = displayChannelIndex[0];
			// The -1 marks column 0 as empty. UpdateEventView with delta false then starts at
			// displayChannelIndex[1] - 1, the channel just before the old leftmost one, wrapping
			// to the last channel below 0.
			displayChannelIndex[0] = -1;
			// params調整
			button_create_param.remove(3);
			// 左へ移動させる
			UpdateEventView(false, false);
			// The left arrow is replayed from a background task. By the time it arrives, the
			// focused button sits in column 2, so it falls through to normal focus movement and
			// lands in the freshly filled left column.
			moveState = MOVE_LEFT;
			KeyEventSender sender = new KeyEventSender();
			sender.execute((Object) null);
			
			ret = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if(channel == null) {
				ret = super.onKeyDown(keyCode, event);
				break;
			}
			// -- チャンネル数が4チャンネル以下の場合は、カーソル移動扱いにする。
			if(channel.length <= 4) {
				ret = super.onKeyDown(keyCode, event);
				break;
			}
			v = getCurrentFocus();
			if(v == null) {
				ret = super.onKeyDown(keyCode, event);
				break;
			}
			l = (View)v.getParent();
			// Mirror of the left case: only a focused button in the rightmost column shifts the
			// grid, dropping column 1 and refilling column 4.
			if(l.getId() != R.id.eventLinear4) {
				ret = super.onKeyDown(keyCode, event);
				break;
			}
			// EpgRetrieverを終了
			if(epg_thread != null) {
				try {
					epg_thread.terminate = true;
					epg_thread.join();
					epg_thread = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 削除させるEventButtonの参照を破棄し、EventButtonParamを削除
			for(int i = 0 ; i < eventParam1.size() ; i ++) {
				eventParam1.get(i).eventButton = null;
			}
			eventParam1.clear();

			// 一番左の LinearLayout を外す
			eventView.removeView(eventLinear1);
			temp = eventLinear1;
			tempParam = eventParam1;
			
			// 残りを左にずらす
			eventLinear2.setId(R.id.eventLinear1);
			eventLinear1 = eventLinear2;
			eventParam1 = eventParam2;
			eventHeader1.setText(eventHeader2.getText());
			
			eventLinear3.setId(R.id.eventLinear2);
			eventLinear2 = eventLinear3;
			eventParam2 = eventParam3;
			eventHeader2.setText(eventHeader3.getText());
			
			eventLinear4.setId(R.id.eventLinear3);
			eventLinear3 = eventLinear4;
			eventParam3 = eventParam4;
			eventHeader3.setText(eventHeader4.getText());
			
			temp.removeAllViews();
			temp.setPadding(0, 0, 0, 0);
			temp.setId(R.id.eventLinear4);
			// addView without an index appends the reused layout, making it the rightmost column
			// again.
			eventView.addView(temp);
			
			eventLinear4 = (LinearLayout)findViewById(R.id.eventLinear4);
			eventParam4 = tempParam;
			
			// Indexを登録しなおす
			displayChannelIndex[0] = displayChannelIndex[1];
			displayChannelIndex[1] = displayChannelIndex[2];
			displayChannelIndex[2] = displayChannelIndex[3];
			displayChannelIndex[3] = -1;
			// The creation queue is ordered left to right like the columns, so the entry for the
			// dropped leftmost column is at index 0.
			button_create_param.remove(0);
			
			// Right
			UpdateEventView(false, true);
			// delta true starts at displayChannelIndex[2] + 1, which after the shift is one past
			// the old rightmost channel, wrapping to 0 past the end.
			moveState = MOVE_RIGHT;
			sender = new KeyEventSender();
			sender.execute((Object) null);
			
			ret = true;
			break;
		case KeyEvent.KEYCODE_1:
			// 前日へ
			ShowNextDay(-1);
			// After ShowNextDay the key is still passed to the superclass, and its result becomes
			// the return value.
			ret = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_2:
			// 翌日へ
			ShowNextDay(1);
			ret = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_3:
			// 予約一覧表示
			showReserve();
			ret = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_4:
			// 録画一覧表示
			showRecord();
			ret = super.onKeyDown(keyCode, event);
			break;
		default:
			// 自分が検知しないキーなので、伝搬させる。
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	/**
	 * Jumps the grid one day up or down while keeping focus in the same column at the same offset
	 * from the top of the view. It stops the polling thread, scrolls by 24 * 150 = 3600 pixels,
	 * creates buttons for the new window and restarts the thread.
	 */
	private void ShowNextDay(int delta) {
		Log.d(TAG, "--- ShowNextDay ---");
		// EpgRetrieverを終了
		if(epg_thread != null) {
			try {
				epg_thread.terminate = true;
				epg_thread.join();
				epg_thread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// フォーカスがあるイベントの開始時刻を保持
		int currentOffsetY = scrollView.getScrollY();
		// Minute shown at the top edge: scrollY 300 gives 300 * 60 / 150 = 120 minutes after
		// startTime. diffTime is how far the focused event starts below that edge.
		int tempStartTime = currentOffsetY * MINUTE / ONE_HOUR + startTime;
		int diffTime = eventStartTime - tempStartTime;

		// 1日分スクロールさせる
		scrollView.scrollBy(0, delta * (HOUR * ONE_HOUR));
		// The scroll is re-read because ScrollView clamps at both ends, so the actual move may be
		// less than a day or none at all.
		int offsetY = scrollView.getScrollY();
		tempStartTime = offsetY * MINUTE / ONE_HOUR + startTime;
		// When the scroll was clamped to no movement, neither buttons nor focus change; the thread
		// is still restarted below.
		if(currentOffsetY != offsetY) {
			// ボタン情報のアップデート
			addEventButton();

			// The +1 matters because moveToFocusLeftRight accepts both ends of an event. At a
			// minute where one event ends and the next begins, the earlier button would match
			// first without it.
			moveToFocusLeftRight(focusLinear, tempStartTime + diffTime + 1);
		}
		
		// EpgRetriever 開始
		epg_thread = new EpgRetrieveTask();
		// A fresh thread is needed because the previous one was stopped and joined at the start of
		// this method.
		epg_thread.start();
	}
	
	/**
	 * Focuses the first button in targetLinear whose start..end range, inclusive at both ends,
	 * contains targetTime; every child is cast to EventButton.
	 */
	private void moveToFocusLeftRight(LinearLayout targetLinear, int targetTime) {
		for(int i = 0 ; i < targetLinear.getChildCount() ; i ++) {
			EventButton tempBtn = (EventButton)targetLinear.getChildAt(i);
			int start = tempBtn.eventInfo.getStartTime();
			int end   = tempBtn.eventInfo.getEndTime();

			if(start <= targetTime && targetTime <= end) {
				tempBtn.requestFocus();
				break;
			}
		}
	}
	
	/**
	 * EPG情報を表示
	 */
	private void UpdateEventView(boolean request_focus, boolean delta) {
		// Fills every empty column with the next channel and builds its button params.
		// request_focus asks for focus on column 0's first button. delta true walks forward from
		// displayChannelIndex[2] + 1; false walks backward from displayChannelIndex[1] - 1. It
		// ends by creating visible buttons and starting a new polling thread.
		if(mService == null) {
			Log.d(TAG, "Error: mService = null");
			return;
		}
		if(channel != null) {
			int channel_loop = 0;
			
			// 次のチャンネルを指定
			if(delta) {
				// After a full reset every index is -1, so the forward walk starts at channel 0.
				channel_loop = displayChannelIndex[2] + 1;
			} else {
				channel_loop = displayChannelIndex[1] - 1;
			}

			// The walk may wrap around the channel list only once. With three channels and four
			// columns, columns 0 to 2 take indices 0 to 2, then column 3 wraps to index 0, finds
			// it already shown, and stays empty.
			boolean loop_reset = false;
			for(int layout_count = 0 ; layout_count < 4 ; layout_count++) {
			
				try {
					// チャンネルIndexの調整
					if(delta) {
						if(channel_loop > channel.length - 1) {
							// すでに先頭へ戻っている場合は終了
							if(loop_reset) {
								break;
							}
							// 追加する表示要素が無い場合は、先頭のチャンネル情報を再表示する。
							channel_loop = 0;
							loop_reset = true;
						}
					} else {
						if(channel_loop < 0) {
							// すでに最終へ戻っている場合は終了
							if(loop_reset) {
								break;
							}
							// 追加する表示要素が無い場合は、最終のチャンネル情報を再表示する。
							channel_loop = channel.length - 1;
							loop_reset = true;
						}
					}
					
					ArrayList<EventButtonParam> eventParam = null;
					LinearLayout linearlayout = null;
					TextView eventHeader = null;
					if(layout_count == 0) {
						Log.d(TAG, "layout_count == 0");
						// A filled column is skipped through continue, which also skips the
						// channel_loop step at the bottom. The walk therefore hands its first
						// unused channel to the first empty column.
						if(eventParam1.size() != 0) {
							continue;
						}
						eventParam = eventParam1;
						linearlayout = eventLinear1;
						eventHeader = eventHeader1;
					} else if(layout_count == 1) {
						Log.d(TAG, "layout_count == 1");
						if(eventParam2.size() != 0) {
							continue;
						}
						eventParam = eventParam2;
						linearlayout = eventLinear2;
						eventHeader = eventHeader2;
					} else if(layout_count == 2) {
						Log.d(TAG, "layout_count == 2");
						if(eventParam3.size() != 0) {
							continue;
						}
						eventParam = eventParam3;
						linearlayout = eventLinear3;
						eventHeader = eventHeader3;
					} else if(layout_count == 3) {
						Log.d(TAG, "layout_count == 3");
						if(eventParam4.size() != 0) {
							continue;
						}
						eventParam = eventParam4;
						linearlayout = eventLinear4;
						eventHeader = eventHeader4;
					}

					// 存在チェック
					boolean isContinue = true;
					// A channel already shown in another column is not added again, but
					// channel_loop still advances, so the current column stays empty.
					for(int count = 0 ; count < 4 ; count++) {
						if(displayChannelIndex[count] == channel_loop) {
							Log.d(TAG, "used channel");
							Log.d(TAG, "displayChannelIndex[" + count + "] = " + displayChannelIndex[count]);
							Log.d(TAG, "channel_loop = " + channel_loop);
							isContinue = false;
							break;
						}
					}
					if(isContinue) {
						// 同じチャンネル以外の場合イベント登録
						// 追加するイベント情報を取得
						int channelNo = channel[channel_loop].getChannelNo();
						Log.d(TAG, "=== getEventInfoList ===");
						Log.d(TAG, "mType        = " + mType);
						Log.d(TAG, "channelNo    = " + channelNo);
						Log.d(TAG, "startTime    = " + startTime);
						Log.d(TAG, "endTime      = " + endTime);
						Log.d(TAG, "========================");
						Log.d(TAG, "subChannelNo = " + channel[channel_loop].getSubChannelNo());
						
						// チャンネルヘッダー情報の設定
						eventHeader.setText(channel[channel_loop].getChannelName());						
						// All events of the channel across the full range are fetched at once;
						// only the views are created lazily.
						SaganoEventInfo[] events = mService.getEventInfoList(mType, channelNo, startTime, endTime);
						if(events != null) {
							Log.d(TAG, "Create Event = " + events.length);
						}
						
						EpgButtonCreateParam param = new EpgButtonCreateParam();
						param.layout_count = layout_count;
						param.channel_loop = channel_loop;
						param.eventParam = eventParam;
						param.linearlayout = linearlayout;
						param.channel = channel[channel_loop];
						param.events = events;
						param.request_focus = request_focus;
						
						// Forward fills append to the queue and backward fills insert at its
						// front, keeping queue order equal to column order, which the shift code
						// depends on.
						if(delta) {
							button_create_param.add(param);
						} else {
							button_create_param.add(0, param);
						}
						
						// A null result, an empty result after the skip rule, or a list that ends
						// before endTime is padded with dummy entries, so every column spans the
						// whole range.
						if(param.events == null) {
							// データが無いときはダミーでうめる。
							CreateEventParamDummy(param.eventParam, param.channel, startTime, endTime);
						} else {
							
							CreateEventParams(
									param.layout_count, param.channel_loop, param.eventParam,
									param.channel, param.events, param.request_focus);
							
							EventButtonParam checkEndTime = param.eventParam.isEmpty()
									? null : param.eventParam.get(param.eventParam.size() - 1);
							if(checkEndTime != null) {
								if(checkEndTime.eventInfo.getEndTime() < endTime) {
									// データが途中で切れているときもダミーでうめる。
									CreateEventParamDummy(param.eventParam,
											param.channel, checkEndTime.eventInfo.getEndTime(), endTime);
								}
							} else {
								CreateEventParamDummy(param.eventParam, param.channel, startTime, endTime);
							}
						}
						
						// Recorded only when the column was really filled, so an empty column
						// keeps -1.
						displayChannelIndex[layout_count] = channel_loop;
						Log.d(TAG, "update index displayChannelIndex[" + layout_count + "] = " + displayChannelIndex[layout_count]);
					}
					if(delta) {
						channel_loop++;
					} else {
						channel_loop--;
					}
					
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}
			}

			// イベントボタンの追加
			addEventButton();

			// EpgRetriever 開始
			epg_thread = new EpgRetrieveTask();
			epg_thread.start();
		} else {
			Log.d(TAG, "Error: channel = null");
		}
	}
	
	private void addEventButton() {
		// The creation window reaches 281 pixels above the current scroll position and spans 1124
		// pixels. At scrollY 0 it runs from startTime - 112 to startTime + 337 minutes (Java
		// division truncates -281 * 60 / 150 = -112.4 to -112).
		int offsetY = scrollView.getScrollY() - 281;
		int height = 1124;
		
		// 表示分のEventButtonを登録
		int tempStartTime = offsetY * MINUTE / ONE_HOUR + startTime;
		int tempEndTime   = (offsetY + height) * MINUTE / ONE_HOUR + startTime;
		
		// Creates views for queued params whose events overlap the window and inserts them in time
		// order among the buttons already in each column. Skipped params have no view, so a button
		// that follows such a gap gets a top margin equal to the skipped height. The method also
		// links up and down focus between neighbouring buttons.
		for(int j = 0 ; j < button_create_param.size() ; j++) {
			EpgButtonCreateParam param = button_create_param.get(j);
			int currentOffset = 0;
			
			int insertPos = 0;
			EventButtonParam beforeButtonParam = null;
			for(int i = 0 ; i < param.eventParam.size() ; i++) {
				EventButtonParam buttonParam = param.eventParam.get(i);
				if(buttonParam.eventButton != null) {
					// すでに登録済みのボタンの位置が、今回追加予定の位置と違った場合、marginで補正をかける
					// ※ButtonParamにはすでに登録されているが、LinearLayoutには登録していないEventButtonも存在する。
					int heightRate = buttonParam.getCurrentHeight();
					EventButton btn = buttonParam.eventButton;
					int myMargin = btn.getMargin();
					// currentOffset is the pixel bottom of the last created button. An existing
					// button with a margin is recomputed while its predecessor still has no view,
					// and set to 0 once the predecessor exists, because that predecessor now fills
					// the gap.
					if(myMargin != 0) {
						if(beforeButtonParam.eventButton == null) {
							int myOffset = (buttonParam.eventInfo.getStartTime() - startTime) * ONE_HOUR / MINUTE;
							int newMargin = myOffset - currentOffset;
							if(newMargin != myMargin) {
								btn.setMargin(newMargin);
							}
						} else {
							btn.setMargin(0);
						}
					}
					// Pixel position of the event's start relative to startTime plus its assigned
					// height; the next button's margin is measured from here.
					currentOffset = (buttonParam.eventInfo.getStartTime() - startTime) * ONE_HOUR / MINUTE + heightRate;
					// insertPos counts views already in the layout ahead of the current param,
					// which is the child index for the next new button.
					insertPos++;
					continue;
				}
				// 追加済みでない場合、表示エリア中に範囲に入っていたら追加
				if(tempStartTime < buttonParam.eventInfo.getEndTime() && buttonParam.eventInfo.getStartTime() < tempEndTime) {
					// Overlap test in minutes against the window computed above; params outside it
					// keep a null eventButton until a later scroll brings them in.
					EventButton btn = new EventButton(this, bmp, buttonParam);
					if(beforeButtonParam != null) {
						if(beforeButtonParam.eventButton == null) {
							// Margin example: if the last created button ended at pixel 300 and
							// this event starts 180 minutes after startTime (pixel 450), the
							// margin is 150.
							int myOffset = (buttonParam.eventInfo.getStartTime() - startTime) * ONE_HOUR / MINUTE;
							int myMargin = myOffset - currentOffset;
							btn.setMargin(myMargin);
						}
					}
					int heightRate = buttonParam.getCurrentHeight();
					currentOffset = (buttonParam.eventInfo.getStartTime() - startTime) * ONE_HOUR / MINUTE + heightRate;
					
					int myButtonId = buttonParam.getId();
					// A dummy gets its id from the running dummyId counter further down, so the
					// focus links use the value the button is about to receive.
					if(myButtonId == -1) {
						// ダミー番組のidを共通化
						myButtonId = dummyId;
					}
					// Links are made only to neighbours that already have views; a neighbour
					// created later makes the link from its own side.
					int beforeIndex = i-1;
					if(beforeIndex >= 0) {
						EventButton beforeButton = param.eventParam.get(beforeIndex).eventButton;
						if(beforeButton != null) {
							beforeButton.setNextFocusDownId(myButtonId);
							btn.setNextFocusUpId(beforeButton.getId());
						}
					}
					
					int nextIndex = i+1;
					if(nextIndex < param.eventParam.size()) {
						EventButton nextButton = param.eventParam.get(nextIndex).eventButton;
						if(nextButton != null) {
							nextButton.setNextFocusUpId(myButtonId);
							btn.setNextFocusDownId(nextButton.getId());
						}
					}
					
					boolean request_focus = param.request_focus;
					// The flag is cleared on the first button created for this param, so focus is
					// requested at most once per column, and only when that first button is the
					// column's first entry.
					param.request_focus = false;
					final LinearLayout ll = param.linearlayout;
					
					// Dummy buttons get increasing ids from dummyId, a focus listener that blanks
					// the detail panel, and no click handler, so they cannot open the reserve
					// dialog.
					if(buttonParam.getId() == -1) {
						btn.setId(dummyId);
						dummyId++;
						btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							
							public void onFocusChange(View v, boolean hasFocus) {
								EventButton button = (EventButton)v;
								((TextView)findViewById(R.id.date_output)).setText("");
								((TextView)findViewById(R.id.starttime_output)).setText("");
								((TextView)findViewById(R.id.time_output)).setText("");
								((TextView)findViewById(R.id.endtime_output)).setText("");
								((TextView)findViewById(R.id.title_output)).setText("");
								
								// Both listeners record the column and event start that
								// ShowNextDay uses to restore focus.
								focusLinear = ll;
								eventStartTime = button.eventInfo.getStartTime();
								
							}
						});
					} else {
						btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							
							public void onFocusChange(View v, boolean hasFocus) {
								EventButton button = (EventButton)v;
								((TextView)findViewById(R.id.date_output)).setText(button.date);
								((TextView)findViewById(R.id.starttime_output)).setText(button.startTime);
								((TextView)findViewById(R.id.time_output)).setText(getString(R.string.time_output));
								((TextView)findViewById(R.id.endtime_output)).setText(button.endTime);
								// The detail panel shows the title, description and extended text
								// separated by blank lines.
								String str = button.eventInfo.getTitle() + "\n\n";
								str += button.eventInfo.getDescription() + "\n\n";
								str += button.eventInfo.getExtended();
								((TextView)findViewById(R.id.title_output)).setText(str);
								
								focusLinear = ll;
								eventStartTime = button.eventInfo.getStartTime();
								String eventDate = DateFormatUtil.formatDate(button.eventInfo.getStartTime());
								eventDateText.setText(eventDate);
							}
						});
						// Clicking a real event opens the reserve or cancel dialog, depending on
						// the button's reserve flag.
						btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								EventButton btn = (EventButton)v;
								reserveDialog(btn);
							}
						});
					}
					if(param.layout_count == 0 && i == 0) {
						if(request_focus) {
							btn.requestFocus();
						}
					}
					// Setting eventButton marks the param as created, so later passes treat it as
					// already in the layout.
					buttonParam.eventButton = btn;
					// レイアウトに追加
					param.linearlayout.addView(buttonParam.eventButton, insertPos);
					insertPos ++;
				}
				// beforeButtonParam is the previous param in the list, created or not, and the
				// margin logic above tests its eventButton.
				beforeButtonParam = buttonParam;
			}
		}
	}
	
	/**
	 * 登録されているEventBtnParamを削除させる。
	 */
	private void ClearEventParam() {
		// EpgRetrieverを終了
		if(epg_thread != null) {
			// The polling thread is stopped and joined first, because its queued messages run
			// addEventButton over these lists.
			try {
				epg_thread.terminate = true;
				epg_thread.join();
				epg_thread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Dropping the view references before clearing keeps any param that is still referenced
		// from being seen as already placed.
		for(int i = 0 ; i < eventParam1.size() ; i++) {
			eventParam1.get(i).eventButton = null;
		}
		for(int i = 0 ; i < eventParam2.size() ; i++) {
			eventParam2.get(i).eventButton = null;
		}
		for(int i = 0 ; i < eventParam3.size() ; i++) {
			eventParam3.get(i).eventButton = null;
		}
		for(int i = 0 ; i < eventParam4.size() ; i++) {
			eventParam4.get(i).eventButton = null;
		}
		
		eventParam1.clear();
		eventParam2.clear();
		eventParam3.clear();
		eventParam4.clear();
	}
	
	/**
	 * 取得した、IxnenoEventInfoから、EventButtonのそれぞれの高さを算出。
	 */
	private void CreateEventParams(
			int layout_count, 
			int channel_loop, 
			ArrayList<EventButtonParam> eventParam,
			SaganoChannelInfo channel,
			SaganoEventInfo[] events,
			boolean request_focus) {
		
		// Converts the channel's events into button params with pixel heights, assuming events
		// come in time order. Gaps get dummies, and the heights are adjusted so each button's
		// bottom follows the event's real end time. skip_count records whether the previous event
		// was dropped for overlapping.
		int skip_count = 0;
		for(int i = 0 ; i < events.length ; i++) {
			// スキップ条件
			if(events.length > i + 1 && skip_count == 0 && 
					events[i].getEndTime() > events[i+1].getStartTime()) {
				// An event that ends after the next one starts is dropped, but never two in a row.
				// With A 0-60, B 30-90 and C 60-120, A is skipped, B is kept because skip_count is
				// 1, and C is kept after the reset.
				skip_count ++;
				continue;
			}
			
			// Events starting at or after the end of the range end the whole method, since later
			// ones in order would start later still.
			if(events[i].getStartTime() >= endTime) {
				return;
			}
			int event_height = 0;
			int workEndTime = events[i].getEndTime();
			if(workEndTime > endTime) {
				workEndTime = endTime;
			}
			
			EventButtonParam btn_param = new EventButtonParam(channel, events[i]);
			// Id from the channel position and event position: channel index 2 and event index 4
			// give 3 * 100 + 5 = 305. Dummies never get one, which is how addEventButton tells
			// them apart.
			int id = (channel_loop + 1) * 100 + (i + 1);
			btn_param.setId(id);
			
			// 表示開始時刻より前に始まる番組は、表示開始時刻からの高さにする。
			if(startTime > events[i].getStartTime()) {
				// 表示エリア範囲外
				event_height = workEndTime - startTime;
			} else {
				event_height = workEndTime - events[i].getStartTime();
			}					

			// Clipped duration in pixels: an event running 5 minutes past startTime gives 5 * 150
			// / 60 = 12, raised to the 25-pixel minimum.
			int height = event_height * ONE_HOUR / MINUTE;
			if(height < MINIMUM_SIZE) {
				height = MINIMUM_SIZE;
			}
			
			// 画面最初の番組のサイズを調整
			if((i - skip_count) == 0 && events[i].getStartTime() > startTime) {
				// For the first kept event, dummies fill from the top of the range down to its
				// start.
				CreateEventParamDummy(eventParam, channel, startTime, events[i].getStartTime());
			}
			
			// 2番組目以降
			if((i - skip_count) != 0) {
				// 高さの調整

				// 調整開始にともない、始まりのボタンの高さ(位置)を算出
				int button_top = 0;
				
				// button_top is the pixel bottom of the column so far, the sum of heights already
				// assigned, including dummies and earlier minimum-size inflation.
				for(int x = 0 ; x < eventParam.size() ; x++) {
					EventButtonParam v = eventParam.get(x);
					button_top += v.getCurrentHeight();
				}


				// 開始時刻前の番組が途中で終わっているので間に番組を追加
				if(events[(i-skip_count)-1].getEndTime() != events[i].getStartTime()) {
					// 終わり時刻-開始時刻を追加
					// 開始位置を算出
					int dummy_start_time = (button_top * MINUTE / ONE_HOUR) + startTime;
					// 終了位置
					int dummy_end_time = events[i].getStartTime();
					// The dummy starts at the minute where the column currently ends rather than
					// at the previous event's end, so earlier rounding or inflation is absorbed
					// here.
					CreateEventParamDummy(eventParam, channel, dummy_start_time, dummy_end_time);
					// 入れる開始位置の調整
					button_top += (dummy_end_time - dummy_start_time) * ONE_HOUR / MINUTE;
				}
				
				// Height is taken from the event's real end position minus the current column
				// bottom, so the button's bottom edge lines up with its end time even when buttons
				// above it grew.
				int honraino_end = (workEndTime - startTime) * ONE_HOUR / MINUTE;
				height = honraino_end - button_top;

				// 最小サイズに満たないものは最小サイズに補正
				int resize = 0;
				// resize collects the pixels missing for the minimum size plus any amount by which
				// the column bottom already lies below the event's real start.
				if(height < MINIMUM_SIZE) {
					resize = MINIMUM_SIZE - height;
				}
				
				int honraino_start = (events[i].getStartTime() - startTime) * ONE_HOUR / MINUTE;
				if(honraino_start < button_top) {
					resize += button_top - honraino_start;
				}
				
				if(resize > 0 ) {
					// Only when the remaining space is at most the minimum does it borrow pixels
					// from earlier buttons.
					if(height <= MINIMUM_SIZE) {
						// 残りが最小サイズ以下の場合
						height = MINIMUM_SIZE;
						// 30分あまりが生じるケース
						int start = events[i].getStartTime() % MINUTE;
						// The hantei pair picks the half-hour slot of the event's start minute: a
						// start at minute 10 gives [1,30) and a start at minute 40 gives [30,60).
						int hantei1;
						int hantei2;
						if((start) < TIME_SPREAD) {
							hantei1 = 1;
							hantei2 = TIME_SPREAD;
						} else {
							hantei1 = TIME_SPREAD;
							hantei2 = MINUTE;
						}
						// 同じ30分枠で終わる直前の番組を縮めて高さを確保する
						for(int N = eventParam.size() - 1 ; N >= 0 ; N--) {
							// Walks backwards through buttons whose end minute lies in that slot
							// and stops at the first one outside it.
							EventButtonParam v = eventParam.get(N);
							int before_end = v.eventInfo.getEndTime() % MINUTE;
							if(hantei1 <= before_end && before_end < hantei2) {
								int set_height = v.getCurrentHeight() - MINIMUM_SIZE;
								// Example: a 75-pixel button ending in the slot with resize 15 has
								// 50 spare pixels, so it becomes 50 - 15 + 25 = 60 and the loop
								// ends. Spare pixels smaller than resize are all taken, and the
								// search goes on.
								if(set_height > resize) {
									// 差分
									set_height = set_height - resize + MINIMUM_SIZE;
									// セットし、終了
									v.setCurrentHeight(set_height);
									break;
								} else if(set_height < resize && set_height > 0 ){
									// 圧縮
									resize = resize - set_height;
									set_height = MINIMUM_SIZE;
									v.setCurrentHeight(set_height);
									continue;
								}
								// A button with no spare pixels, or exactly resize spare, is left
								// as it is, and the search moves to the one before it.
								continue;
							}
							break;
						}
					}
					
					// Caps height at honraino_end, the event's end position measured from the top
					// of the grid.
					if(button_top + height > button_top + honraino_end) {
						height = honraino_end;
					}
				}
			}
			// The new param is appended after any dummies added for this event, keeping the list
			// in time order.
			btn_param.setCurrentHeight(height);
			eventParam.add(btn_param);	
			
			skip_count = 0;
		}
	}
	
	/**
	 * ダミーのイベントを登録する。
	 */
	private void CreateEventParamDummy(
			ArrayList<EventButtonParam> eventParam,
			SaganoChannelInfo channelInfo,
			int dummyStartTime,
			int dummyEndTime) {
		
		// Splits dummyStartTime..dummyEndTime into filler params. A range of an hour or more is
		// cut at hour boundaries: a partial piece up to the next full hour, whole 150-pixel hours,
		// then the rest. Shorter ranges become one piece, and ranges of 0 or fewer pixels add
		// nothing.
		int dummy_start_time = dummyStartTime;
		// Example: start at minute 40 of an hour and run for 150 minutes, giving 375 pixels. That
		// yields a 20-minute piece of 50 pixels, two whole hours of 150, and a 10-minute remainder
		// of 25 pixels.
		int total_dummy_height = (dummyEndTime - dummy_start_time) * ONE_HOUR / MINUTE;
		int dummy_height = ONE_HOUR;	// 1時間
		int dummy_button_height = 0;
		
		
		
		if(total_dummy_height >= dummy_height) {
			// ダミーボタン追加
			// --- 余分な時間分を追加
			if(dummyStartTime % MINUTE != 0) {
				// Minute-of-hour is taken on the raw epoch minutes; since the 9 * 60 shift used
				// for the ruler is a whole number of hours, these boundaries line up with the
				// ruler's hour marks.
				int temp_time = dummyStartTime % MINUTE;
				dummy_button_height = (MINUTE - temp_time) * ONE_HOUR / MINUTE;
				
				int dummy_end_time = MINUTE - temp_time + dummy_start_time;
				EventButtonParam dummy_btn = CreateDummyParam(channelInfo, dummy_start_time, dummy_end_time, dummy_button_height);
				eventParam.add(dummy_btn);
				dummy_start_time = dummy_end_time;
				total_dummy_height -= dummy_button_height;
			}

			// Each piece advances the start by exactly 60 minutes and the remaining pixels by
			// exactly 150, so rounding falls only on the final remainder.
			for( ; total_dummy_height >= dummy_height ; ) {
				dummy_button_height = dummy_height;
				int dummy_end_time  = dummy_start_time + MINUTE;
				
				EventButtonParam dummy_btn = CreateDummyParam(channelInfo, dummy_start_time, dummy_end_time, dummy_button_height);
				eventParam.add(dummy_btn);
				dummy_start_time =  dummy_end_time;
				total_dummy_height -= dummy_button_height;
			}
		}
		
		// 残りの端数や時間表示されていないもののダミー登録
		if(total_dummy_height > 0) {
			// The remainder always ends at the requested end time, whatever rounding happened
			// earlier.
			int dummy_end_time  = dummyEndTime;
			EventButtonParam dummy_btn = CreateDummyParam(channelInfo, dummy_start_time, dummy_end_time, total_dummy_height);
			eventParam.add(dummy_btn);
		}
	
	}
	
	/**
	 * ダミーのイベントを生成、返却
	 */
	private EventButtonParam CreateDummyParam(
			SaganoChannelInfo channelInfo,
			int dummyStartTime,
			int dummyEndTime,
			int dummyButtonHeight) {
		// Dummy events carry event id -1 and only start and end times; titles and other text are
		// left as the default constructor sets them.
		SaganoEventInfo dummyEvent = new SaganoEventInfo();
		dummyEvent.setEventId(-1);
		dummyEvent.setStartTime(dummyStartTime);
		dummyEvent.setEndTime(dummyEndTime);
		
		EventButtonParam dummy_param = new EventButtonParam(channelInfo, dummyEvent);
		dummy_param.setCurrentHeight(dummyButtonHeight);
		
		return dummy_param;
	}
	
	
	/**
	 * EPG時間軸(縦)を算出し、再設定
	 */
	public void SetEpgTimeLine() {
		// Rebuilds the hour ruler beside the grid. Each label is 146 pixels tall with 2-pixel
		// margins above and below, one ONE_HOUR per hour. The first label is pushed down by the
		// minutes from startTime to the first full hour.
		epgTimeLine.removeAllViews();
		
		Log.d(TAG, "startTime = " + startTime);
		// Both ends are shifted by 9 * 60 minutes before rounding, and the labels show (hour % 24)
		// of the shifted time.
		int tmpStartTime = startTime + 9 * MINUTE;
		Log.d(TAG, "tmpStartTime = " + tmpStartTime);
		// Rounds the start up to a full hour: a shifted start of 605 gives 660, so marginMinute is
		// 55. The end is rounded down, so a partial last hour gets no label.
		int showStartTime = ((tmpStartTime + (MINUTE - 1)) / MINUTE) * MINUTE;
		Log.d(TAG, "showStartTime = " + showStartTime);


		Log.d(TAG, "endTime = " + endTime);
		int tmpEndTime = endTime + 9 * MINUTE;
		Log.d(TAG, "tmpEndTime = " + tmpEndTime);
		int showEndTime = (tmpEndTime / MINUTE) * MINUTE;
		Log.d(TAG, "showEndTime = " + showEndTime);
		
		
		int marginMinute = showStartTime - tmpStartTime;
		Log.d(TAG, "marginMinute = " + marginMinute);
		
		showStartTime = showStartTime / MINUTE;
		showEndTime   = showEndTime / MINUTE;
		
		// 上部時刻の追加
		boolean showTimeFlag = false;	// 先頭の時刻を追加済みかのフラグ
		for(int i = showStartTime ; i < showEndTime ; i ++) {
			TextView timeText = new TextView(this);
			timeText.setText(String.format("%d\n時", (i % HOUR)));
			timeText.setHeight(146);	// 150(Height) - 2(Margin)x2
			timeText.setGravity(Gravity.CENTER);
			
			if(!showTimeFlag) {
				LinearLayout.LayoutParams lastTxtParams = new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Example: a 55-minute margin gives 55 * 150 / 60 = 137 pixels plus the usual
				// 2-pixel top margin.
				lastTxtParams.setMargins(0, (marginMinute * ONE_HOUR / MINUTE) + 2, 0, 2);
				timeText.setLayoutParams(lastTxtParams);
				showTimeFlag = true;
			} else {
				LinearLayout.LayoutParams lastTxtParams = new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.WRAP_CONTENT);
				lastTxtParams.setMargins(0, 2, 0, 2);
				timeText.setLayoutParams(lastTxtParams);
			}
			timeText.setBackgroundResource(R.drawable.time_color_btn);
			epgTimeLine.addView(timeText);
		}
	}
	
	/**
	 * 選択された番組で予約ダイアログを表示
	 * @param btn
	 */
	public void reserveDialog(EventButton btn) {

		// Opens one of two dialogs for the chosen button. Unreserved events get a reserve dialog
		// with weekday repeat options. Reserved events get a read-only view of the stored weekdays
		// and a cancel action. Both dialogs send the remote key back to live preview.
		final EventButton target_btn = btn;
		
		// The reserve flag on the button decides the branch; the dialog handlers below set it and
		// call updateImage so the grid reflects the change without a reload.
		if(!target_btn.reserve) {
			// 予約ダイアログ
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.epg_rec_reserve);
			
			// 選択した番組のチャンネル番号日付などを表示する
			TextView channelNoText = (TextView)dialog.findViewById(R.id.reserveChannel);
			TextView channelNameText = (TextView)dialog.findViewById(R.id.reserveChannelName);
			TextView dateText = (TextView)dialog.findViewById(R.id.reserveDate);
			TextView startText = (TextView)dialog.findViewById(R.id.reserveStart);
			TextView endText = (TextView)dialog.findViewById(R.id.reserveEnd);
			TextView titleText = (TextView)dialog.findViewById(R.id.reserveName);
			TextView detailText = (TextView)dialog.findViewById(R.id.reserveDetail);

			channelNoText.setText(DateFormatUtil.formatChannelNo(btn.channelInfo.getType(), btn.channelInfo.getChannelNo()));
			channelNameText.setText(btn.channelInfo.getChannelName());
			dateText.setText(DateFormatUtil.formatDate(btn.eventInfo.getStartTime()));
			startText.setText(DateFormatUtil.formatTime(btn.eventInfo.getStartTime()));
			endText.setText(DateFormatUtil.formatTime(btn.eventInfo.getEndTime()));
			titleText.setText(btn.eventInfo.getTitle());
			
			String str1 = btn.eventInfo.getDescription();
			String str2 = btn.eventInfo.getExtended();
			
			// Extended text is appended after a blank line only when it is not empty.
			if(!str2.isEmpty()) {
				str1 += "\n\n";
				str1 += str2;
			}
			detailText.setText(str1);

			// 毎日の曜日チェック群
			CheckBox alldays = (CheckBox)dialog.findViewById(R.id.alldays);
			// "All days" checks and locks the seven weekday boxes; unchecking it clears and
			// unlocks them.
			alldays.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox)v;
					boolean checked = checkBox.isChecked();
					if(checked) {
						((CheckBox)dialog.findViewById(R.id.sunday)).setChecked(true);
						((CheckBox)dialog.findViewById(R.id.monday)).setChecked(true);
						((CheckBox)dialog.findViewById(R.id.tuesday)).setChecked(true);
						((CheckBox)dialog.findViewById(R.id.wednesday)).setChecked(true);
						((CheckBox)dialog.findViewById(R.id.thursday)).setChecked(true);
						((CheckBox)dialog.findViewById(R.id.friday)).setChecked(true);
						((CheckBox)dialog.findViewById(R.id.saturday)).setChecked(true);
						((CheckBox)dialog.findViewById(R.id.sunday)).setEnabled(false);
						((CheckBox)dialog.findViewById(R.id.monday)).setEnabled(false);
						((CheckBox)dialog.findViewById(R.id.tuesday)).setEnabled(false);
						((CheckBox)dialog.findViewById(R.id.wednesday)).setEnabled(false);
						((CheckBox)dialog.findViewById(R.id.thursday)).setEnabled(false);
						((CheckBox)dialog.findViewById(R.id.friday)).setEnabled(false);
						((CheckBox)dialog.findViewById(R.id.saturday)).setEnabled(false);
					} else {
						((CheckBox)dialog.findViewById(R.id.sunday)).setChecked(false);
						((CheckBox)dialog.findViewById(R.id.monday)).setChecked(false);
						((CheckBox)dialog.findViewById(R.id.tuesday)).setChecked(false);
						((CheckBox)dialog.findViewById(R.id.wednesday)).setChecked(false);
						((CheckBox)dialog.findViewById(R.id.thursday)).setChecked(false);
						((CheckBox)dialog.findViewById(R.id.friday)).setChecked(false);
						((CheckBox)dialog.findViewById(R.id.saturday)).setChecked(false);
						((CheckBox)dialog.findViewById(R.id.sunday)).setEnabled(true);
						((CheckBox)dialog.findViewById(R.id.monday)).setEnabled(true);
						((CheckBox)dialog.findViewById(R.id.tuesday)).setEnabled(true);
						((CheckBox)dialog.findViewById(R.id.wednesday)).setEnabled(true);
						((CheckBox)dialog.findViewById(R.id.thursday)).setEnabled(true);
						((CheckBox)dialog.findViewById(R.id.friday)).setEnabled(true);
						((CheckBox)dialog.findViewById(R.id.saturday)).setEnabled(true);
					}
				}
			});

			// チャンネル選択ボタン
			dialog.findViewById(R.id.buttonSelectChannel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showLivePreview(target_btn.channelInfo);
					dialog.dismiss();
				}
			});
			
			// 開始時刻が過ぎたイベントの場合は予約ボタン無効
			int eventStartTime = btn.eventInfo.getStartTime();
			// Current time in the same minute units as event times; an event that has already
			// started cannot be reserved, so the reserve button and all day boxes are disabled.
			int currentStartTime = (int)(System.currentTimeMillis() / MINUTE / 1000);
			if(eventStartTime < currentStartTime) {
				((Button)dialog.findViewById(R.id.buttonRecOn)).setEnabled(false);
				alldays.setEnabled(false);
				((CheckBox)dialog.findViewById(R.id.sunday)).setEnabled(false);
				((CheckBox)dialog.findViewById(R.id.monday)).setEnabled(false);
				((CheckBox)dialog.findViewById(R.id.tuesday)).setEnabled(false);
				((CheckBox)dialog.findViewById(R.id.wednesday)).setEnabled(false);
				((CheckBox)dialog.findViewById(R.id.thursday)).setEnabled(false);
				((CheckBox)dialog.findViewById(R.id.friday)).setEnabled(false);
				((CheckBox)dialog.findViewById(R.id.saturday)).setEnabled(false);		
			}

			// 予約ボタン
			dialog.findViewById(R.id.buttonRecOn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Log.d(TAG, "epg_rec_reserve -  buttonRecOn");
						// Weekday bits from Sunday = 1 up to Saturday = 64, so all seven set gives
						// 127, the value the cancel dialog checks for "all days"; 0 means no
						// repeat.
						int week = 0;
						CheckBox sunday = (CheckBox)dialog.findViewById(R.id.sunday);
						if(sunday.isChecked()) {
							week = 1;
						}
						CheckBox monday = (CheckBox)dialog.findViewById(R.id.monday);
						if(monday.isChecked()) {
							week |= 2;
						}
						CheckBox tuesday = (CheckBox)dialog.findViewById(R.id.tuesday);
						if(tuesday.isChecked()) {
							week |= 4;
						}
						CheckBox wednesday = (CheckBox)dialog.findViewById(R.id.wednesday);
						if(wednesday.isChecked()) {
							week |= 8;
						}
						CheckBox thursday = (CheckBox)dialog.findViewById(R.id.thursday);
						if(thursday.isChecked()) {
							week |= 16;
						}
						CheckBox friday = (CheckBox)dialog.findViewById(R.id.friday);
						if(friday.isChecked()) {
							week |= 32;
						}
						CheckBox saturday = (CheckBox)dialog.findViewById(R.id.saturday);
						if(saturday.isChecked()) {
							week |= 64;
						}
						
						// The reservation goes to whichever drive the manager reports as default,
						// the one SelectHdd sets.
						int hdd = mService.getDefaultHdd();
						int reserveId = mService.insertReserveByEventInfo(
								target_btn.channelInfo, target_btn.eventInfo,
								hdd, week);
						// A returned id of 0 is shown as a duplicate reservation and leaves the
						// button unchanged.
						if(reserveId == 0) {
							ShowMessage(R.string.reserve_duplicate);
						} else {
							
							if(mRecorderService != null) {
								mRecorderService.update();
							}
							target_btn.eventInfo.setReserveId(reserveId);
							target_btn.reserve = true;
							target_btn.updateImage();
							
							int hdd_free1 = mService.getFreeSpace(0);
							int hdd_free2 = mService.getFreeSpace(1);
							if(hdd_free1 == -1 && hdd_free2 == -1) {
								// HDDが接続されていない場合は警告
								ShowMessage(R.string.not_hdd_message);
							}
						}
						
						// On a RemoteException the dismiss is skipped, and the dialog stays open.
						dialog.dismiss();
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
			// 予約キャンセル
			dialog.findViewById(R.id.buttonRecOff).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// F10 inside the dialog closes it and returns to live preview with message 0, just
			// as it does in the grid.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					switch (keyCode) {
					case KeyEvent.KEYCODE_F10:
						dialog.dismiss();
						backLivePreview(0);
						ret = true;
						break;
					default:
						break;
					}
					return ret;
				}
			});
			
			dialog.show();
		} else {
			// 予約削除ダイアログ
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.epg_rec_reserve_del);
			
			// 選択した番組のチャンネル番号日付などを表示する
			TextView channelNoText = (TextView)dialog.findViewById(R.id.reserveChannel);
			TextView channelNameText = (TextView)dialog.findViewById(R.id.reserveChannelName);
			TextView dateText = (TextView)dialog.findViewById(R.id.reserveDate);
			TextView startText = (TextView)dialog.findViewById(R.id.reserveStart);
			TextView endText = (TextView)dialog.findViewById(R.id.reserveEnd);
			TextView titleText = (TextView)dialog.findViewById(R.id.reserveName);
			TextView detailText = (TextView)dialog.findViewById(R.id.reserveDetail);

			channelNoText.setText(DateFormatUtil.formatChannelNo(btn.channelInfo.getType(), btn.channelInfo.getChannelNo()));
			channelNameText.setText(btn.channelInfo.getChannelName());
			dateText.setText(DateFormatUtil.formatDate(btn.eventInfo.getStartTime()));
			startText.setText(DateFormatUtil.formatTime(btn.eventInfo.getStartTime()));
			endText.setText(DateFormatUtil.formatTime(btn.eventInfo.getEndTime()));
			titleText.setText(btn.eventInfo.getTitle());
		
			String str1 = btn.eventInfo.getDescription();
			String str2 = btn.eventInfo.getExtended();
			
			if(!str2.isEmpty()) {				
				str1 += "\n\n";
				str1 += str2;
			}
			detailText.setText(str1);

			// If the lookup fails or returns null, week stays 0 and every box is shown unchecked.
			int week = 0;
			try {
				SaganoReserveInfo reserve_info = mService.getReserve(btn.eventInfo.getReserveId());
				if(reserve_info != null) {
					week = reserve_info.getWeek();					
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// 毎日の曜日チェック群
			((CheckBox)dialog.findViewById(R.id.alldays)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.sunday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.monday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.tuesday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.wednesday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.thursday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.friday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.saturday)).setEnabled(false);
			// 127 is all seven weekday bits, so the "all days" box is also shown checked.
			if(week == 127) {
				((CheckBox)dialog.findViewById(R.id.alldays)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.sunday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.monday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.tuesday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.wednesday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.thursday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.friday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.saturday)).setChecked(true);
			} else {
				if((week & 0x01) != 0) {
					((CheckBox)dialog.findViewById(R.id.sunday)).setChecked(true);
				}
				if((week & 0x02) != 0) {
					((CheckBox)dialog.findViewById(R.id.monday)).setChecked(true);
				}
				if((week & 0x04) != 0) {
					((CheckBox)dialog.findViewById(R.id.tuesday)).setChecked(true);
				}
				if((week & 0x08) != 0) {
					((CheckBox)dialog.findViewById(R.id.wednesday)).setChecked(true);
				}
				if((week & 0x10) != 0) {
					((CheckBox)dialog.findViewById(R.id.thursday)).setChecked(true);
				}
				if((week & 0x20) != 0) {
					((CheckBox)dialog.findViewById(R.id.friday)).setChecked(true);
				}
				if((week & 0x40) != 0) {
					((CheckBox)dialog.findViewById(R.id.saturday)).setChecked(true);
				}
			}
			
			// 予約キャンセル
			dialog.findViewById(R.id.buttonRecOn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Log.d(TAG, "epg_rec_reserve_del -  buttonRecOn");
						// Local state is reset only once the remote delete has succeeded; if it
						// throws, the button keeps showing the reservation.
						mService.deleteReserveByEventInfo(target_btn.param.eventInfo);
						target_btn.eventInfo.setReserveId(0);
						target_btn.reserve = false;
						target_btn.updateImage();
						if(mRecorderService != null) {
							mRecorderService.update();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
			dialog.findViewById(R.id.buttonRecOff).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					switch (keyCode) {
					case KeyEvent.KEYCODE_F10:
						dialog.dismiss();
						backLivePreview(0);
						ret = true;
						break;
					default:
						break;
					}
					return ret;
				}
			});
			
			dialog.show();
		}
	}
	
	/**
	 * EPG表示中にメニューボタンを押下された時のオプションメニュー
	 */
	private void showEpgMenu() {
		
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.epg_menu);
		
		// Timestamp taken when the menu is built; keys within the first second are swallowed, so
		// the key that opened the menu cannot also pick an item.
		final long dummyWait = System.currentTimeMillis();
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				long dummyCurrent = System.currentTimeMillis();
				// 表示直後1秒間のキー入力は無視する
				if(dummyCurrent - dummyWait < 1000) {
					return true;
				}
				// Menu keys are consumed, and unknown keys return false so the dialog's default
				// handling, such as back, still runs.
				boolean ret = true;
				switch(keyCode) {
				case KeyEvent.KEYCODE_1:
					// HDDの選択
					SelectHdd();
					dialog.dismiss();
					break;
				case KeyEvent.KEYCODE_2:
					// 番組表更新(録画中は不可)
					try {
						// The guide update is refused while either tuner is recording.
						if(mService.isRecording(0) || mService.isRecording(1)) {
							ShowMessage(R.string.recording_message);
						} else {
							startEpgUpdate();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					dialog.dismiss();
					break;
				case KeyEvent.KEYCODE_3:
					// カテゴリーの色を表示
					ShowCategoryColorList();
					dialog.dismiss();
					break;
				case KeyEvent.KEYCODE_F10:
					dialog.dismiss();
					backLivePreview(0);
					break;			
				default:
					ret = false;
					break;
				}
				
				return ret;
			}
		});
		
		dialog.show();
	}
	
	/**
	 * HDDを選択するダイアログを表示
	 */
	private void SelectHdd() {
		// Kept in a field so mReceiver can enable or disable the drive buttons when media events
		// arrive while the dialog is open, and so onDestroy can dismiss it. The select handlers
		// null it after dismissing.
		hddSelectDialog = new Dialog(this);
		hddSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		hddSelectDialog.setContentView(R.layout.hdd_select);
		
		try {
			// 選択されているHDDの確認
			int selectedHdd = mService.getDefaultHdd();
			int hdd1 = mService.getFreeSpace(0);
			if(hdd1 == -1) {
				((Button)hddSelectDialog.findViewById(R.id.selectHdd1)).setEnabled(false);
				((Button)hddSelectDialog.findViewById(R.id.unmountHdd1)).setEnabled(false);
			}
			int hdd2 = mService.getFreeSpace(1);
			if(hdd2 == -1) {
				((Button)hddSelectDialog.findViewById(R.id.selectHdd2)).setEnabled(false);
				((Button)hddSelectDialog.findViewById(R.id.unmountHdd2)).setEnabled(false);
			}
			
			// すでに取り外した場合はフォーカスを移動
			if(selectedHdd == 0 && hdd1 == -1 && hdd2 != -1) {
				// If the default drive is absent but the other is present, initial focus goes to
				// the present drive; the stored default is not changed.
				Log.d(TAG, "Change Selected Hdd 0 -> 1");
				selectedHdd = 1;
			} else if(selectedHdd == 1 && hdd2 == -1 && hdd1 != -1) {
				Log.d(TAG, "Change Selected Hdd 1 -> 0");
				selectedHdd = 0;
			} else {
				Log.d(TAG, "No Change Selected Hdd " + selectedHdd);
			}
			
			// With both drives absent no button is focused.
			if(hdd1 != -1 || hdd2 != -1) {
				if(selectedHdd == 0) {
					hddSelectDialog.findViewById(R.id.selectHdd1).requestFocus();
				} else {
					hddSelectDialog.findViewById(R.id.selectHdd2).requestFocus();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			// On failure the field is cleared and no dialog is shown.
			hddSelectDialog = null;
			return;
		}
		
		// HDD1選択
		hddSelectDialog.findViewById(R.id.selectHdd1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mService.setDefaultHdd(0);
					Log.d(TAG, "HDD 0 select");
					if(mService.getFreeSpace(0) == -1) {
						ShowMessage(R.string.not_hdd_message);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				hddSelectDialog.dismiss();
				hddSelectDialog = null;
			}
		});
		
		// HDD1アンマウント
		hddSelectDialog.findViewById(R.id.unmountHdd1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "HDD 0 unmount");
				try {
					IMountService mountService = IMountService.Stub.asInterface(
							ServiceManager.getService("mount"));
					// The unmount leaves the dialog open; the media broadcast that follows reaches
					// mReceiver, which disables that drive's buttons and refreshes the free-space
					// labels.
					mountService.unmountVolume("/mnt/usbhost0", true, false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		// HDD2選択
		hddSelectDialog.findViewById(R.id.selectHdd2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mService.setDefaultHdd(1);
					Log.d(TAG, "HDD 1 select");
					if(mService.getFreeSpace(1) == -1) {
						ShowMessage(R.string.not_hdd_message);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				hddSelectDialog.dismiss();
				hddSelectDialog = null;
			}
		});
		
		// HDD2アンマウント
		hddSelectDialog.findViewById(R.id.unmountHdd2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "HDD 1 unmount");
				try {
					IMountService mountService = IMountService.Stub.asInterface(
							ServiceManager.getService("mount"));
					mountService.unmountVolume("/mnt/usbhost1", true, false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		
		// F10 closes the dialog and goes back to live preview, but the field is not cleared
		// here.
		hddSelectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_F10:
					hddSelectDialog.dismiss();
					backLivePreview(0);
					ret = true;
					break;
				default:
					break;
				}
				return ret;
			}
		});
		
		hddSelectDialog.show();
	}
	
	/**
	 * カテゴリー色を表示
	 */
	private void ShowCategoryColorList() {
		
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.category_color_list);
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_F10:
					dialog.dismiss();
					backLivePreview(0);
					ret = true;
					break;
				default:
					break;
				}
				return ret;					
			}
		});
		
		dialog.show();
	}
	
	/**
	 * IxnenoLivePreviewの起動
	 * @param channelInfo
	 */
	private void showLivePreview(SaganoChannelInfo channelInfo) {
		Log.d(TAG, "showLivePreview");
		// Explicit intent to the live preview activity, carrying the channel's type and number so
		// it tunes to that channel.
		Intent intent = new Intent();
		intent.setClassName("jp.ixneno.livepreview", "jp.ixneno.livepreview.LivePreviewActivity");
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("CURRENT_TYPE", channelInfo.getType());
		intent.putExtra("CURRENT_CHANNEL", channelInfo.getChannelNo());
		startActivity(intent);

	}
	
	/**
	 * IxnenoLivePreviewの前画面へ
	 */
	private void backLivePreview(int message) {
		Log.d(TAG, "backLivePreview");
		// Same target as showLivePreview, but carries only CURRENT_MESSAGE: 0 from key presses and
		// 1 from the tuner error handler.
		Intent intent = new Intent();
		intent.setClassName("jp.ixneno.livepreview", "jp.ixneno.livepreview.LivePreviewActivity");
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("CURRENT_MESSAGE", message);
		startActivity(intent);
	}
	
	/**
	 * 予約一覧表示
	 */
	private void showReserve() {
		Log.d(TAG, "showReserve");
		Intent intent = new Intent(this, ReservationActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);		
	}
	
	/**
	 * 録画一覧表示
	 */
	private void showRecord() {
		Log.d(TAG, "showRecord");
		Intent intent = new Intent(this, RecorderActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}
	
	/**
	 * ＥＰＧ更新
	 */
	private void startEpgUpdate() {
		Log.v(TAG, "startEpgUpdate");
		Log.d(TAG, "mType : " + mType);
		
		try {
			// The update screen is started with the current type; a missing activity is only
			// logged.
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.putExtra("CURRENT_TYPE", mType);
			i.setClassName("jp.ixneno.livepreview",
						   "jp.ixneno.livepreview.EpgUpdateActivity");
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * メッセージの表示
	 * @param resId
	 */
	private void ShowMessage(int resId) {
		// Warning dialog whose OK button only closes it.
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.warning_title))
			.setMessage(getString(resId))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// do nothing		
				}
			})
			.show();
	}
	
	/**
	 * EventLayoutの状態を監視するスレッド
	 */
	public class EpgRetrieveTask extends Thread {
		/**
		 * Polls the scroll position every 100 ms off the UI thread and asks the UI thread to add
		 * buttons when it changes. Callers stop it by setting terminate and joining, which waits
		 * at most about one sleep period.
		 */
		public volatile boolean terminate = false;
		public void run() {
			int lastOffsetY = -1;
			// lastOffsetY starts at -1, so the first pass always posts one update.
			while(!terminate) {
				int offsetY = scrollView.getScrollY();
				if(lastOffsetY != offsetY) {
					lastOffsetY = offsetY;
					// Removing pending message 0 before sending keeps at most one addEventButton
					// request queued, however fast the view scrolls.
					EpgUpdateHandler.removeMessages(0);
					EpgUpdateHandler.sendEmptyMessage(0);
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * UIスレッドを操作するEventButtonを生成するHandler
	 */
	final Handler EpgUpdateHandler = new Handler() {
		// Created on the thread that constructs the activity, so addEventButton runs on the UI
		// thread, where views may be touched.
		public void handleMessage(Message msg) {
			addEventButton();
		}
	};
	
	/**
	 * Creation entries ordered left to right like the columns; onKeyDown removes the entry of a
	 * dropped column, and addEventButton walks all of them.
	 */
	private ArrayList<EpgButtonCreateParam> button_create_param = new ArrayList<EpgButtonCreateParam>();
	
	/**
	 * EventButton作成時に追加に必要なパラメーターを保持するクラス
	 */
	private class EpgButtonCreateParam {
		/**
		 * layout_count is the column position when the entry was built; eventParam and
		 * linearlayout are the list and layout that were filled; request_focus is cleared once the
		 * first button is created.
		 */
		public int layout_count;
		public int channel_loop;
		public ArrayList<EventButtonParam> eventParam;
		public LinearLayout linearlayout;
		public SaganoChannelInfo channel;
		public SaganoEventInfo[] events;
		public boolean request_focus;
	}
	
	private EpgRetrieveTask epg_thread = null;
	/**
	 * Ids for dummy buttons, handed out in increasing order and never reset, so they stay apart
	 * from ids of the form (channel index + 1) * 100 + (event index + 1).
	 */
	private int dummyId = 1000000;	// 番組表上の1000000番から使用
	
	/**
	 * Replays the arrow key that caused a grid shift. Instrumentation.sendKeyDownUpSync cannot be
	 * called from the main thread, hence the background task. moveState is read and reset to
	 * NOT_MOVE here.
	 */
	private class KeyEventSender extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			if(moveState == MOVE_LEFT) {
				Instrumentation keyEventSender = new Instrumentation();
				keyEventSender.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_LEFT);
			} else if(moveState == MOVE_RIGHT) {
				Instrumentation keyEventSender = new Instrumentation();
				keyEventSender.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_RIGHT);
			}
			moveState = NOT_MOVE;
			return null;
		}
	}


	/**
	 * Binder callback from the manager; only tune errors are passed to the UI thread, and the
	 * other notifications are just logged.
	 */
	class IxnenoCallback extends ISaganoManagerCallback.Stub {

		public void onTuneRestart() {
			Log.d(TAG, "onTuneResult");
		}

		/**
		 * Error code and value are wrapped and sent as message 2 so the handler can make remote
		 * calls and start activities on the UI thread.
		 */
		public void onTuneError(int error_code, int param_value) {
			Log.d(TAG, "onTuneMessage");
			final TuneResultParam param = new TuneResultParam();
			param.error_code = error_code;
			param.param_value = param_value;
			Message msg = onTuneResultHandler.obtainMessage(2, param);
			onTuneResultHandler.sendMessage(msg);
		}

		public void onTuneSignalLevel(double current_level, double max_level) {
			Log.d(TAG, "onTuneSignalLevel");
		}

		public void onVideoSize(int width, int height, int aspectX, int aspectY) {
			Log.d(TAG, "onVideoSize");
		}

		public void onAudioNum(int num) {
			Log.d(TAG, "onAudioNum");
		}
		
		public void onCaptionNum(int num) {
			Log.d(TAG, "onCaptionNum");
		}
		
		public void onCaption(String caption) {
			Log.d(TAG, "onCaption");
		}
	}
	/**
	 * Message payload for onTuneResultHandler; only error_code and param_value are set by the
	 * callback.
	 */
	private class TuneResultParam {
		public int error_code = 0;
		public int param_value = 0;
		public int video_width = 0;
		public int video_height = 0;
		public int video_aspectX = 0;
		public int video_aspectY = 0;
		public int audio_num = 0;
		public int caption_num = 0;
		public String caption = null;
	}
	
	/**
	 * チューナーエラー通知を受け取るHandler
	 */
	final Handler onTuneResultHandler = new Handler() {
		// Acts only on message 2 with error code 4: when both tuners are recording, it goes back
		// to live preview with message 1.
		public void handleMessage(Message msg) {
			Log.d(TAG, "Enter onTuneResultHandler - handleMessage what = " + msg.what);
			switch (msg.what) {
			case 2:
				TuneResultParam param = (TuneResultParam)msg.obj;
				Log.d(TAG, "param = " + param.error_code);
				switch (param.error_code) {
				case 4:
					try {
						if(mService.isRecording(0) && mService.isRecording(1)) {
							Log.d(TAG, "2 Channel Recording Start");
							EpgViewerActivity.this.backLivePreview(1);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			Log.d(TAG, "Exit onTuneResultHandler - handleMessage what = " + msg.what);
		}
	};
	
	/**
	 * BroadCastReceiver
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Runs on any media mount, unmount, removal or eject event. It re-reads both drives' free
		// space, enables or disables the HDD dialog's buttons if that dialog is open, and redraws
		// the free-space labels.
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive");
			try {
				int hdd1 = mService.getFreeSpace(0);
				int hdd2 = mService.getFreeSpace(1);
				// hddSelectDialog is non-null only while SelectHdd's dialog is in use; the select
				// handlers clear it after dismissing.
				if(hddSelectDialog != null) {
					if(hdd1 == -1) {
						((Button)hddSelectDialog.findViewById(R.id.selectHdd1)).setEnabled(false);
						((Button)hddSelectDialog.findViewById(R.id.unmountHdd1)).setEnabled(false);
					} else {
						((Button)hddSelectDialog.findViewById(R.id.selectHdd1)).setEnabled(true);
						((Button)hddSelectDialog.findViewById(R.id.unmountHdd1)).setEnabled(true);
					}
					
					if(hdd2 == -1) {
						((Button)hddSelectDialog.findViewById(R.id.selectHdd2)).setEnabled(false);
						((Button)hddSelectDialog.findViewById(R.id.unmountHdd2)).setEnabled(false);
					} else {
						((Button)hddSelectDialog.findViewById(R.id.selectHdd2)).setEnabled(true);
						((Button)hddSelectDialog.findViewById(R.id.unmountHdd2)).setEnabled(true);
					}
				}
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// ＨＤＤの表示を更新
			UpdateHddFreeSpace();
		}
	};
}
