/*
 * Shows the recording reservations held by the "ixneno" system service and lets the user add, edit
 * or delete them, pick the default drive and unmount either drive. onCreate looks up that service
 * and binds the recorder service. onResume registers a tuning callback and a media-event receiver,
 * then refreshes the list and the free-space labels; onPause undoes both registrations. Number
 * keys open the drive dialog, the new-reservation dialog or other activities, and a list click
 * opens EditReserve. Each save turns picker values into minute counts since the epoch, moves
 * repeating reservations to their first selected weekday, writes them through the service, tells
 * the recorder service to update and reloads the list.
 */
package jp.ixneno.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ISaganoManager;
import android.app.ISaganoManagerCallback;
import android.app.SaganoChannelInfo;
import android.app.SaganoReserveInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import jp.ixneno.recorder.IIxnenoRecorderService;

public class ReservationActivity extends Activity {
	private final String TAG = "ReservationActivity";
	/**
	 * Proxy for the "ixneno" service, obtained in onCreate; every reservation, channel, drive and
	 * recording query goes through it.
	 */
	private ISaganoManager	mService = null;
	/**
	 * Recorder service proxy, set only while the binding made in onCreate is connected; callers
	 * test it for null and skip the update() notification when it is absent.
	 */
	private IIxnenoRecorderService mRecorderService = null;
	/**
	 * Keeps mRecorderService in step with the binding: it is filled on connect and cleared on
	 * disconnect, so the null checks before update() reflect the live connection.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mRecorderService = IIxnenoRecorderService.Stub.asInterface(binder);
		}
		public void onServiceDisconnected(ComponentName name) {
			mRecorderService = null;
		}
	};
	/**
	 * Last array returned by getReserveList. updateReserveList replaces it together with the list
	 * adapter, so a list position is also an index into this array for EditReserve.
	 */
	private SaganoReserveInfo[] records = null;
	/**
	 * Free-space value and unit labels for drive 0 and drive 1, recoloured and refilled by
	 * UpdateHddFreeSpace.
	 */
	private TextView hddFreeText1 = null;
	private TextView hddUnitText1 = null;
	private TextView hddFreeText2 = null;
	private TextView hddUnitText2 = null;
	private ListView recordList = null;
	/**
	 * Drive-selection dialog while it exists, otherwise null; mReceiver reads it to enable or
	 * disable the dialog's buttons when drives come and go.
	 */
	private Dialog hddSelectDialog = null;
	/**
	 * Set once onResume has registered mReceiver, so onPause unregisters it only then.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Record which channel kinds had a non-null channel list when the current reservation dialog
	 * was built; they define the mapping between type-spinner positions and type numbers. cs_flag
	 * is assigned only in EditReserve's editing branch, and only convertTypeToPosition reads it.
	 */
	private boolean isdb_t_flag = false;
	private boolean bs_flag = false;
	private boolean cs_flag = false;
	/**
	 * Type whose channel list the edit dialog currently shows; the edit dialog's type listener
	 * reloads channels only when a selection maps to a different type.
	 */
	private int select_type = 0;
	
	/**
	 * Maps a type-spinner position back to a type number 0, 1 or 2, given that the spinner lists
	 * only the available kinds in that order. Example: with no isdb_t list but a bs list, position
	 * 0 gives type 1 and position 1 gives type 2; with neither, position 0 gives type 2.
	 */
	private int convertPositionToType(int pos) {
		int type = pos;
		
		if(isdb_t_flag) {
			if(bs_flag) {
			} else if(pos > 0) {
				// isdb_t is present but bs is not, so the entry after position 0 is the type-2
				// kind.
				type = pos + 1;							/* CS */
			}
		} else {
			// Without isdb_t every position moves up by one type, or by two when bs is absent too.
			if(bs_flag) {
				type = pos + 1;
			} else {
				type = pos + 2;							/* CS */
			}
		}
		return type;
	}

	/**
	 * Inverse of convertPositionToType: it starts from the type and subtracts one for each flagged
	 * kind up to and including that type that is absent. Example: type 2 with isdb_t absent and bs
	 * and cs present gives 2 - 1 = 1, the second spinner entry. Type 0 and any unknown type map to
	 * position 0.
	 */
	private int convertTypeToPosition(int type) {
		int pos = type;
		
		switch(pos) {
		case 0:
	    	pos = 0;
			break;
		case 1:
			if(isdb_t_flag) {
			} else {
		    	pos--;
			}
			if(bs_flag) {
			} else {
		    	pos--;
			}
			break;
		case 2:
			if(isdb_t_flag) {
			} else {
		    	pos--;
			}
			if(bs_flag) {
			} else {
		    	pos--;
			}
			if(cs_flag) {
			} else {
		    	pos--;
			}
			break;
		default:
	    	pos = 0;
			break;
		}
		return pos;
	}
	
