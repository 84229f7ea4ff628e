/*
 * What the recordings browser does, each run from the activity with the sample data, then the rules
 * it rests on: sort codes, folder names, the drive fallback.
 */
package jp.ixneno.media;

import android.app.Dialog;
import android.app.SaganoRecordInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RecorderActivityTest extends BoxCase {

	/**
	 * The activity reads HDD, FOLDER and SORTTYPE from this file on opening and writes SORTTYPE
	 * back at pause.
	 */
	private static SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("recorder_record_info", Context.MODE_PRIVATE);
	}

	private static void save(int hdd, String folder, int sortType) {
		saved().edit().putInt("HDD", hdd).putString("FOLDER", folder).putInt("SORTTYPE", sortType).commit();
	}

	private static ListView list(RecorderActivity recorder) {
		return (ListView) recorder.findViewById(R.id.record_listview);
	}

	/** The listed records' files, in the order shown. */
	private static List<String> files(RecorderActivity recorder) {
		List<String> files = new ArrayList<String>();
		ListAdapter adapter = list(recorder).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			files.add(((SaganoRecordInfo) adapter.getItem(i)).getFilename());
		}
		return files;
	}

	private static List<String> files(SaganoRecordInfo[] records) {
		List<String> files = new ArrayList<String>();
		for (int i = 0; records != null && i < records.length; i++) {
			files.add(records[i].getFilename());
		}
		return files;
	}

	private static void clickRecord(RecorderActivity recorder, int position) {
		ListView list = list(recorder);
		// Passes the child view at the position, so only rows already laid out can be clicked.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private static void clickItem(Dialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.folder_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Clicks every row whose item equals the name, not just the first match.
			if (list.getItemAtPosition(i).equals(name)) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		idle();
	}

	private static void enter(Dialog dialog, String name) {
		((TextView) dialog.findViewById(R.id.folder_name_edit)).setText(name);
		click(dialog, R.id.resultOk);
	}

	@Test
	public void opensTheSavedDriveFolderAndSortAndShowsTheSelection() {
		// Code 1 is time descending, so the ドラマ folder lists its later record first.
		save(0, "ドラマ", 1);
		RecorderActivity recorder = open(RecorderActivity.class);
		assertEquals("ドラマ", text(recorder, R.id.folder_name));
		assertEquals(Arrays.asList("rec0005.ts", "rec0004.ts"), files(recorder));
		TextView row = (TextView) list(recorder).getChildAt(0).findViewById(R.id.rec_time);
		// The row joins start and end with ～; this record runs from base - 2880 to base - 2830.
		assertEquals(DateFormatUtil.formatTime(base - 2880) + " ～ " + DateFormatUtil.formatTime(base - 2830), row.getText().toString());
		assertEquals(DateFormatUtil.formatDate(base - 2880), text(recorder, R.id.date_output));
		assertEquals("みなとテレビ\n\n連続ドラマ\n\n第5話。\n\n", text(recorder, R.id.title_output));
		assertEquals("850", text(recorder, R.id.hdd1_free));
		assertEquals("8", text(recorder, R.id.hdd2_free));
		assertEquals(string(R.string.recorder_detail1), text(recorder, R.id.remoteCommand1));

		// ドライブが無ければエラーと空の一覧
		box.manager.removeDrive(0);
		box.manager.removeDrive(1);
		recorder = open(RecorderActivity.class);
		assertEquals(string(R.string.not_hdd_message_for_play), message());
		assertNull(list(recorder).getAdapter());
		assertEquals("", text(recorder, R.id.remoteCommand1));
	}

	@Test
	public void sortKeyOrdersTheListAndTheOrderIsSavedAtPause() {
		ActivityController<RecorderActivity> controller = controller(RecorderActivity.class);
		RecorderActivity recorder = controller.get();
		// With nothing saved the list opens on drive 0's default folder in code 0, time ascending.
		assertEquals(Arrays.asList("rec0001.ts", "rec0002.ts", "rec0003.ts"), files(recorder));
		key(recorder, KeyEvent.KEYCODE_2);
		Dialog sort = dialog();
		assertEquals(R.id.rec_time, ((RadioGroup) sort.findViewById(R.id.sort_status)).getCheckedRadioButtonId());
		((RadioGroup) sort.findViewById(R.id.sort_status)).check(R.id.rec_title);
		((RadioGroup) sort.findViewById(R.id.sort_type)).check(R.id.sort_decrement);
		click(sort, R.id.resultOk);
		// 朝のニュース, 午後の映画, アニメ劇場 (タイトルの降順)
		assertEquals(Arrays.asList("rec0001.ts", "rec0003.ts", "rec0002.ts"), files(recorder));

		controller.pause();
		// Title is field 1 and descending is direction 1, so the saved code is 1 * 2 + 1 = 3.
		assertEquals(3, saved().getInt("SORTTYPE", -1));
		assertEquals(Arrays.asList("rec0001.ts", "rec0003.ts", "rec0002.ts"), files(open(RecorderActivity.class)));

		// 選んだドライブが無ければ並び替えない
		box.manager.removeDrive(0);
		recorder = open(RecorderActivity.class);
		box.manager.removeDrive(1);
		key(recorder, KeyEvent.KEYCODE_2);
		assertEquals(string(R.string.not_hdd_message_for_play), message());
	}

	@Test
	public void sortCodesPairEachFieldWithItsDirection() {
		// Opens on drive 1's default folder, so every code is checked against that folder's
		// records.
		box.manager.setFreeSpace(1, 100);
		save(1, "", 0);
		RecorderActivity recorder = open(RecorderActivity.class);
		int[] fields = { R.id.rec_time, R.id.rec_title, R.id.play_count };
		int[] directions = { R.id.sort_increment, R.id.sort_decrement };
		// Counts down so each code differs from the one before; code 5, for example, picks
		// play_count (5 / 2 = 2) descending (5 % 2 = 1).
		for (int code = 5; code >= 0; code--) {
			key(recorder, KeyEvent.KEYCODE_2);
			Dialog sort = dialog();
			((RadioGroup) sort.findViewById(R.id.sort_status)).check(fields[code / 2]);
			((RadioGroup) sort.findViewById(R.id.sort_type)).check(directions[code % 2]);
			click(sort, R.id.resultOk);
			assertEquals(code, (int) ReflectionHelpers.<Integer>getField(recorder, "selectedSortType"));
			// The shown order must match the manager's own list for the same code.
			assertEquals(files(box.manager.getRecordList(1, "", code)), files(recorder));

			key(recorder, KeyEvent.KEYCODE_2);
			sort = dialog();
			// Reopening the dialog must check the radio buttons for the current code.
			assertEquals(fields[code / 2], ((RadioGroup) sort.findViewById(R.id.sort_status)).getCheckedRadioButtonId());
			assertEquals(directions[code % 2], ((RadioGroup) sort.findViewById(R.id.sort_type)).getCheckedRadioButtonId());
			sort.dismiss();
		}
	}

	@Test
	public void folderMenuDriveDialogChoosesAndUnmountsADrive() throws Exception {
		RecorderActivity recorder = open(RecorderActivity.class);
		key(recorder, KeyEvent.KEYCODE_1);
		Dialog menu = dialog();
		// 既定のフォルダは名前を変えたり消したりできない
		assertEquals("", text(menu, R.id.folder_edit_text));
		assertEquals("", text(menu, R.id.folder_del_text));
		// Menu key 1 opens the drive dialog with the first drive focused.
		menuKey(menu, KeyEvent.KEYCODE_1);
		Dialog drives = dialog();
		assertTrue(drives.findViewById(R.id.selectHdd1).isFocused());
		click(drives, R.id.selectHdd2);
		// Drive 2's default folder holds only rec1001.
		assertEquals(Arrays.asList("rec1001.ts"), files(recorder));

		key(recorder, KeyEvent.KEYCODE_1);
		menuKey(dialog(), KeyEvent.KEYCODE_1);
		drives = dialog();
		// Unmounting the drive shown disables its choice and sends the list back to drive 1's
		// records.
		click(drives, R.id.unmountHdd2);
		assertFalse(drives.findViewById(R.id.selectHdd2).isEnabled());
		assertTrue(drives.findViewById(R.id.selectHdd1).isEnabled());
		assertEquals("なし", text(recorder, R.id.hdd2_free));
		assertEquals(Arrays.asList("rec0001.ts", "rec0002.ts", "rec0003.ts"), files(recorder));
	}

	@Test
	public void folderMenuAddsChoosesRenamesAndDeletesFolders() throws Exception {
		RecorderActivity recorder = open(RecorderActivity.class);
		key(recorder, KeyEvent.KEYCODE_1);
		menuKey(dialog(), KeyEvent.KEYCODE_3);
		// 空の名前では作らない
		enter(dialog(), "");
		// An empty name leaves the three sample folders as they were.
		assertEquals(3, box.manager.getFolderList(0).length);
		key(recorder, KeyEvent.KEYCODE_1);
		menuKey(dialog(), KeyEvent.KEYCODE_3);
		enter(dialog(), "a/b.c");
		// The slash and the dot become underscores and the new folder is appended.
		assertEquals(Arrays.asList("", "ドラマ", "映画", "a_b_c"), Arrays.asList(box.manager.getFolderList(0)));
		// The progress dialog field is cleared once the add completes.
		assertNull(ReflectionHelpers.getField(recorder, "progressDialog"));

		key(recorder, KeyEvent.KEYCODE_1);
		menuKey(dialog(), KeyEvent.KEYCODE_2);
		// Key 2 lists the folders; choosing the new one shows it empty.
		clickItem(dialog(), "a_b_c");
		assertEquals("a_b_c", text(recorder, R.id.folder_name));
		assertEquals(Arrays.asList(), files(recorder));

		key(recorder, KeyEvent.KEYCODE_1);
		menuKey(dialog(), KeyEvent.KEYCODE_4);
		assertEquals("a_b_c", text(dialog(), R.id.folder_name_edit));
		// Renaming cleans the name the same way, and the shown folder follows the new name.
		enter(dialog(), "x:y");
		assertEquals(Arrays.asList("", "ドラマ", "映画", "x_y"), Arrays.asList(box.manager.getFolderList(0)));
		assertEquals("x_y", text(recorder, R.id.folder_name));

		key(recorder, KeyEvent.KEYCODE_1);
		menuKey(dialog(), KeyEvent.KEYCODE_5);
		assertEquals("x_y", text(dialog(), R.id.target_folder));
		// Deleting the shown folder sends the view back to the default folder.
		click(dialog(), R.id.resultOk);
		assertEquals(Arrays.asList("", "ドラマ", "映画"), Arrays.asList(box.manager.getFolderList(0)));
		assertEquals(string(R.string.default_folder_name), text(recorder, R.id.folder_name));
		assertNull(ReflectionHelpers.getField(recorder, "progressDialog"));
	}

	@Test
	public void folderNamesAreCleanedAndLongOrTakenNamesRefused() {
		RecorderActivity recorder = open(RecorderActivity.class);
		ReflectionHelpers.callInstanceMethod(recorder, "showFolderAdd");
		// Backslash, colon, asterisk, question mark, double quote, less-than, greater-than, bar
		// and dot each become an underscore.
		enter(dialog(), "a\\b:c*d?e\"f<g>h|i.j");
		ReflectionHelpers.callInstanceMethod(recorder, "showFolderAdd");
		// A 40-character name is accepted while a 41-character one and an existing name are
		// refused, as the list below shows.
		enter(dialog(), "1234567890123456789012345678901234567890");
		ReflectionHelpers.callInstanceMethod(recorder, "showFolderAdd");
		enter(dialog(), "12345678901234567890123456789012345678901");
		ReflectionHelpers.callInstanceMethod(recorder, "showFolderAdd");
		enter(dialog(), "ドラマ");
		assertEquals(Arrays.asList("", "ドラマ", "映画", "a_b_c_d_e_f_g_h_i_j", "1234567890123456789012345678901234567890"),
				Arrays.asList(box.manager.getFolderList(0)));

		// 既定のフォルダでは名前の変更も削除も開かない
		Dialog last = dialog();
		ReflectionHelpers.callInstanceMethod(recorder, "showFolderEdit");
		ReflectionHelpers.callInstanceMethod(recorder, "showFolderDel");
		// The latest dialog being the same object shows neither call opened a dialog.
		assertTrue(last == dialog());

		// 同じ名前への変更は断る
		ReflectionHelpers.setField(recorder, "selectedFolder", "映画");
		// Setting selectedFolder directly opens the edit dialog for 映画; renaming it to the taken
		// ドラマ leaves position 2 unchanged.
		ReflectionHelpers.callInstanceMethod(recorder, "showFolderEdit");
		enter(dialog(), "ドラマ");
		assertEquals("映画", box.manager.getFolderList(0)[2]);
	}

	@Test
	public void recordDialogPlaysMovesAndDeletesWhenStatusAllows() {
		RecorderActivity recorder = open(RecorderActivity.class);
		// Clicking the first record opens its dialog with channel, end time, title and detail.
		clickRecord(recorder, 0);
		Dialog viewer = dialog();
		assertEquals("011", text(viewer, R.id.reserveChannel));
		assertEquals("ひかりテレビ", text(viewer, R.id.reserveChannelName));
		assertEquals(DateFormatUtil.formatTime(base - 2820), text(viewer, R.id.reserveEnd));
		assertEquals("朝のニュース", text(viewer, R.id.reserveName));
		assertEquals("今日の出来事を伝えます。\n\n天気予報もあります。", text(viewer, R.id.reserveDetail));
		// Play starts the player with the drive, folder, sort code and the record itself as
		// RECORD.
		click(viewer, R.id.buttonPlay);
		Intent play = started(recorder);
		assertEquals("jp.ixneno.player.PlayerActivity", play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("HDD", -1));
		assertEquals("", play.getStringExtra("FOLDER"));
		assertEquals(0, play.getIntExtra("SORTTYPE", -1));
		assertEquals("rec0001.ts", ((SaganoRecordInfo) play.getParcelableExtra("RECORD")).getFilename());

		clickRecord(recorder, 1);
		click(dialog(), R.id.buttonMove);
		ListView folders = (ListView) dialog().findViewById(R.id.folder_list);
		// The move dialog offers two folders, 映画 among them; after the move the record is listed
		// only in the target folder.
		assertEquals(2, folders.getCount());
		clickItem(dialog(), "映画");
		assertEquals(Arrays.asList("rec0002.ts"), files(box.manager.getRecordList(0, "映画", 0)));
		assertEquals(Arrays.asList("rec0001.ts", "rec0003.ts"), files(recorder));
		assertNull(ReflectionHelpers.getField(recorder, "progressDialog"));

		clickRecord(recorder, 0);
		click(dialog(), R.id.buttonDelete);
		assertEquals("朝のニュース", text(dialog(), R.id.target_record));
		click(dialog(), R.id.resultOk);
		// After confirming the delete, only rec0003 remains listed.
		assertEquals(Arrays.asList("rec0003.ts"), files(recorder));

		// 状態が0でない録画は移動も削除もしない
		clickRecord(recorder, 0);
		click(dialog(), R.id.buttonMove);
		assertEquals(string(R.string.not_move_message), message());
		clickRecord(recorder, 0);
		click(dialog(), R.id.buttonDelete);
		assertEquals(string(R.string.not_delete_message), message());
		// Both refusals leave rec0003 in the manager's default folder.
		assertEquals(Arrays.asList("rec0003.ts"), files(box.manager.getRecordList(0, "", 0)));
	}

	@Test
	public void keysOpenOtherScreensAndUnmountingMovesToThePresentDrive() throws Exception {
		RecorderActivity recorder = open(RecorderActivity.class);
		key(recorder, KeyEvent.KEYCODE_3);
		assertEquals(EpgViewerActivity.class.getName(), started(recorder).getComponent().getClassName());
		key(recorder, KeyEvent.KEYCODE_4);
		assertEquals(ReservationActivity.class.getName(), started(recorder).getComponent().getClassName());
		// F10 goes live with no message extra, and play/pause starts the player.
		key(recorder, KeyEvent.KEYCODE_F10);
		Intent live = started(recorder);
		assertEquals("jp.ixneno.livepreview.LivePreviewActivity", live.getComponent().getClassName());
		assertFalse(live.hasExtra("CURRENT_MESSAGE"));
		key(recorder, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals("jp.ixneno.player.PlayerActivity", started(recorder).getComponent().getClassName());

		box.mount.unmountVolume("/mnt/usbhost0", true, false);
		idle();
		assertEquals("なし", text(recorder, R.id.hdd1_free));
		assertEquals(Arrays.asList("rec1001.ts"), files(recorder));

		// 残りのドライブも無くなれば再生しない
		box.mount.unmountVolume("/mnt/usbhost1", true, false);
		idle();
		// With no drive left the adapter is removed and play shows the error without starting an
		// activity.
		assertNull(list(recorder).getAdapter());
		key(recorder, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(string(R.string.not_hdd_message_for_play), message());
		assertNull(started(recorder));

		// Both tuners recording plus a tune error sends the browser to live preview with message
		// 1, as the guide does.
		box.manager.setRecording(0, true);
		box.manager.setRecording(1, true);
		box.manager.raiseTuneError(4, 0);
		idle();
		assertEquals(1, started(recorder).getIntExtra("CURRENT_MESSAGE", -1));
	}

	@Test
	public void resumeFallsBackToThePresentDriveAndAnExistingFolder() {
		// The saved drive 0 is missing, so drive 1 is used and the saved folder is not kept: the
		// default folder is shown.
		save(0, "ドラマ", 0);
		box.manager.removeDrive(0);
		RecorderActivity recorder = open(RecorderActivity.class);
		assertEquals(string(R.string.default_folder_name), text(recorder, R.id.folder_name));
		assertEquals(Arrays.asList("rec1001.ts"), files(recorder));

		// With drive 0 back, the saved drive 1 and folder アニメ are kept, listing rec1002.
		box.manager.setFreeSpace(0, 500);
		save(1, "アニメ", 0);
		assertEquals(Arrays.asList("rec1002.ts"), files(open(RecorderActivity.class)));

		// A saved folder missing from the drive falls back to the default folder.
		save(1, "消えたフォルダ", 0);
		recorder = open(RecorderActivity.class);
		assertEquals(string(R.string.default_folder_name), text(recorder, R.id.folder_name));
		assertEquals(Arrays.asList("rec1001.ts"), files(recorder));
	}

	@Test
	public void withoutTheServiceTheBrowserClosesAndAFailedResumePausesCleanly() {
		// With the service unavailable, onCreate must finish the activity and bind nothing.
		ShadowServiceManager.setServiceAvailability("ixneno", false);
		closesAtCreate(RecorderActivity.class);

		ShadowServiceManager.setServiceAvailability("ixneno", true);
		// When registering the folder callback fails during resume, pause must still run without
		// throwing.
		failing("registerSyncFolderCallback");
		controller(RecorderActivity.class).pause();
	}
}
