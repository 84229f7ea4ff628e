/*
 * What the reservation list does, each run from the activity with the sample data, then the rules
 * its editor rests on: the type spinner's positions and the move of a repeat to its first weekday.
 */
package jp.ixneno.media;

import android.app.Dialog;
import android.app.SaganoChannelInfo;
import android.app.SaganoReserveInfo;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.ixneno.standin.BoxServices;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every test reads and changes the inherited box through its manager and recorder. Expected times
 * are written in minutes from the inherited base, as in base + 105 and base + 1500.
 */
public class ReservationActivityTest extends BoxCase {

	private static ListView list(ReservationActivity reservations) {
		return (ListView) reservations.findViewById(R.id.record_listview);
	}

	private static void clickReserve(ReservationActivity reservations, int position) {
		ListView list = list(reservations);
		// The child at the same index is passed as the clicked view, so position must be a row
		// that is laid out from the top of the list.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	/** Minutes since the epoch of a day and time in the box's zone. */
	private static int minutes(Calendar day, int hour, int minute) {
		// The clone leaves the caller's Calendar untouched, and only the time fields change, so
		// the day and zone come from day.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Milliseconds become whole minutes, the unit the manager's times use; one day later adds
		// 1440. The int cast holds for dates up to about the year 6000.
		return (int) (c.getTimeInMillis() / 60 / 1000);
	}

	private static Calendar day(int minutes) {
		Calendar c = Calendar.getInstance();
		// The long literals keep the product in long arithmetic. A present-day value of about 29
		// million minutes times 60000 would overflow an int.
		c.setTimeInMillis(minutes * 60L * 1000L);
		return c;
	}

	/** Fills the editor's date and times, then saves. */
	private static void save(Dialog editor, Calendar date, int startHour, int startMinute, int endHour, int endMinute) {
		((DatePicker) editor.findViewById(R.id.reserve_date)).updateDate(
				date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// The pickers take 24-hour values, and an end hour below the start hour is left as given
		// for the activity to read as the next day.
		TimePicker start = (TimePicker) editor.findViewById(R.id.reserve_starttime);
		start.setCurrentHour(startHour);
		start.setCurrentMinute(startMinute);
		TimePicker end = (TimePicker) editor.findViewById(R.id.reserve_endtime);
		end.setCurrentHour(endHour);
		end.setCurrentMinute(endMinute);
		// Save reads the pickers as they stand, so the date and both times must be set before this
		// click.
		click(editor, R.id.buttonEditSave);
	}

	private static void select(Dialog editor, int spinner, int position) {
		((Spinner) editor.findViewById(spinner)).setSelection(position);
		// idle() lets the selection's effects take place before the next read, such as the channel
		// spinner being rebuilt for a new type (6 entries becoming 3 in the add test).
		idle();
	}

	/**
	 * This scans the manager's current list and returns the first reservation with this type and
	 * channel. It returns null both when nothing matches and when the list itself is null, so
	 * tests can check for absence with assertNull.
	 */
	private SaganoReserveInfo reserveAt(int type, int channelNo) {
		SaganoReserveInfo[] list = box.manager.getReserveList();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].getType() == type && list[i].getChannelNo() == channelNo) {
				return list[i];
			}
		}
		return null;
	}

	@Test
	public void opensTheListWithDetailsDateAndFreeSpace() {
		ReservationActivity reservations = open(ReservationActivity.class);
		ListView list = list(reservations);
		// The sample has two reservations: row 0 is the guide reservation and row 1 the hand-made
		// one, as the later tests treat them.
		assertEquals(2, list.getCount());
		assertEquals("ドキュメンタリー", ((TextView) list.getChildAt(0).findViewById(R.id.rec_title)).getText().toString());
		assertEquals("さくら放送", ((TextView) list.getChildAt(0).findViewById(R.id.rec_channel)).getText().toString());
		assertEquals("BSの特集", ((TextView) list.getChildAt(1).findViewById(R.id.rec_title)).getText().toString());
		// With no row clicked, the detail fields show row 0: its start at base + 105, and its
		// channel, title and description each followed by a blank line.
		assertEquals(DateFormatUtil.formatTime(base + 105), text(reservations, R.id.starttime_output));
		assertEquals("さくら放送\n\nドキュメンタリー\n\n自然の不思議を追います。\n\n", text(reservations, R.id.title_output));
		assertEquals(DateFormatUtil.formatDate(now), text(reservations, R.id.time));
		assertEquals("850", text(reservations, R.id.hdd1_free));
		assertNull(message());

		// ドライブが無ければ警告
		box.manager.removeDrive(0);
		// With both drives gone, the list is opened again so a fresh activity sees no drive,
		// warns, and shows なし for the second drive.
		box.manager.removeDrive(1);
		reservations = open(ReservationActivity.class);
		assertEquals(string(R.string.not_hdd_message), message());
		assertEquals("なし", text(reservations, R.id.hdd2_free));
	}

	@Test
	public void addSavesTheChosenChannelAndTimesAndRefusesPastOrOverlappingOnes() {
		ReservationActivity reservations = open(ReservationActivity.class);
		key(reservations, KeyEvent.KEYCODE_2);
		Dialog editor = dialog();
		// Three types are offered. The channel spinner starts with 6 entries for the type at
		// position 0 and has 3 once position 1 is chosen.
		assertEquals(3, ((Spinner) editor.findViewById(R.id.selectType)).getCount());
		assertEquals(6, ((Spinner) editor.findViewById(R.id.reserve_channel_list)).getCount());
		select(editor, R.id.selectType, 1);
		Spinner channels = (Spinner) editor.findViewById(R.id.reserve_channel_list);
		assertEquals(3, channels.getCount());
		select(editor, R.id.reserve_channel_list, 2);
		// Position 2 of that list is channel 141, whose name BSさくら the saved reservation carries.
		assertEquals(141, ((SaganoChannelInfo) channels.getSelectedItem()).getChannelNo());
		((RadioGroup) editor.findViewById(R.id.select_hdd)).check(R.id.radioHdd1);

		// 過去の開始時刻は断る
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday at 10:00 is in the past, so the start-time message is shown and nothing is
		// stored.
		save(editor, yesterday, 10, 0, 11, 0);
		assertEquals(string(R.string.reserve_start_time), message());
		assertNull(reserveAt(1, 141));

		// 終了が開始より前なら翌日に終わる
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// An end of 9:30 before a start of 10:00 means the next day: 10:00 plus 23 h 30 min, that
		// is, start + 1410.
		save(editor, tomorrow, 10, 0, 9, 30);
		SaganoReserveInfo saved = reserveAt(1, 141);
		assertEquals(minutes(tomorrow, 10, 0), saved.getStartTime());
		assertEquals(minutes(tomorrow, 10, 0) + 23 * 60 + 30, saved.getEndTime());
		assertEquals("BSさくら", saved.getChannelName());
		// Week 0 means no repeat day was ticked, and hdd 1 comes from radioHdd1.
		assertEquals(0, saved.getWeek());
		assertEquals(1, saved.getHdd());
		assertFalse(editor.isShowing());
		assertEquals(3, list(reservations).getCount());
		// The refused save did not reach the recorder, so the count is 1.
		assertEquals(1, box.recorder.getUpdates());

		// 同じチャンネルで重なる予約は断る
		key(reservations, KeyEvent.KEYCODE_2);
		editor = dialog();
		select(editor, R.id.selectType, 1);
		select(editor, R.id.reserve_channel_list, 1);
		// Row 1's reservation starts at base + 1500. A slot from that hour's :30 to the next
		// hour's :30 overlaps it, and at hour 23 the end 0:30 is read as the next day, so it still
		// spans one hour. The save is refused, the editor stays open and the manager still holds
		// 3.
		Calendar special = day(base + 1500);
		save(editor, special, special.get(Calendar.HOUR_OF_DAY), 30, (special.get(Calendar.HOUR_OF_DAY) + 1) % 24, 30);
		assertEquals(string(R.string.reserve_duplicate), message());
		assertTrue(editor.isShowing());
		assertEquals(3, box.manager.getReserveList().length);
	}

	@Test
	public void editingAHandMadeReservationSavesRestoresOnRefusalDeletesAndCancels() {
		ReservationActivity reservations = open(ReservationActivity.class);
		clickReserve(reservations, 1);
		Dialog editor = dialog();
		Calendar start = day(base + 1500);
		// The editor opens on the stored values: type 1 at position 1, channel 103, its date and
		// hour, an end one hour later, and drive 0.
		assertEquals(1, ((Spinner) editor.findViewById(R.id.selectType)).getSelectedItemPosition());
		assertEquals(103, ((SaganoChannelInfo) ((Spinner) editor.findViewById(R.id.reserve_channel_list)).getSelectedItem()).getChannelNo());
		assertEquals(start.get(Calendar.DAY_OF_MONTH), ((DatePicker) editor.findViewById(R.id.reserve_date)).getDayOfMonth());
		assertEquals(start.get(Calendar.HOUR_OF_DAY), (int) ((TimePicker) editor.findViewById(R.id.reserve_starttime)).getCurrentHour());
		assertEquals((start.get(Calendar.HOUR_OF_DAY) + 1) % 24, (int) ((TimePicker) editor.findViewById(R.id.reserve_endtime)).getCurrentHour());
		assertEquals(R.id.radioHdd0, ((RadioGroup) editor.findViewById(R.id.select_hdd)).getCheckedRadioButtonId());

		int hour = start.get(Calendar.HOUR_OF_DAY);
		click(editor, R.id.friday);
		save(editor, start, hour, 30, (hour + 2) % 24, 0);
		SaganoReserveInfo edited = reserveAt(1, 103);
		// This gives the days from the start's weekday forward to Friday, 0 to 6. From a Monday it
		// is (6 - 2 + 7) % 7 = 4.
		int friday = (Calendar.FRIDAY - start.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		// The :30 start adds 30 to base + 1500, and the (hour + 2):00 end is 120 after the hour,
		// giving base + 1620. Both move by whole days to the Friday, so base + 1500 must fall on
		// the hour.
		assertEquals(base + 1530 + friday * 1440, edited.getStartTime());
		assertEquals(base + 1620 + friday * 1440, edited.getEndTime());
		assertEquals(0x20, edited.getWeek());
		assertEquals(1, box.recorder.getUpdates());

		// 断られたら元の値に戻す
		SaganoReserveInfo other = new SaganoReserveInfo();
		other.setType(1);
		other.setChannelNo(103);
		other.setStartTime(edited.getStartTime() + 1440);
		other.setEndTime(edited.getStartTime() + 1500);
		// A reservation on the same channel, from 1440 to 1500 minutes after the edited start, is
		// inserted directly so the next move overlaps it.
		box.manager.insertReserveInfo(other);
		reservations = open(ReservationActivity.class);
		clickReserve(reservations, 1);
		editor = dialog();
		click(editor, R.id.friday);
		Calendar next = day(edited.getStartTime() + 1440);
		// Moving the edited reservation a day later onto that slot is refused.
		save(editor, next, next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE), (next.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0);
		assertEquals(string(R.string.reserve_duplicate), message());
		// The activity's records entry for row 1 keeps the old start and week rather than the
		// values just entered.
		SaganoReserveInfo shown = ((SaganoReserveInfo[]) ReflectionHelpers.getField(reservations, "records"))[1];
		assertEquals(edited.getStartTime(), shown.getStartTime());
		assertEquals(0x20, shown.getWeek());

		click(editor, R.id.buttonEditCancel);
		assertFalse(editor.isShowing());
		// Cancel writes nothing, so the manager keeps the earlier start.
		assertEquals(edited.getStartTime(), reserveAt(1, 103).getStartTime());
		clickReserve(reservations, 1);
		click(dialog(), R.id.buttonEditDel);
		assertEquals(2, list(reservations).getCount());
		// After row 1 is deleted, the only type-1 reservation on channel 103 left is other,
		// identified by its end time.
		assertEquals(other.getEndTime(), reserveAt(1, 103).getEndTime());
	}

	@Test
	public void aGuideReservationIsShownReadOnlyAndDeleted() {
		ReservationActivity reservations = open(ReservationActivity.class);
		clickReserve(reservations, 0);
		Dialog dialog = dialog();
		assertEquals("041", text(dialog, R.id.reserveChannel));
		assertEquals("ドキュメンタリー", text(dialog, R.id.reserveName));
		// The guide reservation's repeat days, Sunday and Saturday, are ticked and alldays is not.
		// The boxes are disabled because this view is read-only.
		assertTrue(((CheckBox) dialog.findViewById(R.id.sunday)).isChecked());
		assertTrue(((CheckBox) dialog.findViewById(R.id.saturday)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.alldays)).isChecked());
		assertFalse(dialog.findViewById(R.id.sunday).isEnabled());

		// buttonRecOff leaves the reservation in place; buttonRecOn in a second dialog deletes it
		// from both the list and the manager.
		click(dialog, R.id.buttonRecOff);
		assertEquals(2, box.manager.getReserveList().length);
		clickReserve(reservations, 0);
		click(dialog(), R.id.buttonRecOn);
		assertEquals(1, list(reservations).getCount());
		assertNull(reserveAt(0, 410));
		assertEquals(1, box.recorder.getUpdates());
	}

	@Test
	public void driveDialogAndKeysAndTuneErrors() throws Exception {
		ReservationActivity reservations = open(ReservationActivity.class);
		key(reservations, KeyEvent.KEYCODE_1);
		Dialog drives = dialog();
		// Focus starts on the current default drive: Hdd1 at first, then Hdd2 once choosing it has
		// set the default to 1.
		assertTrue(drives.findViewById(R.id.selectHdd1).isFocused());
		click(drives, R.id.selectHdd2);
		assertEquals(1, box.manager.getDefaultHdd());
		key(reservations, KeyEvent.KEYCODE_1);
		drives = dialog();
		assertTrue(drives.findViewById(R.id.selectHdd2).isFocused());
		click(drives, R.id.unmountHdd2);
		// Unmounting drive 2 disables its button, and the list then shows no free space for it.
		assertFalse(drives.findViewById(R.id.unmountHdd2).isEnabled());
		assertEquals("なし", text(reservations, R.id.hdd2_free));

		key(reservations, KeyEvent.KEYCODE_3);
		assertEquals(EpgViewerActivity.class.getName(), started(reservations).getComponent().getClassName());
		key(reservations, KeyEvent.KEYCODE_4);
		assertEquals(RecorderActivity.class.getName(), started(reservations).getComponent().getClassName());
		// The raw key code 140 starts an activity with extra CURRENT_MESSAGE 0.
		key(reservations, 140);
		assertEquals(0, started(reservations).getIntExtra("CURRENT_MESSAGE", -1));

		box.manager.setRecording(1, true);
		box.manager.raiseTuneError(4, 0);
		idle();
		// The same tune error starts nothing while only tuner 1 records. Once tuner 0 records too,
		// it starts an activity with CURRENT_MESSAGE 1.
		assertNull(started(reservations));
		box.manager.setRecording(0, true);
		box.manager.raiseTuneError(4, 0);
		idle();
		assertEquals(1, started(reservations).getIntExtra("CURRENT_MESSAGE", -1));
	}

	@Test
	public void typeSpinnerSkipsTypesWithoutChannels() throws Exception {
		// The first run drops every channel of type 0 from the sample data and the second every
		// channel of type 1, so the type spinner has two entries each time.
		for (int missing = 0; missing < 2; missing++) {
			List<String> lines = new ArrayList<String>();
			for (String line : Files.readAllLines(Paths.get("stubs/sample-data.tsv"), StandardCharsets.UTF_8)) {
				// Only channel rows of the missing type are left out; the other lines are copied
				// unchanged.
				if (!line.startsWith("channel\t" + missing + "\t")) {
					lines.add(line);
				}
			}
			File data = File.createTempFile("sample", ".tsv");
			data.deleteOnExit();
			Files.write(data.toPath(), lines, StandardCharsets.UTF_8);
			System.setProperty("ixneno.data", data.getPath());
			try {
				// The inherited box is replaced by one built from the trimmed file. Clearing the
				// property in finally keeps it from reaching later installs, even if install
				// throws.
				box = BoxServices.install(RuntimeEnvironment.getApplication());
			} finally {
				System.clearProperty("ixneno.data");
			}
			ReservationActivity reservations = open(ReservationActivity.class);
			key(reservations, KeyEvent.KEYCODE_2);
			Dialog editor = dialog();
			// With one type gone, position 1 is type 2 in both runs. The saved reservation takes
			// channel 55 with the channel selection left where it was.
			assertEquals(2, ((Spinner) editor.findViewById(R.id.selectType)).getCount());
			select(editor, R.id.selectType, 1);
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			save(editor, tomorrow, 3, 0, 4, 0);
			SaganoReserveInfo cs = reserveAt(2, 55);
			assertEquals(minutes(tomorrow, 3, 0), cs.getStartTime());

			// 逆向き: 種別2 はスピナーの2番目
			reservations = open(ReservationActivity.class);
			// Each index of the activity's records array is the row at the same position, so the
			// new reservation's row is found by id.
			SaganoReserveInfo[] shown = ReflectionHelpers.getField(reservations, "records");
			for (int i = 0; i < shown.length; i++) {
				if (shown[i].getId() == cs.getId()) {
					clickReserve(reservations, i);
				}
			}
			// On reopening, type 2 maps back to position 1 rather than position 2, the inverse of
			// the mapping used when saving.
			assertEquals(1, ((Spinner) dialog().findViewById(R.id.selectType)).getSelectedItemPosition());
			assertEquals(55, ((SaganoChannelInfo) ((Spinner) dialog().findViewById(R.id.reserve_channel_list)).getSelectedItem()).getChannelNo());
		}
	}

	@Test
	public void aRepeatMovesToItsFirstChosenWeekday() {
		ReservationActivity reservations = open(ReservationActivity.class);
		Calendar wednesday = Calendar.getInstance();
		wednesday.set(2026, Calendar.DECEMBER, 16);
		// Week masks use one bit per day, from Sunday 0x01 through Wednesday 0x08 and Friday 0x20
		// to Saturday 0x40, so 0x7f is every day. Each case pairs a mask with the days the
		// Wednesday 21:00 start should move.
		int[][] cases = {
			// 開始日からの週, 何日後
			{ 0x21, 2 },	// 水曜 -> 金曜
			{ 0x08, 0 },	// 水曜のまま
			{ 0x7f, 0 },	// 毎日
			{ 0x04, 6 },	// 翌週の火曜
			{ 0x01, 4 },	// 土曜を越えて日曜 (年末をまたぐ)
		};
		for (int[] c : cases) {
			int start = minutes(wednesday, 21, 0);
			SaganoReserveInfo info = new SaganoReserveInfo();
			// The method is called by reflection with the reservation, a start, an end 90 minutes
			// later and a mask, and it writes the moved times into info.
			ReflectionHelpers.callInstanceMethod(reservations, "UpdateStartTime",
					ClassParameter.from(SaganoReserveInfo.class, info), ClassParameter.from(int.class, start),
					ClassParameter.from(int.class, start + 90), ClassParameter.from(int.class, c[0]));
			// For 0x21, Friday is 2 days after Wednesday and Sunday is 4, so the earlier, Friday,
			// wins: start + 2 * 1440. The end moves by the same amount and keeps its 90 minutes.
			assertEquals("week " + c[0], start + c[1] * 1440, info.getStartTime());
			assertEquals("week " + c[0], start + 90 + c[1] * 1440, info.getEndTime());
		}
		wednesday.set(2026, Calendar.DECEMBER, 30);
		int start = minutes(wednesday, 21, 0);
		SaganoReserveInfo info = new SaganoReserveInfo();
		ReflectionHelpers.callInstanceMethod(reservations, "UpdateStartTime",
				ClassParameter.from(SaganoReserveInfo.class, info), ClassParameter.from(int.class, start),
				ClassParameter.from(int.class, start + 90), ClassParameter.from(int.class, 0x01));
		// From the later Wednesday, the next Sunday is 4 days on and falls in the next year, on
		// its third day. The hour stays 21, so the move keeps the time of day.
		Calendar sunday = day(info.getStartTime());
		assertEquals(2027, sunday.get(Calendar.YEAR));
		assertEquals(3, sunday.get(Calendar.DAY_OF_MONTH));
		assertEquals(21, sunday.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void withoutTheServiceTheListClosesAndAFailedResumePausesCleanly() {
		ShadowServiceManager.setServiceAvailability("ixneno", false);
		// With the ixneno service unavailable, the activity closes while it is being created.
		closesAtCreate(ReservationActivity.class);

		ShadowServiceManager.setServiceAvailability("ixneno", true);
		failing("registerCallback");
		// With registerCallback failing, pausing the activity must still finish without an
		// exception.
		controller(ReservationActivity.class).pause();
	}
}