    /**
     * Finishes the activity and returns before setContentView when the "ixneno" service cannot be
     * found or converted, so it never resumes without a layout. Otherwise it binds the recorder
     * service, keeps the screen on while this window is visible and wires up the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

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
        // The intent uses the recorder interface's class name as its action. BIND_AUTO_CREATE
        // starts that service if needed, and conn receives the proxy later, asynchronously.
        Intent intent = new Intent(IIxnenoRecorderService.class.getName());
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.reserve);

		hddFreeText1 = (TextView)findViewById(R.id.hdd1_free);
		hddUnitText1 = (TextView)findViewById(R.id.hdd1_unit);
        hddFreeText2 = (TextView)findViewById(R.id.hdd2_free);
		hddUnitText2 = (TextView)findViewById(R.id.hdd2_unit);
		
        recordList = (ListView)findViewById(R.id.record_listview);
        // A click passes the list position straight to EditReserve, which indexes records with it,
        // so the adapter must be the one built from the current records array.
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		EditReserve(position);
        	}
        });
		// Moving the selection fills the detail panel from the selected reservation; its start and
		// end are minute counts that DateFormatUtil formats.
		recordList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView)parent;					
				SaganoReserveInfo item = (SaganoReserveInfo)listView.getSelectedItem();
				TextView _date = (TextView)findViewById(R.id.date_output);
				_date.setText(DateFormatUtil.formatDate(item.getStartTime()));
				TextView _starttime = (TextView)findViewById(R.id.starttime_output);
				_starttime.setText(DateFormatUtil.formatTime(item.getStartTime()));
				TextView _to_time = (TextView)findViewById(R.id.time_output);
				_to_time.setText(getString(R.string.time_output));
				TextView _endtime = (TextView)findViewById(R.id.endtime_output);
				_endtime.setText(DateFormatUtil.formatTime(item.getEndTime()));
				// Channel name, title, description and extended text, separated by blank lines.
				String str = item.getChannelName() + "\n\n" + item.getTitle() + "\n\n" + item.getDescription() + "\n\n" + item.getExtended();
				TextView _title = (TextView)findViewById(R.id.title_output);
				_title.setText(str);
			}

			// Clears every detail field when no list item is selected.
			public void onNothingSelected(AdapterView<?> parent) {
				((TextView)findViewById(R.id.date_output)).setText("");
				((TextView)findViewById(R.id.starttime_output)).setText("");
				((TextView)findViewById(R.id.time_output)).setText("");
				((TextView)findViewById(R.id.endtime_output)).setText("");
				((TextView)findViewById(R.id.title_output)).setText("");
			}
		});
    }
    
    /**
     * Registers the tuning callback first. If that remote call fails, the method returns before it
     * refreshes anything or registers the receiver.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
		try {
	        mService.registerCallback(cb);
	    } catch (RemoteException e) {
	    	e.printStackTrace();
	    	return;
	    }
        TextView currentDate = (TextView)findViewById(R.id.time);
        // The current time is reduced to whole minutes since the epoch, the same unit as
        // reservation start and end times, before it is formatted.
        currentDate.setText(DateFormatUtil.formatDate(System.currentTimeMillis()/60/1000));
        updateReserveList();
        try {
			// getFreeSpace returns -1 for a drive that every label treats as absent (it shows the
			// none text); the warning appears only when both drives report -1.
			int  val1 = mService.getFreeSpace(0);
			int  val2 = mService.getFreeSpace(1);
			if(val1 == -1 && val2 == -1) {
				ShowMessage(R.string.not_hdd_message);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		UpdateHddFreeSpace();
		// Media broadcasts carry a file: URI, so each filter needs the file data scheme or it
		// would never match. The same receiver is registered under four filters, and the single
		// unregisterReceiver call in onPause removes all of them.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);
		
		filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);
		receiverRegistered = true;
    }
    
	/**
	 * Undoes onResume: it drops the tuning callback so no tune errors are delivered while paused,
	 * then removes the media receiver if onResume registered it.
	 */
	@Override
    protected void onPause() {
		Log.d(TAG, "onPause");

		super.onPause();
		
		if (mService != null) {
            try {
                mService.unregisterCallback(cb);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if(receiverRegistered) {
        	unregisterReceiver(mReceiver);
        	receiverRegistered = false;
        }
	}

	/**
	 * Dismisses the drive dialog before the activity window goes away, which avoids leaking its
	 * window, then releases the recorder service binding.
	 */
	@Override
    protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		if (hddSelectDialog != null)
			hddSelectDialog.dismiss();
		hddSelectDialog = null;
		
		super.onDestroy();
		
		// onCreate binds only once it has the service.
		if(mService != null) {
			unbindService(conn);
		}
	}

    /**
     * Any mount, unmount, removal or eject event re-queries both drives and enables the drive
     * dialog's select and unmount buttons only for drives not reporting -1. It then refreshes the
     * free-space labels; a failing query skips the button update, but the labels are still
     * refreshed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            try {
				int val1 = mService.getFreeSpace(0);
				int val2 = mService.getFreeSpace(1);
				if (hddSelectDialog != null) {
					if(val1 == -1) {
						((Button)hddSelectDialog.findViewById(R.id.selectHdd1)).setEnabled(false);
						((Button)hddSelectDialog.findViewById(R.id.unmountHdd1)).setEnabled(false);
					} else {
						((Button)hddSelectDialog.findViewById(R.id.selectHdd1)).setEnabled(true);
						((Button)hddSelectDialog.findViewById(R.id.unmountHdd1)).setEnabled(true);
					}
					if(val2 == -1) {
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
            UpdateHddFreeSpace();
        }
    };

    /**
     * Shows each drive's free space. -1 gives the none text in white, values above 10 are white,
     * and 0 to 10 use a highlight colour on both value and unit. Example: 11 shows white and 10
     * shows highlighted. A RemoteException on drive 0 leaves drive 1's labels unchanged.
     */
    private void UpdateHddFreeSpace() {
        try {
			int val1 = mService.getFreeSpace(0);
			if(val1 == -1) {
				hddFreeText1.setTextColor(Color.WHITE);
				hddFreeText1.setText(R.string.none);
				hddUnitText1.setTextColor(Color.WHITE);
			} else {
				if(val1 > 10) {
					hddFreeText1.setTextColor(Color.WHITE);
					hddUnitText1.setTextColor(Color.WHITE);
				} else {
					hddFreeText1.setTextColor(Color.argb(0xff, 0xf8, 0xe0, 0x0a));
					hddUnitText1.setTextColor(Color.argb(0xff, 0xf8, 0xe0, 0x0a));
				}
				// The number is printed as a plain decimal integer; the unit text itself is never
				// changed here.
				hddFreeText1.setText(String.format("%d", val1));
			}
        	int val2 = mService.getFreeSpace(1);
			if(val2 == -1) {
				hddFreeText2.setTextColor(Color.WHITE);
				hddFreeText2.setText(R.string.none);
				hddUnitText2.setTextColor(Color.WHITE);
			} else {
				if(val2 > 10) {
					hddFreeText2.setTextColor(Color.WHITE);
					hddUnitText2.setTextColor(Color.WHITE);
				} else {
					hddFreeText2.setTextColor(Color.argb(0xff, 0xf8, 0xe0, 0x0a));
					hddUnitText2.setTextColor(Color.argb(0xff, 0xf8, 0xe0, 0x0a));
				}
				hddFreeText2.setText(String.format("%d", val2));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Keys 1 and 2 open the drive dialog and the new-reservation dialog and consume the event.
	 * Keys 3 and 4 start the EPG viewer and recorder activities, and F10 returns to live
	 * preview; these three still pass the key to the superclass and return its result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_1) {
			SelectHdd();
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_2) {
			AddReserve();
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_3) {
	        Intent intent = new Intent(this, EpgViewerActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		} else if(keyCode == KeyEvent.KEYCODE_4) {
			Intent intent = new Intent(this, RecorderActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
		} else if(keyCode == KeyEvent.KEYCODE_F10) {
			backLivePreview(0);
		}
		return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * Builds a new drive dialog on each call and stores it in hddSelectDialog, so mReceiver can
	 * update its buttons while it is open. Buttons for a drive reporting -1 start disabled.
	 */
	private void SelectHdd() {
		hddSelectDialog = new Dialog(this);
		hddSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		hddSelectDialog.setContentView(R.layout.hdd_select);
		try {
			int hdd = mService.getDefaultHdd();
			int val1 = mService.getFreeSpace(0);
			if(val1 == -1) {
				((Button)hddSelectDialog.findViewById(R.id.selectHdd1)).setEnabled(false);
				((Button)hddSelectDialog.findViewById(R.id.unmountHdd1)).setEnabled(false);
			}
			int val2 = mService.getFreeSpace(1);
			if(val2 == -1) {
				((Button)hddSelectDialog.findViewById(R.id.selectHdd2)).setEnabled(false);
				((Button)hddSelectDialog.findViewById(R.id.unmountHdd2)).setEnabled(false);
			}
			// Focus goes to the default drive unless that drive is absent and the other one is
			// present. Example: default 0, drive 0 at -1 and drive 1 at 5 give hdd = 1, so
			// selectHdd2 gets focus. When both drives are absent, no focus is requested.
			if(hdd == 0 && val1 == -1 && val2 != -1) {
				hdd = 1;
			} else if(hdd == 1 && val2 == -1 && val1 != -1) {
				hdd = 0;
			}
			if(val1 != -1 || val2 != -1) {
				if(hdd == 0)
					hddSelectDialog.findViewById(R.id.selectHdd1).requestFocus();
				else
					hddSelectDialog.findViewById(R.id.selectHdd2).requestFocus();
			}
		} catch (RemoteException e) {
			// If any query fails, the dialog is dropped without being shown.
			e.printStackTrace();
			hddSelectDialog = null;
			return;
		}

		// Choosing a drive makes it the default and warns if it reports -1 at that moment. The
		// dialog closes either way, and the field is cleared so mReceiver stops touching it.
		hddSelectDialog.findViewById(R.id.selectHdd1).setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		try {
					mService.setDefaultHdd(0);
					int val1 = mService.getFreeSpace(0);
					if(val1 == -1) {
						ShowMessage(R.string.not_hdd_message);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				hddSelectDialog.dismiss();
				hddSelectDialog = null;
	    	}
	    });
		// Unmount asks the platform mount service to unmount drive 0's mount point. The dialog
		// stays open, and its button states change when mReceiver gets a media broadcast.
		hddSelectDialog.findViewById(R.id.unmountHdd1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					IMountService mntService = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
					mntService.unmountVolume("/mnt/usbhost0", true, false);
				} catch (RemoteException re) {
					re.printStackTrace();
					Log.d(TAG, "HDD 0 unmount error");
				}
			}
		});
		// Same as the drive-0 handler above, but makes drive 1 the default.
		hddSelectDialog.findViewById(R.id.selectHdd2).setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		try {
					mService.setDefaultHdd(1);
					int val2 = mService.getFreeSpace(1);
					if(val2 == -1) {
						ShowMessage(R.string.not_hdd_message);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				hddSelectDialog.dismiss();
				hddSelectDialog = null;
	    	}
	    });
		// Drive-1 counterpart of the unmount handler above.
		hddSelectDialog.findViewById(R.id.unmountHdd2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					IMountService mntService = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
					mntService.unmountVolume("/mnt/usbhost1", true, false);
				} catch (RemoteException re) {
					re.printStackTrace();
					Log.d(TAG, "HDD 1 unmount error");
				}
			}
		});
		// F10 closes the dialog and jumps to live preview; other keys are left to the dialog's
		// default handling.
		hddSelectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				switch(keyCode) {
				case KeyEvent.KEYCODE_F10:
					hddSelectDialog.dismiss();
					backLivePreview(0);
					ret = true;
					break;
				}
				return ret;
			}
		});
		hddSelectDialog.show();
	}
	
	/**
	 * Opens the new-reservation dialog. Free space and channel lists 6, 7 and 8 are fetched first;
	 * any RemoteException aborts silently, and when all three lists are null only a warning is
	 * shown.
	 */
	private void AddReserve(){
		int val1, val2;
		SaganoChannelInfo[] isdb_t_channels = null;
		SaganoChannelInfo[] bs_channels = null;
		SaganoChannelInfo[] cs_channels = null;
		try {
			val1 = mService.getFreeSpace(0);
			val2 = mService.getFreeSpace(1);
			isdb_t_channels = mService.getChannelList(6);
			bs_channels = mService.getChannelList(7);
			cs_channels = mService.getChannelList(8);
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		
		if(isdb_t_channels == null && bs_channels == null && cs_channels == null) {
			ShowWrnMessage(R.string.not_channel_message);
		} else {
			final Dialog reserve_edit_dialog = new Dialog(this);
			reserve_edit_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			reserve_edit_dialog.setContentView(R.layout.reserve_edit);
			
			// Only kinds that have a channel list get a spinner entry, always in the order isdb_t,
			// bs, cs. The flags recorded here let convertPositionToType undo the gaps.
			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.combo_box_item);
			if(isdb_t_channels != null) {
				typeAdapter.add(getString(R.string.isdb_t));
				isdb_t_flag = true;
			} else {
				isdb_t_flag = false;
			}
			if(bs_channels != null) {
				typeAdapter.add(getString(R.string.bs));
				bs_flag = true;
			} else {
				bs_flag = false;
			}
			select_type = 0;
			if(cs_channels != null) {
				typeAdapter.add(getString(R.string.cs));			/* CS Digital */
			}
			
			Spinner typeSpinner = (Spinner)reserve_edit_dialog.findViewById(R.id.selectType);
			typeSpinner.setAdapter(typeAdapter);
			// The channel spinner is filled only here. Each selection, including the initial one
			// the spinner reports once its adapter is set, loads channel list type + 6. Example:
			// with isdb_t absent and bs present, position 1 maps to type 2 and loads list 8.
			typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						int type = convertPositionToType(position);
						SaganoChannelInfo[] channels = mService.getChannelList(type + 6);
						Spinner channelSpinner = (Spinner)reserve_edit_dialog.findViewById(R.id.reserve_channel_list);
						ChannelInfoAdapter channelAdapter = new ChannelInfoAdapter(
								ReservationActivity.this, R.layout.combo_box_2item, channels);
						channelSpinner.setAdapter(channelAdapter);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}   	
			});
					
		    // Defaults: the start is the current hour and minute, and the end is one hour later
		    // with the same minute, with hour 23 wrapping to 0. Example: 23:40 gives an end of
		    // 00:40, which the save handler moves to the next day.
		    Calendar now_time = Calendar.getInstance();
		    int hour = now_time.get(Calendar.HOUR_OF_DAY);
		    int min = now_time.get(Calendar.MINUTE);
		    
			TimePicker rec_start_time = (TimePicker)reserve_edit_dialog.findViewById(R.id.reserve_starttime);
			rec_start_time.setIs24HourView(true);
			rec_start_time.setCurrentHour(hour);
			rec_start_time.setCurrentMinute(min);
			
			TimePicker rec_end_time = (TimePicker)reserve_edit_dialog.findViewById(R.id.reserve_endtime);
			rec_end_time.setIs24HourView(true);
			if( hour == 23 ){
				rec_end_time.setCurrentHour(0);
			}
			else{
				rec_end_time.setCurrentHour(hour+1);
			}
			rec_end_time.setCurrentMinute(min);
			
			// Checking alldays ticks and locks all seven weekday boxes; unchecking clears and
			// unlocks them, so single days can be picked only while alldays is off.
			CheckBox alldays = (CheckBox)reserve_edit_dialog.findViewById(R.id.alldays);
			alldays.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
				    CheckBox checkBox = (CheckBox)v;
				    boolean checked = checkBox.isChecked();
					if(checked) {
						((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setEnabled(false);
					} else {
						((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setEnabled(true);
					}
			   	}
			});
			
			// Each drive's remaining space follows the same -1 / above-10 / highlight rule as
			// UpdateHddFreeSpace, but the number goes through the nokori2 format string.
			if(val1 == -1) {
				TextView text = (TextView)reserve_edit_dialog.findViewById(R.id.hdd_first_nouse);
				text.setTextColor(Color.WHITE);
				text.setText(R.string.none);
			} else {
				TextView text = (TextView)reserve_edit_dialog.findViewById(R.id.hdd_first_nouse);
				if(val1 > 10) {
					text.setTextColor(Color.WHITE);
				} else {
					text.setTextColor(Color.argb(0xff, 0xf8, 0xe0, 0x0a));
				}
				text.setText(String.format(getString(R.string.nokori2), val1));
			}
			if(val2 == -1) {
				TextView text = (TextView)reserve_edit_dialog.findViewById(R.id.hdd_second_nouse);
				text.setTextColor(Color.WHITE);
				text.setText(R.string.none);
			} else {
				TextView text = (TextView)reserve_edit_dialog.findViewById(R.id.hdd_second_nouse);
				if(val2 > 10) {
					text.setTextColor(Color.WHITE);
				} else {
					text.setTextColor(Color.argb(0xff, 0xf8, 0xe0, 0x0a));
				}
				text.setText(String.format(getString(R.string.nokori2), val2));
			}
	        // The drive radio starts on the service's default drive, and any value other than 1 is
	        // shown as drive 0. A failure here returns without showing the dialog.
	        try {
	        	RadioGroup group = (RadioGroup)reserve_edit_dialog.findViewById(R.id.select_hdd);
				int hdd = mService.getDefaultHdd();
				if(hdd == 1) {
			    	group.check(R.id.radioHdd1);
				} else {
					group.check(R.id.radioHdd0);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			}
			reserve_edit_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					switch(keyCode) {
					case KeyEvent.KEYCODE_F10:
						reserve_edit_dialog.dismiss();
						backLivePreview(0);
						ret = true;
						break;
					}
					return ret;
				}
			});
			// Save builds a new reservation from the dialog. All values are read before
			// validation, so a rejected start time leaves the dialog open with the user's input.
			reserve_edit_dialog.findViewById(R.id.buttonEditSave).setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		SaganoReserveInfo info = new SaganoReserveInfo();
		    		int position = ((Spinner)reserve_edit_dialog.findViewById(R.id.selectType)).getSelectedItemPosition();
					int type = convertPositionToType(position);
		    		SaganoChannelInfo channel = (SaganoChannelInfo) ((Spinner)reserve_edit_dialog.findViewById(R.id.reserve_channel_list)).getSelectedItem();
		    		
					DatePicker rec_date = (DatePicker)reserve_edit_dialog.findViewById(R.id.reserve_date);
					int start_year = rec_date.getYear();
					int start_month = rec_date.getMonth();
					int start_day = rec_date.getDayOfMonth();
					
					TimePicker rec_start_time = (TimePicker)reserve_edit_dialog.findViewById(R.id.reserve_starttime);
					int start_hour = rec_start_time.getCurrentHour().intValue();
					int start_minute = rec_start_time.getCurrentMinute().intValue();
			    	
					TimePicker rec_end_time = (TimePicker)reserve_edit_dialog.findViewById(R.id.reserve_endtime);
					int end_hour = rec_end_time.getCurrentHour().intValue();
					int end_minute = rec_end_time.getCurrentMinute().intValue();
			    	
					// Weekday mask: bit 0x01 is Sunday through 0x40 Saturday, 0x7f is every day,
					// and 0 is a one-off recording. Example: Monday and Friday give 0x02 | 0x20 =
					// 0x22.
					int week = 0;
					CheckBox alldays = (CheckBox)reserve_edit_dialog.findViewById(R.id.alldays);
					if(alldays.isChecked()) {
						week = 0x7f;
					} else {
						CheckBox sunday = (CheckBox)reserve_edit_dialog.findViewById(R.id.sunday);
						if(sunday.isChecked()) {
							week = 0x01;
						}
						CheckBox monday = (CheckBox)reserve_edit_dialog.findViewById(R.id.monday);
						if(monday.isChecked()) {
							week |= 0x02;
						}
						CheckBox tuesday = (CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday);
						if(tuesday.isChecked()) {
							week |= 0x04;
						}
						CheckBox wednesday = (CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday);
						if(wednesday.isChecked()) {
							week |= 0x08;
						}
						CheckBox thursday = (CheckBox)reserve_edit_dialog.findViewById(R.id.thursday);
						if(thursday.isChecked()) {
							week |= 0x10;
						}
						CheckBox friday = (CheckBox)reserve_edit_dialog.findViewById(R.id.friday);
						if(friday.isChecked()) {
							week |= 0x20;
						}
						CheckBox saturday = (CheckBox)reserve_edit_dialog.findViewById(R.id.saturday);
						if(saturday.isChecked()) {
							week |= 0x40;
						}
					}
		    		// Drive 1 is recorded only when its radio button is checked; any other state
		    		// records drive 0.
		    		int select_hdd = 0;
		    		RadioGroup group = (RadioGroup)reserve_edit_dialog.findViewById(R.id.select_hdd);
		    		if(group.getCheckedRadioButtonId() == R.id.radioHdd1)
		    			select_hdd = 1;
		    		else
		    			select_hdd = 0;
		    		info.setType(type);
		    		info.setChannelNo(channel.getChannelNo());
		    		info.setChannelName(channel.getChannelName());
			    	// Calendar.getInstance keeps the current seconds and milliseconds, but the
			    	// integer division to minutes drops them, so time is exactly the picked minute
			    	// since the epoch. Example: 09:15:42 on the chosen day yields the same minute
			    	// as 09:15:00.
			    	Calendar start_time = Calendar.getInstance();
			    	start_time.set(start_year, start_month, start_day, start_hour, start_minute);
			    	int time = (int)(start_time.getTimeInMillis()/60/1000);
			    	int current_time = (int)(System.currentTimeMillis()/60/1000);
			    	// A start that is not later than the current minute is rejected with a
			    	// message, and the dialog stays open.
			    	if( time <= current_time ){
			    		ShowMessage( R.string.reserve_start_time );
			    	}
			    	else{
				    	Calendar end_time = Calendar.getInstance();
				    	end_time.set(start_year, start_month, start_day, end_hour, end_minute);
				    	int end_time_val = (int)(end_time.getTimeInMillis()/60/1000);
				    	// The end is built on the start's date; if it is not after the start, it
				    	// is taken as the next day. Example: 23:30 to 00:30 first gives an end
				    	// 1380 minutes before the start, and adding 1440 puts it 60 minutes after.
				    	// Equal times give a 24-hour recording.
				    	if( time >= end_time_val ){
				    		end_time_val += 24*60;
				    	}
			    		info.setWeek(week);
			    		// Repeating reservations move to the first selected weekday on or after
			    		// the picked date; one-off reservations keep the picked times.
			    		if(week != 0) {
			    			UpdateStartTime(info, time,end_time_val,week);
			    		} else {
				    		info.setStartTime(time);
				    		info.setEndTime(end_time_val);
			    		}
			    		info.setHdd(select_hdd);
	    			    try {
							// A result of 0 means the service refused the reservation, so the
							// duplicate message appears and the dialog stays open. Any other value
							// notifies the recorder service when bound, reloads the list and
							// closes the dialog.
							int ret = mService.insertReserveInfo(info);
							if(ret == 0) {
								ShowMessage(R.string.reserve_duplicate);
							} else {
								if(mRecorderService != null) {
									mRecorderService.update();
								}
								updateReserveList();
								reserve_edit_dialog.dismiss();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
			    	}
		    	}
		    });
			reserve_edit_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					switch(keyCode) {
					case KeyEvent.KEYCODE_F10:
						reserve_edit_dialog.dismiss();
						backLivePreview(0);
						ret = true;
						break;
					}
					return ret;
				}
			});
			reserve_edit_dialog.show();
		}
	}
	
	/**
	 * Opens a dialog for records[position], the list position. Reservations with a nonzero
	 * event id get a read-only details dialog that offers only delete or close. The others get the
	 * full editor, pre-filled from the record, which saves changes back into the same object.
	 */
	private void EditReserve(int position)
	{
		int val1, val2;

		final SaganoReserveInfo record = records[position];
		if(record.getEventId() != 0) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.epg_rec_reserve_del);
			
			TextView channelNoText = (TextView)dialog.findViewById(R.id.reserveChannel);
			TextView channelNameText = (TextView)dialog.findViewById(R.id.reserveChannelName);
			TextView dateText = (TextView)dialog.findViewById(R.id.reserveDate);
			TextView startText = (TextView)dialog.findViewById(R.id.reserveStart);
			TextView endText = (TextView)dialog.findViewById(R.id.reserveEnd);
			TextView titleText = (TextView)dialog.findViewById(R.id.reserveName);
			TextView detailText = (TextView)dialog.findViewById(R.id.reserveDetail);
			
			// DateFormatUtil formats the channel number from both the type and the number.
			channelNoText.setText(DateFormatUtil.formatChannelNo(record.getType(), record.getChannelNo()));
			channelNameText.setText(record.getChannelName());
			dateText.setText(DateFormatUtil.formatDate(record.getStartTime()));
			startText.setText(DateFormatUtil.formatTime(record.getStartTime()));
			endText.setText(DateFormatUtil.formatTime(record.getEndTime()));
			titleText.setText(record.getTitle());
			// The extended text is appended after a blank line only when it is non-empty.
			String str1;
			str1 = record.getDescription();
			String str2 = record.getExtended();
			if(!str2.isEmpty()) {
				str1 += "\n\n";
				str1 += str2;
			}
			detailText.setText(str1);
			
			// Here the weekday boxes only display the mask: all of them are disabled, and 0x7f
			// ticks alldays as well as each day.
			int week = record.getWeek();
			((CheckBox)dialog.findViewById(R.id.alldays)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.sunday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.monday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.tuesday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.wednesday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.thursday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.friday)).setEnabled(false);
			((CheckBox)dialog.findViewById(R.id.saturday)).setEnabled(false);

			if(week == 0x7f) {
				((CheckBox)dialog.findViewById(R.id.alldays)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.sunday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.monday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.tuesday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.wednesday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.thursday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.friday)).setChecked(true);
				((CheckBox)dialog.findViewById(R.id.saturday)).setChecked(true);
			} else {
				if((week & 0x01) != 0)
					((CheckBox)dialog.findViewById(R.id.sunday)).setChecked(true);
				if((week & 0x02) != 0)
					((CheckBox)dialog.findViewById(R.id.monday)).setChecked(true);
				if((week & 0x04) != 0)
					((CheckBox)dialog.findViewById(R.id.tuesday)).setChecked(true);
				if((week & 0x08) != 0)
					((CheckBox)dialog.findViewById(R.id.wednesday)).setChecked(true);
				if((week & 0x10) != 0)
					((CheckBox)dialog.findViewById(R.id.thursday)).setChecked(true);
				if((week & 0x20) != 0)
					((CheckBox)dialog.findViewById(R.id.friday)).setChecked(true);
				if((week & 0x40) != 0)
					((CheckBox)dialog.findViewById(R.id.saturday)).setChecked(true);
			}
			// buttonRecOn deletes this reservation through the service and notifies the recorder
			// service when bound. It reloads the list even if the delete call failed.
			dialog.findViewById(R.id.buttonRecOn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						mService.deleteReserveInfo(record);
						if(mRecorderService != null) {
							mRecorderService.update();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					updateReserveList();
					dialog.dismiss();
				}
			});
			
			// buttonRecOff only closes the dialog.
			dialog.findViewById(R.id.buttonRecOff).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// F10 closes the dialog and returns to live preview.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					switch(keyCode) {
					case KeyEvent.KEYCODE_F10:
						dialog.dismiss();
						backLivePreview(0);
						ret = true;
						break;
					}
					return ret;
				}
			});
			dialog.show();
		} else {
			// The editor path makes the same fetches as AddReserve, but it also sets cs_flag,
			// because convertTypeToPosition needs all three flags to place the record's type.
			SaganoChannelInfo[] isdb_t_channels;
			SaganoChannelInfo[] bs_channels;
			SaganoChannelInfo[] cs_channels;
			try {
				val1 = mService.getFreeSpace(0);
				val2 = mService.getFreeSpace(1);
				isdb_t_channels = mService.getChannelList(6);
				bs_channels = mService.getChannelList(7);
				cs_channels = mService.getChannelList(8);
				if(isdb_t_channels == null && bs_channels == null && cs_channels == null) {
					ShowWrnMessage(R.string.not_channel_message);
					return;
				}
		    } catch (RemoteException e) {
		    	e.printStackTrace();
		    	return;
		    }
			final Dialog reserve_edit_dialog = new Dialog(this);
			reserve_edit_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			reserve_edit_dialog.setContentView(R.layout.reserve_del);
			
			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.combo_box_item);
			if(isdb_t_channels != null) {
				typeAdapter.add(getString(R.string.isdb_t));
				isdb_t_flag = true;
			} else {
				isdb_t_flag = false;
			}
			if(bs_channels != null) {
				typeAdapter.add(getString(R.string.bs));
				bs_flag = true;
			} else {
				bs_flag = false;
			}
			if(cs_channels != null) {
				typeAdapter.add(getString(R.string.cs));			/* CS Digital */
				cs_flag = true;
			} else {
				cs_flag = false;
			}
			Spinner typeSpinner = (Spinner)reserve_edit_dialog.findViewById(R.id.selectType);
			typeSpinner.setAdapter(typeAdapter);
			int type = record.getType();
			// Seeding select_type with the record's type makes the listener ignore the initial
			// selection report for that same type. The channel list and selection filled further
			// down are therefore not replaced by a new adapter.
			select_type = type;
			// Example: record type 1 with all three kinds present gives position 1; with isdb_t
			// absent and bs present it gives 0.
			int typePos = convertTypeToPosition(type);
			typeSpinner.setSelection(typePos);					/* Channel Type */
			typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						int type = convertPositionToType(position);
						// Choosing a different type loads list type + 6 with no channel
						// preselected.
						if(select_type != type) {
							select_type = type;
								SaganoChannelInfo[] channels = mService.getChannelList(type + 6);
								Spinner channelSpinner = (Spinner)reserve_edit_dialog.findViewById(R.id.reserve_channel_list);
								ChannelInfoAdapter channelAdapter = new ChannelInfoAdapter(
										ReservationActivity.this, R.layout.combo_box_2item, channels);
								channelSpinner.setAdapter(channelAdapter);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}   	
			});

			if(val1 == -1) {
				TextView text = (TextView)reserve_edit_dialog.findViewById(R.id.hdd_first_nouse);
				text.setTextColor(Color.WHITE);
				text.setText(R.string.none);
			} else {
				TextView text = (TextView)reserve_edit_dialog.findViewById(R.id.hdd_first_nouse);
				if(val1 > 10) {
					text.setTextColor(Color.WHITE);
				} else {
					text.setTextColor(Color.argb(0xff, 0xf8, 0xe0, 0x0a));
				}
				text.setText(String.format(getString(R.string.nokori2), val1));
			}
			if(val2 == -1) {
				TextView text = (TextView)reserve_edit_dialog.findViewById(R.id.hdd_second_nouse);
				text.setTextColor(Color.WHITE);
				text.setText(R.string.none);
			} else {
				TextView text = (TextView)reserve_edit_dialog.findViewById(R.id.hdd_second_nouse);
				if(val2 > 10) {
					text.setTextColor(Color.WHITE);
				} else {
					text.setTextColor(Color.argb(0xff, 0xf8, 0xe0, 0x0a));
				}
				text.setText(String.format(getString(R.string.nokori2), val2));
			}
	        try {
	        	// Round-trips the position back to a type so the loaded list matches the spinner
	        	// entry. The record's channel is then selected by channel number; if none matches,
	        	// the first channel stays selected.
	        	type = convertPositionToType(typePos);
				SaganoChannelInfo[] channels = mService.getChannelList(type + 6);
				ChannelInfoAdapter channelAdapter = new ChannelInfoAdapter(
						this, R.layout.combo_box_2item, channels);
				Spinner channelSpinner = (Spinner)reserve_edit_dialog.findViewById(R.id.reserve_channel_list);
				channelSpinner.setAdapter(channelAdapter);
				for(int idx = 0; idx < channels.length; idx++) {
					if(channels[idx].getChannelNo() == record.getChannelNo()) {
						channelSpinner.setSelection(idx);
						break;
					}
				}
		    } catch (RemoteException e) {
		    	e.printStackTrace();
		    }
			
			DatePicker rec_date = (DatePicker)reserve_edit_dialog.findViewById(R.id.reserve_date);
			Calendar rec_calendar = Calendar.getInstance();
			// Stored times are minutes since the epoch, and the long cast keeps minutes × 60000
			// from overflowing int. The date picker shows only the start date, so the save handler
			// rebuilds the end from that date.
			rec_calendar.setTimeInMillis((long)record.getStartTime() * 60 * 1000);
			rec_date.updateDate(rec_calendar.get(Calendar.YEAR), rec_calendar.get(Calendar.MONTH), rec_calendar.get(Calendar.DAY_OF_MONTH));
			TimePicker rec_start_time = (TimePicker)reserve_edit_dialog.findViewById(R.id.reserve_starttime);
			rec_start_time.setIs24HourView(true);
			rec_start_time.setCurrentHour(rec_calendar.get(Calendar.HOUR_OF_DAY));
			rec_start_time.setCurrentMinute(rec_calendar.get(Calendar.MINUTE));
			
			TimePicker rec_end_time = (TimePicker)reserve_edit_dialog.findViewById(R.id.reserve_endtime);
			rec_end_time.setIs24HourView(true);
			Calendar rec_end_calendar = Calendar.getInstance();
			rec_end_calendar.setTimeInMillis((long)record.getEndTime() * 60 * 1000);
			rec_end_time.setCurrentHour(rec_end_calendar.get(Calendar.HOUR_OF_DAY));
			rec_end_time.setCurrentMinute(rec_end_calendar.get(Calendar.MINUTE));
			
			// Same alldays behaviour as in AddReserve.
			CheckBox alldays = (CheckBox)reserve_edit_dialog.findViewById(R.id.alldays);
			alldays.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
				    CheckBox checkBox = (CheckBox)v;
				    boolean checked = checkBox.isChecked();
					if(checked) {
						((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setChecked(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setEnabled(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setEnabled(false);
					} else {
						((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setChecked(false);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setEnabled(true);
						((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setEnabled(true);
					}
			   	}
			});
			// setChecked does not fire the click listener above, so for a 0x7f mask the seven days
			// are ticked and locked here directly; otherwise each set bit ticks its own day.
			int now_week = record.getWeek();
			if(now_week == 0x7f) {
				alldays.setChecked(true);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setChecked(true);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setChecked(true);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setChecked(true);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setChecked(true);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setChecked(true);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setChecked(true);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setChecked(true);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setEnabled(false);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setEnabled(false);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setEnabled(false);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setEnabled(false);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setEnabled(false);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setEnabled(false);
				((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setEnabled(false);
			} else {
				if((now_week & 0x01) != 0)
					((CheckBox)reserve_edit_dialog.findViewById(R.id.sunday)).setChecked(true);
				if((now_week & 0x02) != 0)
					((CheckBox)reserve_edit_dialog.findViewById(R.id.monday)).setChecked(true);
				if((now_week & 0x04) != 0)
					((CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday)).setChecked(true);
				if((now_week & 0x08) != 0)
					((CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday)).setChecked(true);
				if((now_week & 0x10) != 0)
					((CheckBox)reserve_edit_dialog.findViewById(R.id.thursday)).setChecked(true);
				if((now_week & 0x20) != 0)
					((CheckBox)reserve_edit_dialog.findViewById(R.id.friday)).setChecked(true);
				if((now_week & 0x40) != 0)
					((CheckBox)reserve_edit_dialog.findViewById(R.id.saturday)).setChecked(true);
			}
			
			// The drive radio reflects the record's drive; any value other than 1 shows drive 0.
			RadioGroup group = (RadioGroup)reserve_edit_dialog.findViewById(R.id.select_hdd);
			if(record.getHdd() == 1)
		    	group.check(R.id.radioHdd1);
			else
				group.check(R.id.radioHdd0);

			// Save edits the record object in place, which is the same object held in records,
			// after copying its old fields so that a rejection can put them back.
			reserve_edit_dialog.findViewById(R.id.buttonEditSave).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int position = ((Spinner)reserve_edit_dialog.findViewById(R.id.selectType)).getSelectedItemPosition();
					int type = convertPositionToType(position);
					
					SaganoChannelInfo channel = (SaganoChannelInfo) ((Spinner)reserve_edit_dialog.findViewById(R.id.reserve_channel_list)).getSelectedItem();
					
					DatePicker rec_date = (DatePicker)reserve_edit_dialog.findViewById(R.id.reserve_date);
					int start_year = rec_date.getYear();
					int start_month = rec_date.getMonth();
					int start_day = rec_date.getDayOfMonth();
					
					TimePicker rec_start_time = (TimePicker)reserve_edit_dialog.findViewById(R.id.reserve_starttime);
					int start_hour = rec_start_time.getCurrentHour().intValue();
					int start_minute = rec_start_time.getCurrentMinute().intValue();
					
					TimePicker rec_end_time = (TimePicker)reserve_edit_dialog.findViewById(R.id.reserve_endtime);
					int end_hour = rec_end_time.getCurrentHour().intValue();
					int end_minute = rec_end_time.getCurrentMinute().intValue();
					
					// The mask is built from the seven day boxes only; with alldays on they are
					// all ticked, which gives 0x7f.
					int week = 0;
					CheckBox sunday = (CheckBox)reserve_edit_dialog.findViewById(R.id.sunday);
					if(sunday.isChecked()) {
						week = 0x01;
					}
					CheckBox monday = (CheckBox)reserve_edit_dialog.findViewById(R.id.monday);
					if(monday.isChecked()) {
						week |= 0x02;
					}
					CheckBox tuesday = (CheckBox)reserve_edit_dialog.findViewById(R.id.tuesday);
					if(tuesday.isChecked()) {
						week |= 0x04;
					}
					CheckBox wednesday = (CheckBox)reserve_edit_dialog.findViewById(R.id.wednesday);
					if(wednesday.isChecked()) {
						week |= 0x08;
					}
					CheckBox thursday = (CheckBox)reserve_edit_dialog.findViewById(R.id.thursday);
					if(thursday.isChecked()) {
						week |= 0x10;
					}
					CheckBox friday = (CheckBox)reserve_edit_dialog.findViewById(R.id.friday);
					if(friday.isChecked()) {
						week |= 0x20;
					}
					CheckBox saturday = (CheckBox)reserve_edit_dialog.findViewById(R.id.saturday);
					if(saturday.isChecked()) {
						week |= 0x40;
					}
					
					int select_hdd = 0;
					RadioGroup group = (RadioGroup)reserve_edit_dialog.findViewById(R.id.select_hdd);
					if(group.getCheckedRadioButtonId() == R.id.radioHdd1)
						select_hdd = 1;
					else
						select_hdd = 0;
					
					// Backup of every field this handler can change.
					int tempType = record.getType();
					int tempChannelNo = record.getChannelNo();
					String tempChannelName = record.getChannelName();
					int tempStartTime = record.getStartTime();
					int tempEndTime = record.getEndTime();
					int tempWeek = record.getWeek();
					int tempHdd = record.getHdd();
					record.setType(type);
					record.setChannelNo(channel.getChannelNo());
					record.setChannelName(channel.getChannelName());
					Calendar start_time = Calendar.getInstance();
			    	start_time.set(start_year, start_month, start_day, start_hour, start_minute);
					int time = (int)(start_time.getTimeInMillis()/60/1000);
			    	int current_time = (int)(System.currentTimeMillis()/60/1000);
			    	// Only type and channel have changed at this point, so only those three fields
			    	// are restored before the message.
			    	if( time <= current_time ){
			    		ShowMessage( R.string.reserve_start_time );
						record.setType(tempType);
						record.setChannelNo(tempChannelNo);
						record.setChannelName(tempChannelName);
			    	}
			    	else{
				    	Calendar end_time = Calendar.getInstance();
				    	end_time.set(start_year, start_month, start_day, end_hour, end_minute);
				    	int end_time_val = (int)(end_time.getTimeInMillis()/60/1000);
				    	// Same next-day rule as in AddReserve: an end that is not after the start
				    	// gains 1440 minutes.
				    	if( time >= end_time_val ){
				    		end_time_val += 24*60;
				    	}
						record.setWeek(week);
						if(week != 0) {
							UpdateStartTime(record, time,end_time_val,week);
						} else {
				    		record.setStartTime(time);
				    		record.setEndTime(end_time_val);
						}
						record.setHdd(select_hdd);
						try {
							// false means the service rejected the update, so all saved fields are
							// restored and the dialog stays open. On success the recorder service
							// is notified when bound, and the list is reloaded from the service.
							boolean ret = mService.updateReserveInfo(record);
							if(!ret) {
								ShowMessage(R.string.reserve_duplicate);
								record.setType(tempType);
								record.setChannelNo(tempChannelNo);
								record.setChannelName(tempChannelName);
								record.setStartTime(tempStartTime);
								record.setEndTime(tempEndTime);
								record.setWeek(tempWeek);
								record.setHdd(tempHdd);
							} else {
								if(mRecorderService != null) {
									mRecorderService.update();
								}
								updateReserveList();
								reserve_edit_dialog.dismiss();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
			    	}
				}
			});
			
			// Cancel closes without saving; the record object is untouched, because edits are
			// applied only on save.
			reserve_edit_dialog.findViewById(R.id.buttonEditCancel).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					reserve_edit_dialog.dismiss();
				}
			});
			
			// Delete removes the record through the service, then reloads the list and closes the
			// dialog whether or not the remote call failed.
			reserve_edit_dialog.findViewById(R.id.buttonEditDel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						mService.deleteReserveInfo(record);
						if(mRecorderService != null) {
							mRecorderService.update();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					updateReserveList();
					reserve_edit_dialog.dismiss();
				}
			});
			
			reserve_edit_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					switch(keyCode) {
					case KeyEvent.KEYCODE_F10:
						reserve_edit_dialog.dismiss();
						backLivePreview(0);
						ret = true;
						break;
					}
					return ret;
				}
			});
			reserve_edit_dialog.show();
		}
	}
	
	/**
	 * Moves a repeating reservation forward to the first day, starting from start_time's weekday,
	 * whose bit is set in week. The end moves by the same number of days, so the duration is kept.
	 * Both times are minutes since the epoch and are written back into record.
	 */
	private void UpdateStartTime(SaganoReserveInfo record, int start_time,int end_time,int week) {
		Log.d(TAG, "--- UpdateStartTime ---");
		Calendar time_calendar = Calendar.getInstance();
		time_calendar.setTimeInMillis((long)start_time * 60 *1000);
		Calendar end_time_calendar = Calendar.getInstance();
		end_time_calendar.setTimeInMillis((long)end_time * 60 *1000);
		// Converts Calendar's day of week into the mask bit the dialogs use: Sunday 0x01 up to
		// Saturday 0x40.
		int current_week = time_calendar.get(Calendar.DAY_OF_WEEK);
		int check_bit=0;
		int day=0;
		if( current_week == Calendar.SUNDAY ){
			check_bit = 0x1;
		}
		else if( current_week == Calendar.MONDAY ){
			check_bit = 0x2;
		}
		else if( current_week == Calendar.TUESDAY ){
			check_bit = 0x4;
		}
		else if( current_week == Calendar.WEDNESDAY ){
			check_bit = 0x8;
		}
		else if( current_week == Calendar.THURSDAY ){
			check_bit = 0x10;
		}
		else if( current_week == Calendar.FRIDAY ){
			check_bit = 0x20;
		}
		else if( current_week == Calendar.SATURDAY ){
			check_bit = 0x40;
		}
		Log.d(TAG, "week      = " + week);
		Log.d(TAG, "check_bit = " + check_bit);
		// Count the days until the first selected weekday
		for( day = 0; day < 7; day++ ){
			// Each step tests one weekday, then moves the bit to the next day, wrapping Saturday
			// 0x40 back to Sunday 0x01. Example: a Wednesday start (0x08) with week 0x21 fails on
			// day 0 (0x08) and day 1 (0x10) and matches on day 2 (0x20), so the reservation moves
			// to Friday. Callers pass only nonzero masks within 0x7f, so a match always comes
			// before day reaches 7.
			int result = week & check_bit;
			Log.d(TAG, "result = " + result);
			if( result != 0 ){
				Log.d(TAG, "find!! : " + day);
				break;
			}
			check_bit = check_bit << 1;
			if( check_bit > 0x40 ){
				check_bit = 0x01;
			}
			Log.d(TAG, "next : check_bit = " + check_bit);
		}
		Log.d(TAG, "day = " + day);
		if( day > 0 ){
			// Calendar.add carries across month and year ends; day 0 means the picked date already
			// matches, so nothing moves.
			time_calendar.add(Calendar.DAY_OF_MONTH,day);
    		end_time_calendar.add(Calendar.DAY_OF_MONTH,day);
		}
		record.setStartTime((int)(time_calendar.getTimeInMillis()/60/1000));
		record.setEndTime((int)(end_time_calendar.getTimeInMillis()/60/1000));
	}

	/**
	 * Reloads the reservations from the service and rebuilds the adapter so list positions match
	 * the new records array. A null list removes the adapter and clears the detail panel. On a
	 * RemoteException both the array and the list stay as they were.
	 */
	private void updateReserveList() {
		try {
			records = mService.getReserveList();
			if (records != null) {
				ReserveInfoAdapter adapter = new ReserveInfoAdapter(
						this, R.layout.record_list_item, records);
				recordList.setAdapter(adapter);
			} else {
				recordList.setAdapter(null);
				((TextView)findViewById(R.id.date_output)).setText("");
				((TextView)findViewById(R.id.starttime_output)).setText("");
				((TextView)findViewById(R.id.time_output)).setText("");
				((TextView)findViewById(R.id.endtime_output)).setText("");
				((TextView)findViewById(R.id.title_output)).setText("");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the live preview activity of another package by explicit class name and passes
	 * message as the CURRENT_MESSAGE extra: 0 from the key handlers, 1 from the tune-error
	 * handler.
	 */
	private void backLivePreview(int message) {
		Intent i = new Intent();
		i.setClassName("jp.ixneno.livepreview", "jp.ixneno.livepreview.LivePreviewActivity");
		i.setAction(Intent.ACTION_VIEW);
		i.putExtra("CURRENT_MESSAGE", message);
		startActivity(i);
	}
	
    /**
     * Shows a modal message with the warning title. The OK listener does nothing extra, because
     * AlertDialog buttons dismiss the dialog themselves.
     */
    private void ShowMessage(int id) {
	    new AlertDialog.Builder(this)
	    .setTitle(getString(R.string.warning_title))
	    .setMessage(getString(id))
	    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
	}
    
	/**
	 * Same dialog as ShowMessage; it is used for the no-channel warning.
	 */
	private void ShowWrnMessage(int id) {
	    new AlertDialog.Builder(this)
	    .setTitle(getString(R.string.warning_title))
	    .setMessage(getString(id))
	    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
	}
    
    /**
     * Carries a tuning callback's values from the binder thread to onTuneResultHandler; only
     * error_code and param_value are filled, in onTuneError.
     */
    private class TuneResultParam
    {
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
	 * Created on the main thread, so messages posted from IxnenoCallback are handled there and may
	 * touch the UI and start activities.
	 */
	final Handler onTuneResultHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	Log.d(TAG, "Enter onTuneResultHandler - handleMessage what = " + msg.what);
        	switch(msg.what){
        	case 2:
        		TuneResultParam param = (TuneResultParam)msg.obj;

        		Log.d(TAG, "param = " + param.error_code);
        		// For error code 4, live preview opens with message 1 only when the service
        		// reports recording on both 0 and 1; other codes are only logged.
        		if(param.error_code == 4){
        			try {
	        			if( mService.isRecording(0) && mService.isRecording(1)){
	    	                Log.d(TAG, "2 Channel Recording Start");
	    	                backLivePreview(1);
	        			}
	        		} catch (RemoteException e) {
	        			e.printStackTrace();
	        		}
        		}
        		break;
        	}
        	Log.d(TAG, "Exit onTuneResultHandler - handleMessage what = " + msg.what);
        }
    };
    
    /**
     * Tuning events from the service arrive here on a binder thread, not the main thread. Only
     * onTuneError forwards anything, by posting a TuneResultParam to onTuneResultHandler as
     * message 2; the other callbacks just log.
     */
    class IxnenoCallback extends ISaganoManagerCallback.Stub {

		public void onTuneRestart() {
			Log.d(TAG, "onTuneResult");
		}

		public void onTuneError(int error_code, int param_value) {
			Log.d(TAG, "onTuneMessage");
			TuneResultParam param = new TuneResultParam();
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
     * One instance is registered in onResume and the same instance is unregistered in onPause, so
     * the service can match the two calls.
     */
    private IxnenoCallback cb = new IxnenoCallback();
}
