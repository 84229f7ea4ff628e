/*
 * Provides a remote-controlled browser for recordings kept on two removable drives. It gets free
 * space, folder lists and record lists from a system service looked up through ServiceManager, and
 * sends folder and record changes back to it. The chosen drive, folder and sort order are held in
 * fields that onResume loads from preferences and onPause writes back. Every dialog reads and
 * changes those same fields, then calls updateRecorderList to rebuild the list. Slow folder
 * changes show a blocking progress dialog; when the service's sync-folder callback posts to a
 * UI-thread handler, the list is refreshed and that dialog is closed. Mount broadcasts and a
 * fallback rule keep the selection on a drive that is present, and F10 in any dialog jumps to the
 * live preview activity.
 */
package jp.ixneno.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ISaganoManager;
import android.app.ISaganoManagerCallback;
import android.app.ISaganoManagerSyncFolderCallback;
import android.app.ProgressDialog;
import android.app.SaganoRecordInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Throughout this class a free-space value of -1 from the service marks a drive as absent, and
 * only drive indexes 0 and 1 are queried.
 */
public class RecorderActivity extends Activity {
    private final String TAG = "RecorderActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	Log.d(TAG,"onCreate");

	super.onCreate(savedInstanceState);
    
	IBinder binder = ServiceManager.getService("ixneno");

	// The service is bound before any layout is set. If the binder or interface is missing, or the
	// first remote call throws, onCreate finishes the activity and returns with no content view,
	// so onResume never runs.
	if ( binder == null)
	{
	    Log.d(TAG,"binder = null");
	    finish();
	    return;
	}

	mService = ISaganoManager.Stub.asInterface(binder);

	if ( mService == null )
	{
	    Log.d(TAG,"mService = null");
	    finish();
	    return;
	}

	try
	{
	    // HddSleep(0) is the first remote call made; a RemoteException here stops setup the same
	    // way a missing service does.
	    mService.HddSleep(0);
	}
	catch (RemoteException ex)
	{
	    ex.printStackTrace();
	    finish();
	    return;
	}

	// Keeps the display awake while this activity's window is visible.
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	setContentView(R.layout.record);

	folderNameText = (TextView)findViewById(R.id.folder_name);

	hddFreeText1 = (TextView)findViewById(R.id.hdd1_free);
	hddUnitText1 = (TextView)findViewById(R.id.hdd1_unit);

	hddFreeText2 = (TextView)findViewById(R.id.hdd2_free);
	hddUnitText2 = (TextView)findViewById(R.id.hdd2_unit);

	recordList = (ListView)findViewById(R.id.record_listview);
	
	// A click opens the detail dialog for the record at that position in records, which is the
	// array behind the current adapter.
	recordList.setOnItemClickListener(new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent,final View view,int position,long id) {
		    EditRecorder(position);
		}
	    });

	// Moving the selection with the remote's arrow keys fills the detail pane. It also stores both
	// the record id and the row, which updateRecorderList uses to restore the highlight after a
	// rebuild.
	recordList.setOnItemSelectedListener(new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    ListView listView = (ListView)parent;
		    SaganoRecordInfo item = (SaganoRecordInfo)listView.getSelectedItem();

		    TextView _date = (TextView)findViewById(R.id.date_output);
		    _date.setText(DateFormatUtil.formatDate(item.getStartTime()));

		    TextView _starttime = (TextView)findViewById(R.id.starttime_output);
		    _starttime.setText(DateFormatUtil.formatTime(item.getStartTime()));

		    TextView _to_time = (TextView)findViewById(R.id.time_output);
		    _to_time.setText(getString(R.string.time_output));

		    TextView _endtime = (TextView)findViewById(R.id.endtime_output);
		    _endtime.setText(DateFormatUtil.formatTime(item.getEndTime()));

		    // Channel name, title, description and extended text are joined, with blank lines
		    // between them, into one text block.
		    String info = item.getChannelName() + "\n\n" + item.getTitle() + "\n\n" + item.getDescription() + "\n\n" + item.getExtended();
		    TextView _title = (TextView)findViewById(R.id.title_output);
		    _title.setText(info);

		    selectedRecordId = item.getId();
		    selectedRecordPosition = position;
		}
     
		// With no row selected, every field of the detail pane is blanked.
		public void onNothingSelected(AdapterView<?> parent) {
		    TextView _date = (TextView)findViewById(R.id.date_output);
		    _date.setText("");

		    TextView _starttime = (TextView)findViewById(R.id.starttime_output);
		    _starttime.setText("");

		    TextView _to_time = (TextView)findViewById(R.id.time_output);
		    _to_time.setText("");

		    TextView _endtime = (TextView)findViewById(R.id.endtime_output);
		    _endtime.setText("");

		    TextView _title = (TextView)findViewById(R.id.title_output);
		    _title.setText("");
		}
	    });
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
	// Hands the selected record id to the next instance across a configuration change. onResume
	// reads it back through getLastNonConfigurationInstance; on a fresh start that returns null
	// and the id resets to 0.
	return new Integer(selectedRecordId);
    }

    @Override
    public void onResume() {
	Log.d(TAG,"onResume");

	super.onResume();
    
	try
	{
	    // Service callbacks are registered here and removed in onPause, so service events reach
	    // this activity only while it is in the foreground.
	    mService.registerSyncFolderCallback(cb);
	    mService.registerCallback(record_cb);
	}
	catch (RemoteException ex)
	{
	    ex.printStackTrace();
	    return;
	}

	// Restores the drive, folder and sort type saved by onPause. The defaults are drive 0, the
	// default folder "" and sort type 0.
	SharedPreferences sharedpreferences = getSharedPreferences("recorder_record_info", Context.MODE_PRIVATE);

	selectedHdd = sharedpreferences.getInt("HDD", 0);
	selectedFolder = sharedpreferences.getString("FOLDER", "");
	selectedSortType = sharedpreferences.getInt("SORTTYPE", 0);

	Object temp = getLastNonConfigurationInstance();

	if ( temp != null )
	{
	    Log.d(TAG,"temp != null");
	    selectedRecordId = ((Integer)temp).intValue();
	    Log.d(TAG,"selectedRecordId = " + selectedRecordId);
	}
	else
	{
	    Log.d(TAG,"temp = null");
	    selectedRecordId = 0;
	}

	try
	{
	    // Fallback rule: if the stored drive is absent and the other is present, switch drives and
	    // return to the default folder. For example, selectedHdd 0 with hdd1 = -1 and hdd2 = 120
	    // becomes selectedHdd 1 with folder "". If both drives are absent, the selection is left
	    // unchanged.
	    int hdd1 = mService.getFreeSpace(0);
	    int hdd2 = mService.getFreeSpace(1);

	    if ( selectedHdd == 0 && hdd1 == -1 && hdd2 != -1 )
	    {
			selectedHdd = 1;
			selectedFolder = "";
	    }
	    else if ( selectedHdd == 1 && hdd2 == -1 && hdd1 != -1 )
	    {
			selectedHdd = 0;
			selectedFolder = "";
	    }

	    // When at least one drive is present, a stored folder missing from the chosen drive's
	    // folder list is replaced by the default folder. This keeps updateRecorderList from asking
	    // for a folder that no longer exists.
	    if ( hdd1 != -1 || hdd2 != -1 )
	    {
			boolean find_flag = false;		
			String[] folder = mService.getFolderList(selectedHdd);

			for ( int i = 0; i < folder.length; i++)
			{
				if ( folder[i].equals(selectedFolder) )
				{
				find_flag = true;
					break;
				}
			}

			if ( find_flag == false )
			{
				selectedFolder = "";
		    }
	    }

	    // With both drives absent only an error dialog is shown. The refresh below then clears the
	    // list itself, because the selected drive reports -1.
	    if ( hdd1 == -1 && hdd2 == -1 )
	    {
			ShowMessage(R.string.not_hdd_message_for_play);
	    }
	 
	}
	catch ( RemoteException ex )
	{
	    ex.printStackTrace();
	    return;
	}

	updateRecorderList();
	UpdateHddFreeSpace();

	// One receiver is registered for mount, unmount, removal and eject. Media broadcasts carry
	// file: URIs, so without the data scheme these filters would not match them.
	IntentFilter intentFilter1 = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
	intentFilter1.addDataScheme("file");
	registerReceiver(mReceiver, intentFilter1);

	IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
	intentFilter2.addDataScheme("file");
	registerReceiver(mReceiver, intentFilter2);

	IntentFilter intentFilter3 = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
	intentFilter3.addDataScheme("file");
	registerReceiver(mReceiver, intentFilter3);

	IntentFilter intentFilter4 = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
	intentFilter4.addDataScheme("file");
	registerReceiver(mReceiver, intentFilter4);
	receiverRegistered = true;
    }

    @Override
    protected void onPause() {
	super.onPause();

	// mService is checked here because onCreate can return before setting it.
	if ( mService != null )
	{
	    try
	    {
		mService.unregisterSyncFolderCallback(cb);
		mService.unregisterCallback(record_cb);
	    }
	    catch ( RemoteException e )
	    {
		e.printStackTrace();
	    }
	}

	// Pairs with the four registerReceiver calls made in onResume, when it got that far.
	if ( receiverRegistered )
	{
	    unregisterReceiver(mReceiver);
	    receiverRegistered = false;
	}

	// Persists the current drive, folder and sort type under the keys onResume reads. commit
	// writes synchronously before onPause returns.
	SharedPreferences sharedpreferences = getSharedPreferences("recorder_record_info", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedpreferences.edit();
	editor.putInt("HDD", selectedHdd);
	editor.putString("FOLDER", selectedFolder);
	editor.putInt("SORTTYPE", selectedSortType);
	editor.commit();
    }

    @Override
    protected void onDestroy() {
	// Open dialogs are dismissed so their windows are not left attached to the finished activity.
	// The service reference is dropped as well.
	if ( progressDialog != null )
	{
	    progressDialog.dismiss();
	}

	progressDialog = null;

	if ( hddSelectDialog != null )
	{
	    hddSelectDialog.dismiss();
	}

	hddSelectDialog = null;

	mService = null;

	super.onDestroy();
    }

    /**
     * Runs tune errors on the UI thread after IxnenoCallback posts them from a binder thread.
     * Message code 2 carries a TuneResultParam.
     */
    final Handler onTuneResultHandler = new Handler() {
	    //Handle Message
	    public void handleMessage(Message msg){
		Log.d(TAG, "Enter onTuneResultHandler - handleMessage what = "+msg.what);

		switch(msg.what){
		case 2:
		    {
			TuneResultParam param = (TuneResultParam)msg.obj;

			Log.d(TAG, "param = "+param.error_code);

			// Only error code 4 is acted on. When both isRecording(0) and isRecording(1) are true,
			// the activity hands over to the live preview with message 1. Any other code is only
			// logged.
			switch ( param.error_code ) 
			{
			case 4:
			    {
				try
				{
				    if ( mService.isRecording(0) && 
					 mService.isRecording(1) )
				    {
					Log.d(TAG, "2 Channel Recording Start");
			    
					backLivePreview(1);
				    }
				}
				catch( RemoteException ex )
				{
				    ex.printStackTrace();
				}
				break;
			    }
			default:
			    break;
			}
		    }
		}

		Log.d(TAG, "Exit onTuneResultHandler - handleMessage what = "+msg.what);
	    }
	};

    /**
     * Service-side stub for sync-folder results. It runs on a binder thread, so it only packs the
     * result and posts message 0; onSyncFolderResultHandler then touches the views on the UI
     * thread.
     */
    class IxnenoSyncFolderCallback extends ISaganoManagerSyncFolderCallback.Stub
    {
	public void onSyncFolderResult(int result)
	{
	    SyncFolderResultParam param = new SyncFolderResultParam();
	    param.result = result;

	    Message msg = onSyncFolderResultHandler.obtainMessage(0, param);
	    onSyncFolderResultHandler.sendMessage(msg);
	}
    }

    /**
     * Message payload holding the raw sync result; onSyncFolderResultHandler reacts to the message
     * code and does not read this value.
     */
    private class SyncFolderResultParam {
	public int result = 0;
    }

    /**
     * Service-side stub for tuning events. Only onTuneError forwards anything, posting message 2
     * to onTuneResultHandler; the other events are logged and dropped.
     */
    class IxnenoCallback extends ISaganoManagerCallback.Stub
    {
	public void onTuneRestart()
	{
	    Log.d(TAG, "onTuneResult");
	}
    
	public void onTuneError(int error_code, int param_value)
	{
	    Log.d(TAG, "onTuneMessage");

	    TuneResultParam param = new TuneResultParam();
	    param.error_code = error_code;
	    param.param_value = param_value;

	    Message msg = onTuneResultHandler.obtainMessage(2, param);
	    onTuneResultHandler.sendMessage(msg);
	}
    
	public void onTuneSignalLevel(double current_level, double max_level)
	{
	    Log.d(TAG, "onTuneSignalLevel");
	}

	public void onVideoSize(int width, int height, int aspectX, int aspectY)
	{
	    Log.d(TAG, "onVideoSize");
	}
    
	public void onAudioNum(int num)
	{
	    Log.d(TAG, "onAudioNum");
	}
    
	public void onCaptionNum(int num)
	{
	    Log.d(TAG, "onCaptionNum");
	}
    
	public void onCaption(String caption)
	{
	    Log.d(TAG, "onCaption");
	}
    };

    /**
     * Payload for onTuneResultHandler. onTuneError fills only error_code and param_value; the
     * other fields keep their defaults.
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
     * Shows free space for both drives. A value of -1 shows the none string in white. A value
     * above 10 is drawn in white, and 10 or less in yellow in both the number and unit views, so
     * 11 is white and 10 is yellow. The remote-key hint lines are blanked only when neither drive
     * is present.
     */
    private void UpdateHddFreeSpace()
    {
	try
	{
	    int hdd1 = mService.getFreeSpace(0);

	    if (hdd1 == -1)
	    {
		hddFreeText1.setTextColor(Color.WHITE);
		hddFreeText1.setText(R.string.none);
		hddUnitText1.setTextColor(Color.WHITE);
	    }
	    else
	    {
		if (hdd1 > 10)
		{
		    hddFreeText1.setTextColor(Color.WHITE);
		    hddUnitText1.setTextColor(Color.WHITE);
		}
		else
		{
		    hddFreeText1.setTextColor(Color.argb(255, 248, 224, 10));
		    hddUnitText1.setTextColor(Color.argb(255, 248, 224, 10));
		}
	
		hddFreeText1.setText(String.format("%d",hdd1));
	    }

	    int hdd2 = mService.getFreeSpace(1);

	    if (hdd2 == -1)
	    {
		hddFreeText2.setTextColor(Color.WHITE);
		hddFreeText2.setText(R.string.none);
		hddUnitText2.setTextColor(Color.WHITE);
	    }
	    else
	    {
		if (hdd2 > 10)
		{
		    hddFreeText2.setTextColor(Color.WHITE);
		    hddUnitText2.setTextColor(Color.WHITE);
		}
		else
		{
		    hddFreeText2.setTextColor(Color.argb(255, 248, 224, 10));
		    hddUnitText2.setTextColor(Color.argb(255, 248, 224, 10));
		}
	
		hddFreeText2.setText(String.format("%d",hdd2));
	    }

	    if ( hdd1 == -1 && hdd2 == -1 )
	    {
		((TextView)(findViewById(R.id.remoteCommand1))).setText("");
		((TextView)(findViewById(R.id.remoteCommand2))).setText("");
	    }
	    else
	    {
		((TextView)(findViewById(R.id.remoteCommand1))).setText(R.string.recorder_detail1);
		((TextView)(findViewById(R.id.remoteCommand2))).setText(R.string.recorder_detail2);
	    }
	}
	catch (RemoteException ex)
	{
	    ex.printStackTrace();
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Key 1 opens the folder menu only when at least one drive is present. Every key, handled or
	// not, still goes to super.onKeyDown, and its result is returned.
	if ( keyCode == KeyEvent.KEYCODE_1 ) {
	    try
	    {
		if (mService.getFreeSpace(0) != -1 || mService.getFreeSpace(1) != -1)
		{
				showFolderMenu();
		}
	    }
	    catch (RemoteException ex)
	    {
			ex.printStackTrace();
		}
	}
	else if( keyCode == KeyEvent.KEYCODE_2 ) {
		// Key 2 opens the sort dialog, which checks the selected drive itself.
		selectSort();
	}
	else if ( keyCode == KeyEvent.KEYCODE_3 ) {
	    Intent intent = new Intent(this, EpgViewerActivity.class);
	    intent.setAction(Intent.ACTION_VIEW);
	    startActivity(intent);
	}
	else if ( keyCode == KeyEvent.KEYCODE_4 ) {
	    Intent intent = new Intent(this, ReservationActivity.class);
	    intent.setAction(Intent.ACTION_VIEW);
	    startActivity(intent);
	}	
	else if ( keyCode == KeyEvent.KEYCODE_F10 ) {

	    // This F10 path opens the live preview without the CURRENT_MESSAGE extra that
	    // backLivePreview adds.
	    Intent intent = new Intent();
	    intent.setClassName("jp.ixneno.livepreview", "jp.ixneno.livepreview.LivePreviewActivity");
	    intent.setAction(Intent.ACTION_VIEW);

	    startActivity(intent);
	}	        
	else if ( keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) {
		try
		{
			// Play/pause starts the player with no extras, and only when the selected drive is
			// present.
			if ( mService.getFreeSpace(selectedHdd) == -1 )
			{
				ShowMessage(R.string.not_hdd_message_for_play);
			}
			else
			{
				Intent intent = new Intent();
				intent.setClassName("jp.ixneno.player", "jp.ixneno.player.PlayerActivity");
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);
			}
		}
		catch( RemoteException ex ) {
			ex.printStackTrace();
		}
	}
	
	return super.onKeyDown(keyCode, event);
    }

    private void showFolderMenu()
    {
	// Menu dialog that sends number keys to the drive chooser and the folder dialogs.
	final Dialog dialog = new Dialog(this);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(R.layout.folder_menu);

	// With the default folder selected there is nothing to rename or delete, so those two labels
	// are blanked. showFolderEdit and showFolderDel also return at once in that case.
	if ( selectedFolder.length() == 0 )
	{
	    TextView folder_edit_text = (TextView)dialog.findViewById(R.id.folder_edit_text);
	    folder_edit_text.setText("");

	    TextView folder_del_text = (TextView)dialog.findViewById(R.id.folder_del_text);
	    folder_del_text.setText("");
	}

	// keys are ignored for one second after the menu opens
	final long dummyWait = System.currentTimeMillis();
	dialog.setOnKeyListener(new OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    // Any key within 1000 ms of opening is consumed and ignored, so the press that opened
		    // this menu cannot also choose an entry.
		    long dummyCurrent = System.currentTimeMillis();
			if(dummyCurrent-dummyWait < 1000) return true;

			// Each handled key opens its dialog, closes the menu and returns true. F10 closes the
			// menu and returns to live preview with message 0. Other keys return false, so the
			// dialog's default handling, such as back, still applies.
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_1:
			    {
				SelectHdd();
				dialog.dismiss();
			    }
			    break;
			case KeyEvent.KEYCODE_2:
			    {
					showFolderSelect();
					dialog.dismiss();
			    }
			    break;
			case KeyEvent.KEYCODE_3:
			    {
				showFolderAdd();
				dialog.dismiss();
			    }
			    break;
			case KeyEvent.KEYCODE_4:
			    {
				showFolderEdit();
				dialog.dismiss();
			    }
			    break;
			case KeyEvent.KEYCODE_5:
			    {
				showFolderDel();
				dialog.dismiss();
			    }
			    break;
			case KeyEvent.KEYCODE_F10:
			    {
				dialog.dismiss();
				backLivePreview(0);
			    }
			    break;
			default:
			    return false;
			}
			return true;
		    }
		});
    
	dialog.show();
    }
    
    private void selectSort()
    {
    	// The sort code is twice the field index, plus 1 for descending: recording time is 0 or 1,
    	// title 2 or 3, play count 4 or 5.
    	final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.sort_select);
    
		try
		{
			// The dialog is built but never shown if the selected drive is absent.
			if ( mService.getFreeSpace(selectedHdd) == -1 )
			{
				ShowMessage(R.string.not_hdd_message_for_play);
				return;
			}
			
		    RadioGroup group_status = (RadioGroup)dialog.findViewById(R.id.sort_status);
		    
		    // Even and odd codes of the same pair check the same field button.
		    if ( selectedSortType == 0 || 
			 selectedSortType == 1 )
		    {
		    	group_status.check(R.id.rec_time);
		    }
		    else if ( selectedSortType == 2 || 
			      selectedSortType == 3 )
		    {
		    	group_status.check(R.id.rec_title);
		    }
		    else if ( selectedSortType == 4 || 
			      selectedSortType == 5 )
		    {
		    	group_status.check(R.id.play_count);
		    }
		    
		    RadioGroup group_type = (RadioGroup)dialog.findViewById(R.id.sort_type);
		    
		    // Even codes check ascending and odd codes check descending.
		    if ( selectedSortType == 0 || 
			 selectedSortType == 2 || 
			 selectedSortType == 4 )
		    {
		    	group_type.check(R.id.sort_increment);
		    }
		    else if ( selectedSortType == 1 || 
			      selectedSortType == 3 || 
			      selectedSortType == 5 )
		    {
		    	group_type.check(R.id.sort_decrement);
		    }
		}
		catch (RemoteException ex)
		{
			ex.printStackTrace();
			return;
		}
    
		(dialog.findViewById(R.id.resultOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				try
				{
		    		// The drive is checked again on OK, because it may have been removed while the
		    		// dialog was open.
		    		if ( mService.getFreeSpace(selectedHdd) == -1 )
					{
						ShowMessage(R.string.not_hdd_message_for_play);
					}
					else
					{
						// Rebuilds the code from the radio buttons. For example, play count with
						// descending checked gives 4, then 5. The list is rebuilt only when the
						// code actually changed.
						int select_sort_type = 0;
			
						RadioGroup group_status = (RadioGroup)dialog.findViewById(R.id.sort_status);
			
				    	if ( group_status.getCheckedRadioButtonId() == R.id.rec_time )
				    	{
							select_sort_type = 0;
				    	}
				    	else if ( group_status.getCheckedRadioButtonId() == R.id.rec_title )
				    	{
							select_sort_type = 2;
				    	}
				    	else if ( group_status.getCheckedRadioButtonId() == R.id.play_count )
				    	{
							select_sort_type = 4;
				    	}

				    	RadioGroup group_type = (RadioGroup)dialog.findViewById(R.id.sort_type);

				    	// descending order is the next sort type after the ascending one
				    	if ( group_type.getCheckedRadioButtonId() == R.id.sort_decrement )
				    	{
				    		select_sort_type++;
				    	}

				    	if ( selectedSortType != select_sort_type )
				    	{
				    		selectedSortType = select_sort_type;
				    		updateRecorderList();
				    	}
					}
				}
				catch (RemoteException ex)
				{
					ex.printStackTrace();
				}

				dialog.dismiss();
		    }
		});
    
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_F10) {
					dialog.dismiss();
					backLivePreview(0);
					return true;
				}
				return false;
			}
		});
    
		dialog.show();
    }

    private void SelectHdd()
    {
	// The chooser is kept in hddSelectDialog so that mReceiver can enable or disable its buttons
	// while it is open. The field is cleared when a drive is picked or when setup fails.
	hddSelectDialog = new Dialog(this);
	hddSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	hddSelectDialog.setContentView(R.layout.hdd_player_select);

	try
	{
	    int hdd1 = mService.getFreeSpace(0);

	    // The select and unmount buttons of an absent drive start disabled.
	    if ( hdd1 == -1)
	    {
		((Button)(hddSelectDialog.findViewById(R.id.selectHdd1))).setEnabled(false);
		((Button)(hddSelectDialog.findViewById(R.id.unmountHdd1))).setEnabled(false);
	    }

	    int hdd2 = mService.getFreeSpace(1);

	    if ( hdd2 == -1)
	    {
		((Button)(hddSelectDialog.findViewById(R.id.selectHdd2))).setEnabled(false);
		((Button)(hddSelectDialog.findViewById(R.id.unmountHdd2))).setEnabled(false);
	    }

	    // Same fallback rule as in onResume; the record id and row are not reset here.
	    if ( selectedHdd == 0 && hdd1 == -1 && hdd2 != -1 )
	    {
			selectedHdd = 1;
			selectedFolder = "";
	    }
	    else if ( selectedHdd == 1 && hdd2 == -1 && hdd1 != -1 )
	    {
			selectedHdd = 0;
			selectedFolder = "";
	    }

	    // Focus starts on the button of the current drive, so the remote's OK key confirms it.
	    if ( hdd1 != -1 || hdd2 != -1 )
	    {
		if ( selectedHdd == 0 )
		    hddSelectDialog.findViewById(R.id.selectHdd1).requestFocus();
		else
		    hddSelectDialog.findViewById(R.id.selectHdd2).requestFocus();
	    }

	}
	catch ( RemoteException ex )
	{
	    ex.printStackTrace();
	    hddSelectDialog = null;
	    return;
	}

	hddSelectDialog.findViewById(R.id.selectHdd1).setOnClickListener(new OnClickListener() {
		public void onClick(View v){

		    // Switching drives resets folder, record id and row, so the rebuilt list starts at the
		    // top of the new drive's default folder. Picking the drive already selected only
		    // closes the dialog.
		    if ( selectedHdd != 0 )
		    {
			selectedHdd = 0;
			selectedFolder = "";
			selectedRecordId = 0;
			selectedRecordPosition = 0;
			updateRecorderList();
		    }

		    hddSelectDialog.dismiss();
		    hddSelectDialog = null;
		}
	    });

	hddSelectDialog.findViewById(R.id.unmountHdd1).setOnClickListener(new OnClickListener() {
		public void onClick(View v){
		    IMountService mountService;

		    // Asks the platform mount service to unmount the first drive's mount point while the
		    // dialog stays open. The resulting media broadcasts reach mReceiver, which updates the
		    // buttons, the fallback selection and the free space.
		    IBinder service = ServiceManager.getService("mount");

		    mountService = IMountService.Stub.asInterface(service);

		    try
		    {
			mountService.unmountVolume("/mnt/usbhost0", true, false);
		    }
		    catch (RemoteException ex)
		    {
			ex.printStackTrace();
			Log.d(TAG, "HDD 0 unmount error");
		    }
		}
	    });

	hddSelectDialog.findViewById(R.id.selectHdd2).setOnClickListener(new OnClickListener() {
		public void onClick(View v){

		    if ( selectedHdd != 1 )
		    {
			selectedHdd = 1;
			selectedFolder = "";
			selectedRecordId = 0;
			selectedRecordPosition = 0;
			updateRecorderList();
		    }

		    hddSelectDialog.dismiss();
		    hddSelectDialog = null;
		}
	    });

	hddSelectDialog.findViewById(R.id.unmountHdd2).setOnClickListener(new OnClickListener() {
		public void onClick(View v){
		    IMountService mountService;

		    // Same as the first drive's unmount, but for the second drive's mount point.
		    IBinder service = ServiceManager.getService("mount");

		    mountService = IMountService.Stub.asInterface(service);

		    try
		    {
			mountService.unmountVolume("/mnt/usbhost1", true, false);
		    }
		    catch (RemoteException ex)
		    {
			ex.printStackTrace();
			Log.d(TAG, "HDD 1 unmount error");
		    }
		}
	    });

	hddSelectDialog.setOnKeyListener(new OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    // F10 closes the chooser and returns to live preview with message 0.
		    if(keyCode == KeyEvent.KEYCODE_F10) {
			hddSelectDialog.dismiss();
			backLivePreview(0);
			return true;
		    }
		    return false;
		}
	    });

	hddSelectDialog.show();
    }
    
    private void showFolderSelect()
    {
    	try
    	{
		    // Folder choice is refused with an error when the selected drive is absent.
		    if ( mService.getFreeSpace(selectedHdd) == -1 )
		    {
		    	ShowMessage(R.string.not_hdd_message_for_play);
		    	return;
		    }
    
		    final Dialog dialog = new Dialog(this);
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dialog.setContentView(R.layout.folder_select);
    
		    final String[] folder = mService.getFolderList(selectedHdd);
    
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.folder_list_item, folder);
		    final ListView list = (ListView)dialog.findViewById(R.id.folder_list);
		    list.setAdapter(adapter);
    
		    // Preselects the current folder's row, or row 0 when the current folder is not found
		    // in the list.
		    int position = 0;
    
		    for ( int i=0; i<folder.length; i++ )
		    {
				if ( folder[i].equals(selectedFolder) )
				{
				    position = i;
				    break;
				}
		    }
    
		    list.setSelection(position);
    
		    // Choosing a different folder resets the record id and row and rebuilds the list.
		    // Choosing the current folder only closes the dialog.
		    list.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    String item = (String) list.getItemAtPosition(position);

			    try
			    {
			    	if ( mService.getFreeSpace(selectedHdd) == -1 )
			    	{
			    		ShowMessage(R.string.not_hdd_message_for_play);
			    	}
			    	else if ( !item.equals(selectedFolder) )
			    	{
					    selectedFolder = item;
					    selectedRecordId = 0;
					    selectedRecordPosition = 0;
			    		updateRecorderList();
			    	}
			    }
			    catch ( RemoteException ex )
			    {
					ex.printStackTrace();
			    }

			    dialog.dismiss();
			}
		    });

		    dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if(keyCode == KeyEvent.KEYCODE_F10) {
				dialog.dismiss();
				backLivePreview(0);
				return true;
			    }
			    return false;
			}
		    });
    
		    dialog.show();
		}
	    catch (RemoteException ex)
	    {
			ex.printStackTrace();
			return;
	    }
    }
    
    private void showFolderAdd()
    {
		try
		{
		    // The drive is checked before the dialog opens and again on OK, since it may be
		    // removed in between.
		    if ( mService.getFreeSpace(selectedHdd) == -1 )
		    {
		    	ShowMessage(R.string.not_hdd_message_for_play);
		    	return;
		    }
	    }
	    catch (RemoteException ex)
	    {
			ex.printStackTrace();
			return;
	    }

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.folder_add);
    
		(dialog.findViewById(R.id.resultOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){

				try
				{
			    	if ( mService.getFreeSpace(selectedHdd) == -1 )
			    	{
			    		ShowMessage(R.string.not_hdd_message_for_play);
			    	}
			    	else
			    	{
					    TextView edit = (TextView)dialog.findViewById(R.id.folder_name_edit);
					    String name = edit.getText().toString();
		    
					    // An empty name closes the dialog without sending a request.
					    if ( !name.equals("") )
					    {
							// The name is cleaned first, then limited to 40 characters. A longer
							// name is only logged and the dialog closed.
							name = FolderNameReplace(name);
			
			    			if ( name.length() > 40 )
			    			{
			    				Log.d(TAG, "Error Folder Name Length = " + name.length());

			    				dialog.dismiss();

			    				return;
			    			}
						    
						    // The duplicate check is exact and case-sensitive through
						    // String.equals; a match is only logged and the dialog closed.
						    String[] folder = mService.getFolderList(selectedHdd);
					
						    for ( int i=0; i<folder.length; i++ )
						    {
								if ( name.equals(folder[i]) )
								{
									Log.d(TAG, "Error Found Folder Name = " + folder[i]);

									dialog.dismiss();
								
									return;
								}
						    }

						    // The progress dialog appears before the request.
						    // onSyncFolderResultHandler removes it when the service reports back,
						    // or the catch below removes it if the call throws. The new name is
						    // passed with an empty second argument and code 1.
						    ShowProgressDialog();

					    	mService.syncFolder(selectedHdd, name, "", 1);	    
						}
					}
				}
				catch (RemoteException ex)
				{
					ex.printStackTrace();
					if ( progressDialog != null )
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

				dialog.dismiss();
			}
    	});
    
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if(keyCode == KeyEvent.KEYCODE_F10) {
				dialog.dismiss();
				backLivePreview(0);
				return true;
			    }
			    return false;
			}
		    });
    
		dialog.show();
    }

    private void showFolderEdit()
    {
		// Rename refuses the default folder and pre-fills the current name. It applies the same
		// cleaning, length and duplicate checks as folder creation.
		if ( selectedFolder.length() == 0 )
		{
		    return;
		}
	
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.folder_edit);

	    try
		{
		    if ( mService.getFreeSpace(selectedHdd) == -1 )
		    {
		    	ShowMessage(R.string.not_hdd_message_for_play);
		    	return;
		    }
	    }
	    catch ( RemoteException ex )
	    {
			ex.printStackTrace();
			return;
	    }

		((TextView)dialog.findViewById(R.id.folder_name_edit)).setText(selectedFolder);
	
		(dialog.findViewById(R.id.resultOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){

	    		try
	    		{
			    	if ( mService.getFreeSpace(selectedHdd) == -1 )
			    	{
			    		ShowMessage(R.string.not_hdd_message_for_play);
			    	}
			    	else
			    	{
				    	TextView edit = (TextView)dialog.findViewById(R.id.folder_name_edit);
				    	String name = edit.getText().toString();
				 	
				    	if ( !name.equals("") )
				    	{
							name = FolderNameReplace(name);
	    		
			    			if ( name.length() > 40 )
			    			{
			    				Log.d(TAG, "Error Folder Name Length = " + name.length());

			    				dialog.dismiss();

			    				return;
			    			}
						    
							// Renaming a folder to its own name counts as a duplicate, since that
							// name is still in the list, so the request is dropped.
							String[] folder = mService.getFolderList(selectedHdd);

							for ( int i=0; i<folder.length; i++ )
							{
								if ( name.equals(folder[i]) )
								{
									Log.d(TAG, "Error Found Folder Name = " + folder[i]);

									dialog.dismiss();

									return;
								}
							}

							ShowProgressDialog();

				    		// Passes the old and new names with code 3, then points selectedFolder
				    		// at the new name at once. The refresh triggered by the sync result
				    		// then lists the renamed folder.
				    		mService.syncFolder(selectedHdd, selectedFolder, name, 3);

					    	selectedFolder = name;
				    	}
			    	}
	    		}
	    		catch ( RemoteException ex )
	    		{
	    			ex.printStackTrace();

				    if ( progressDialog != null )
				    {
					    progressDialog.dismiss();
					    progressDialog = null;
				    }
	    		}

	    		dialog.dismiss();
			}
    	});
    
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if(keyCode == KeyEvent.KEYCODE_F10) {
				dialog.dismiss();
				backLivePreview(0);
				return true;
			    }
			    return false;
			}
		    });
    
		dialog.show();
    }

    private void showFolderDel()
    {
		// Deletes the selected folder after confirmation; the default folder cannot be deleted.
		if ( selectedFolder.length() == 0 )
		{
		    return;
		}

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.folder_del);

		((TextView)dialog.findViewById(R.id.target_folder)).setText(selectedFolder);

		(dialog.findViewById(R.id.resultOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
    
		    	try
		    	{
					if ( mService.getFreeSpace(selectedHdd) == -1 )
					{
						ShowMessage(R.string.not_hdd_message_for_play);
					}
					else
					{
						ShowProgressDialog();

						// Sends code 2 with an empty second name. selectedFolder is cleared so the
						// refresh after the sync result shows the default folder.
						mService.syncFolder(selectedHdd, selectedFolder, "", 2);

						selectedFolder = "";
					}
		    	}
		    	catch ( RemoteException ex )
		    	{
		    		ex.printStackTrace();

				    if ( progressDialog != null )
				    {
					    progressDialog.dismiss();
					    progressDialog = null;
				    }
		    	}

		    	dialog.dismiss();
		    }
    	});
		
		(dialog.findViewById(R.id.resultCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
    
		    	dialog.dismiss();
			}
    	});
		
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if(keyCode == KeyEvent.KEYCODE_F10) {
				dialog.dismiss();
				backLivePreview(0);
				return true;
			    }
			    return false;
			}
		    });
		
		dialog.show();
    }

    private void EditRecorder(int position)
    {
		// Detail dialog for one record; position indexes records, the array given to the current
		// adapter.
		final SaganoRecordInfo record = records[position];
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.record_viewer);

		TextView channelNoText = (TextView)dialog.findViewById(R.id.reserveChannel);
		TextView channelNameText = (TextView)dialog.findViewById(R.id.reserveChannelName);
		TextView dateText = (TextView)dialog.findViewById(R.id.reserveDate);
		TextView startText = (TextView)dialog.findViewById(R.id.reserveStart);
		TextView endText = (TextView)dialog.findViewById(R.id.reserveEnd);
		TextView titleText = (TextView)dialog.findViewById(R.id.reserveName);
		TextView detailText = (TextView)dialog.findViewById(R.id.reserveDetail);

		// Type 0 records pick channel number format 0 or 1 by comparing the start time with a
		// fixed threshold. Other types always use format 1.
		if ( record.getType() == 0 )
		{
		    // the channel number format depends on the start time
		    if ( record.getStartTime() > 22733000 )
		    {
			channelNoText.setText(DateFormatUtil.formatChannelNo(0, record.getChannelNo()));
		    }
		    else
		    {
			channelNoText.setText(DateFormatUtil.formatChannelNo(1, record.getChannelNo()));
		    }
		}
		else
		{
		    channelNoText.setText(DateFormatUtil.formatChannelNo(1, record.getChannelNo()));
		}

		channelNameText.setText(record.getChannelName());
		dateText.setText(DateFormatUtil.formatDate(record.getStartTime()));
		startText.setText(DateFormatUtil.formatTime(record.getStartTime()));
		endText.setText(DateFormatUtil.formatTime(record.getEndTime()));
		titleText.setText(record.getTitle());

		String description = record.getDescription();
		String extended = record.getExtended();
		// Extended text is added after a blank line only when it is non-empty.
		if (!extended.isEmpty()) {
		    description += "\n\n";
		    description += extended;
		}
		detailText.setText(description);
	
		(dialog.findViewById(R.id.buttonPlay)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
	    
		    	try
		    	{
				    if ( mService.getFreeSpace(selectedHdd) == -1 )
				    {
				    	ShowMessage(R.string.not_hdd_message_for_play);
				    }
				    else
				    {
						Intent intent = new Intent();
						intent.setClassName("jp.ixneno.player", "jp.ixneno.player.PlayerActivity");
						intent.setAction(Intent.ACTION_VIEW);
	
						// The player receives the current drive, folder and sort type under the
						// same keys used in preferences, plus the record itself.
						intent.putExtra("HDD", selectedHdd);
						intent.putExtra("FOLDER", selectedFolder);
						intent.putExtra("SORTTYPE", selectedSortType);
						intent.putExtra("RECORD", record);
				
						startActivity(intent);
				    }
		    	}
		    	catch ( RemoteException ex )
		    	{
		    		ex.printStackTrace();
		    	}

	    	    dialog.dismiss();
			}
    	});
	
		(dialog.findViewById(R.id.buttonClose)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
	    
		    	dialog.dismiss();
			}
    	});
    
		(dialog.findViewById(R.id.buttonMove)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
	    
		    	// Moving and deleting are refused with a warning unless the record's status is 0.
		    	if ( record.getStatus() != 0 )
				{
		    		ShowWrnMessage(R.string.not_move_message);
				}
				else
				{
					showFolderMove(record);
				}

	    		dialog.dismiss();
			}
    	});
    
		(dialog.findViewById(R.id.buttonDelete)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
	    
		    	if ( record.getStatus() != 0 )
				{
					ShowWrnMessage(R.string.not_delete_message);
				}
				else
				{
					showDeleteRecord(record);
				}

	    		dialog.dismiss();
			}
    	});
	
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if(keyCode == KeyEvent.KEYCODE_F10) {
				dialog.dismiss();
				backLivePreview(0);
				return true;
			    }
			    return false;
			}
		    });
    
		dialog.show();
    }
 
    private void showDeleteRecord(final SaganoRecordInfo record)
    {
    	// Confirms deletion of one record. The delete call is made in-line, and the list and free
    	// space are refreshed before the progress dialog is closed, so no sync callback is
    	// involved.
    	final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.record_del);

		try
	    {
			if ( mService.getFreeSpace(selectedHdd) == -1 )
			{
				ShowMessage(R.string.not_hdd_message_for_play);
				return;
			}
	    }
	    catch ( RemoteException ex )
	    {
			ex.printStackTrace();
			return;
	    }

		((TextView)dialog.findViewById(R.id.target_record)).setText(record.getTitle());

		(dialog.findViewById(R.id.resultOk)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
    
		    	try
		    	{
					// The drive is checked again on OK, since it may be removed while the
					// confirmation is open.
					if ( mService.getFreeSpace(selectedHdd) == -1 )
					{
						ShowMessage(R.string.not_hdd_message_for_play);
					}
					else
					{
					    ShowProgressDialog();
	
						mService.deleteRecord(selectedHdd, selectedFolder, record.getId(), record.getFilename());

						updateRecorderList();
						UpdateHddFreeSpace();

					    progressDialog.dismiss();
					    progressDialog = null;
					}
		    	}
		    	catch ( RemoteException ex )
		    	{
		    		ex.printStackTrace();
				    if ( progressDialog != null )
				    {
					    progressDialog.dismiss();
					    progressDialog = null;
				    }
		    	}

	    		dialog.dismiss();
		    }
		});
		
		(dialog.findViewById(R.id.resultCancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v){
    
		    	dialog.dismiss();
			}
    	});
		
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if(keyCode == KeyEvent.KEYCODE_F10) {
				dialog.dismiss();
				backLivePreview(0);
				return true;
			    }
			    return false;
			}
		    });
		
		dialog.show();
    }

    private void showFolderMove(final SaganoRecordInfo record)
    {
		// Offers the selected drive's other folders as move targets.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.folder_move);

		final String[] folder_org;

	    try
	    {
			if ( mService.getFreeSpace(selectedHdd) == -1 )
			{
				ShowMessage(R.string.not_hdd_message_for_play);
				return;
			}

			folder_org = mService.getFolderList(selectedHdd);
	    }
	    catch ( RemoteException ex )
	    {
			ex.printStackTrace();
			return;
	    }
    
	    // every folder except the current one
	    String[] folder = new String[folder_org.length-1];
    
	    // Requires selectedFolder to appear exactly once in the list, because the copy is one slot
	    // smaller. For example, folders a, b, c with b selected give a and c.
	    int index = 0;
	    
	    for ( int i=0; i<folder_org.length; i++ )
	    {
			if ( !folder_org[i].equals(selectedFolder) )
			{
				folder[index] = folder_org[i];
		    	index++;
			}
	    }

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.folder_list_item, folder);
		final ListView list = (ListView)dialog.findViewById(R.id.folder_list);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
		    		int position, long id) {

				String item = (String) list.getItemAtPosition(position);

				try
				{
				    if ( mService.getFreeSpace(selectedHdd) == -1 )
				    {
				    	ShowMessage(R.string.not_hdd_message_for_play);
				    }
				    else if ( !item.equals(selectedFolder) )
				    {
					    // The progress dialog is shown before moveRecord; this handler closes it
					    // only if the call throws.
					    ShowProgressDialog();
	
					    mService.moveRecord(selectedHdd, selectedFolder, record.getId(), record.getFilename(), item);
				    }
				}
				catch ( RemoteException ex )
				{
				    ex.printStackTrace();
				    if ( progressDialog != null )
				    {
					    progressDialog.dismiss();
					    progressDialog = null;
				    }
				}

				dialog.dismiss();
			}
		});
    
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    if(keyCode == KeyEvent.KEYCODE_F10) {
				dialog.dismiss();
				backLivePreview(0);
				return true;
			    }
			    return false;
			}
		    });
    
		dialog.show();
    }

    private void updateRecorderList()
    {
		// Rebuilds the record list for the selected drive, folder and sort type, then restores the
		// highlight. An absent drive or a null record array empties both the list and the detail
		// pane.
		if ( selectedFolder.equals("") )
		{
		    folderNameText.setText(R.string.default_folder_name);
		}
		else
		{
		    folderNameText.setText(selectedFolder);
		}

		try
		{
		    if ( mService.getFreeSpace(selectedHdd) == -1 )
		    {
				recordList.setAdapter(null);
	
				TextView _date = (TextView)findViewById(R.id.date_output);
				_date.setText("");
	
				TextView _starttime = (TextView)findViewById(R.id.starttime_output);
				_starttime.setText("");
	
				TextView _to_time = (TextView)findViewById(R.id.time_output);
				_to_time.setText("");
	
				TextView _endtime = (TextView)findViewById(R.id.endtime_output);
				_endtime.setText("");
					
				TextView _title = (TextView)findViewById(R.id.title_output);
				_title.setText("");
	
				return;
		    }
		}
		catch(RemoteException ex)
		{
		    // A failed free-space check is only logged, and the record fetch below still runs.
		    ex.printStackTrace();
		}

		try
		{					
			records = mService.getRecordList(selectedHdd, selectedFolder, selectedSortType);
		
			if ( records != null )
			{
				RecordInfoAdapter adapter = new RecordInfoAdapter(this, R.layout.record_list_item, records);
				recordList.setAdapter(adapter);
	    
				// The selection is restored in this order: the row whose id matches
				// selectedRecordId, else the remembered row if it is still in range, else row 0.
				// For example, with 5 records and no id match, a remembered row of 3 stays 3 while
				// a row of 7 becomes 0.
				int position = -1;
	    
				for ( int i=0; i<records.length; i++ )
				{
					if ( records[i].getId() == selectedRecordId )
					{
						position = i;
						break;
					}
				}
	    
				if ( position < 0 )
				{
					if ( selectedRecordPosition <= records.length-1 )
					{
						position = selectedRecordPosition;
					}
					else
					{
						position = 0;
					}
				}
	    
				recordList.setSelection(position);
			}
			else
			{
				recordList.setAdapter(null);
	    
				TextView _date = (TextView)findViewById(R.id.date_output);
				_date.setText("");
	    
				TextView _starttime = (TextView)findViewById(R.id.starttime_output);
				_starttime.setText("");
	    
				TextView _to_time = (TextView)findViewById(R.id.time_output);
				_to_time.setText("");
	    
				TextView _endtime = (TextView)findViewById(R.id.endtime_output);
				_endtime.setText("");
				
				TextView _title = (TextView)findViewById(R.id.title_output);
				_title.setText("");
			}
		}
		catch(RemoteException ex)
		{
			ex.printStackTrace();
		}
    }

    /**
     * Runs sync-folder completions on the UI thread. Message 0 refreshes the list and free space,
     * then closes the progress dialog opened by the folder dialogs.
     */
    final Handler onSyncFolderResultHandler = new Handler() {
	    //Handle Message
	    public void handleMessage(Message msg){

			switch(msg.what){
			case 0:
			    {
			    	updateRecorderList();
			    	UpdateHddFreeSpace();

				    if ( progressDialog != null )
				    {
					    progressDialog.dismiss();
					    progressDialog = null;
				    }
			    }
			}
	    }
	};

    private void ShowProgressDialog()
    {
		// Creates a non-cancelable progress dialog only if none is open. Repeated calls therefore
		// share one dialog, and progressDialog stays the single handle the completion paths
		// dismiss.
		if (progressDialog == null)
	    {
		    progressDialog = new ProgressDialog(this);
		    progressDialog.setMessage(getString(R.string.progress_dialog));
		    progressDialog.setCancelable(false);
		    progressDialog.show();
		}
    }

	private String FolderNameReplace(String target)
	{
		// Replaces each of \ / : * ? " < > | and . with an underscore, without changing the
		// length; for example, a/b.c becomes a_b_c. replaceAll takes a regular expression, which
		// is why most characters are escaped.
		target = target.replaceAll("\\\\", "_");
		target = target.replaceAll("\\/", "_");
		target = target.replaceAll("\\:", "_");
		target = target.replaceAll("\\*", "_");
		target = target.replaceAll("\\?", "_");
		target = target.replaceAll("\"", "_");
		target = target.replaceAll("\\<", "_");
		target = target.replaceAll("\\>", "_");
		target = target.replaceAll("\\|", "_");
		target = target.replaceAll("\\.", "_");

		return target;
	}

    private void backLivePreview(int message) {
	// Starts the live preview activity with CURRENT_MESSAGE set to the given value. The dialogs'
	// F10 handlers pass 0, and the tune-error handler passes 1.
	Intent intent = new Intent();
	intent.setClassName("jp.ixneno.livepreview", "jp.ixneno.livepreview.LivePreviewActivity");
	intent.setAction(Intent.ACTION_VIEW);
	intent.putExtra("CURRENT_MESSAGE", message);

	startActivity(intent);
    }

    private void ShowMessage(int message)
    {
    	// Error alert whose OK button only closes it.
    	new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.error_title))
    	.setMessage(getString(message))
    	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			return;
    		}
    	})
    	.show();
    }

    private void ShowWrnMessage(int message)
    {
    	// Warning alert built the same way as ShowMessage, with the warning title.
    	new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.warning_title))
    	.setMessage(getString(message))
    	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			return;
    		}
    	})
    	.show();
    }

    /**
     * Responds to any of the four media broadcasts by reading both drives again. It enables or
     * disables the open drive chooser's buttons to match. The fallback rule moves the selection to
     * the remaining drive and resets folder, id and row. Then the list and free-space views are
     * refreshed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {

			try
			{
			    int hdd1 = mService.getFreeSpace(0);
			    int hdd2 = mService.getFreeSpace(1);
			
			    if ( hddSelectDialog != null )
			    {
	    	 	
				if ( hdd1 == -1 )
				{
				    ((Button)(hddSelectDialog.findViewById(R.id.selectHdd1))).setEnabled(false);
				    ((Button)(hddSelectDialog.findViewById(R.id.unmountHdd1))).setEnabled(false);
				}
				else
				{
				    ((Button)(hddSelectDialog.findViewById(R.id.selectHdd1))).setEnabled(true);
				    ((Button)(hddSelectDialog.findViewById(R.id.unmountHdd1))).setEnabled(true);
				}
	   	    	
				if ( hdd2 == -1 )
				{
					((Button)(hddSelectDialog.findViewById(R.id.selectHdd2))).setEnabled(false);
					((Button)(hddSelectDialog.findViewById(R.id.unmountHdd2))).setEnabled(false);
				}
				else
				{
					((Button)(hddSelectDialog.findViewById(R.id.selectHdd2))).setEnabled(true);
					((Button)(hddSelectDialog.findViewById(R.id.unmountHdd2))).setEnabled(true);
				}
		    }
	    	        
	    	if( selectedHdd == 0 && hdd1 == -1 && hdd2 != -1 )
	    	{
	    		selectedHdd = 1;
	    		selectedFolder = "";
	    		selectedRecordId = 0;
	    		selectedRecordPosition = 0;
	    	}
	    	else if ( selectedHdd == 1 && hdd2 == -1 && hdd1 != -1 )
	    	{
	    		selectedHdd = 0;
	    		selectedFolder = "";
	    		selectedRecordId = 0;
	    		selectedRecordPosition = 0;
	    	}

			updateRecorderList();
			}
			catch( RemoteException ex )
			{
			    ex.printStackTrace();
			}
				
			// Free space is refreshed even when a remote call above has thrown.
			UpdateHddFreeSpace();
	    }
	};

    /**
     * Current drive index, saved under HDD.
     */
    private int selectedHdd = 0;
    /**
     * Current folder on that drive, where "" stands for the default folder; saved under FOLDER.
     */
    private String selectedFolder = "";
    /**
     * Sort code from 0 to 5, as encoded in selectSort; saved under SORTTYPE.
     */
    private int selectedSortType = 0;

    /**
     * Id and row of the highlighted record, used by updateRecorderList to restore the selection.
     * Both are reset to 0 when the drive or folder changes.
     */
    private int selectedRecordId = 0;
    private int selectedRecordPosition = 0;

    private ISaganoManager mService = null;
    /**
     * Callback stubs registered with the service in onResume and removed in onPause.
     */
    private IxnenoSyncFolderCallback cb = new IxnenoSyncFolderCallback();
    private IxnenoCallback record_cb = new IxnenoCallback();
    /**
     * Records last returned by getRecordList; EditRecorder indexes this array by list position.
     */
    private SaganoRecordInfo records[] = null;
    private TextView folderNameText = null;
    private TextView hddFreeText1 = null;
    private TextView hddUnitText1 = null;
    private TextView hddFreeText2 = null;
    private TextView hddUnitText2 = null;
    private ListView recordList = null;

    /**
     * Shared handle for the single progress dialog. ShowProgressDialog sets it, and whichever path
     * dismisses the dialog sets it back to null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set by SelectHdd and cleared when a drive is picked. mReceiver updates the chooser's buttons
     * while this field is non-null.
     */
    private Dialog hddSelectDialog = null;
    /**
     * Set once onResume has registered mReceiver, so onPause unregisters it only then.
     */
    private boolean receiverRegistered = false;
}
