/*
 * What the programme guide does, each run from the activity with the sample data, then the rules
 * its buttons rest on.
 */
package jp.ixneno.media;

import android.app.Dialog;
import android.app.SaganoChannelInfo;
import android.app.SaganoEventInfo;
import android.app.SaganoReserveInfo;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens EpgViewerActivity on the box that BoxCase installs and checks the guide through its four
 * column layouts, reading each EventButton's eventInfo, channelInfo and reserve flag. The helpers
 * find buttons by column or title, read the four channel headers and look reservations up in the
 * manager's list by event id. Remote keys, clicks and manager calls drive each test, and idle()
 * lets posted work finish before anything is asserted. The last tests set startTime and endTime by
 * reflection, call the private CreateEventParams and CreateEventParamDummy, and read the resulting
 * params as heights, negative for blank fillers.
 */
public class EpgViewerActivityTest extends BoxCase {

	/**
	 * Indexes 0 to 3 used by the helpers pick these layouts, in the same order as the four headers
	 * read by headers().
	 */
	private static final int[] COLUMNS = { R.id.eventLinear1, R.id.eventLinear2, R.id.eventLinear3, R.id.eventLinear4 };

	private static List<EventButton> buttons(EpgViewerActivity guide, int column) {
		LinearLayout layout = (LinearLayout) guide.findViewById(COLUMNS[column]);
		List<EventButton> list = new ArrayList<EventButton>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			list.add((EventButton) layout.getChildAt(i));
		}
		return list;
	}

	/**
	 * Returns the first button in the column whose event title matches, or null when none does.
	 */
	private static EventButton button(EpgViewerActivity guide, int column, String title) {
		for (EventButton b : buttons(guide, column)) {
			if (b.eventInfo.getTitle().equals(title)) {
				return b;
			}
		}
		return null;
	}

	private static String[] headers(EpgViewerActivity guide) {
		return new String[] { text(guide, R.id.eventHeader1), text(guide, R.id.eventHeader2),
				text(guide, R.id.eventHeader3), text(guide, R.id.eventHeader4) };
	}

	/**
	 * Reads the manager's current reservations rather than the button, so it shows what was really
	 * stored; a null list counts as no reservation.
	 */
	private SaganoReserveInfo reserveOf(int eventId) {
		SaganoReserveInfo[] list = box.manager.getReserveList();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].getEventId() == eventId) {
				return list[i];
			}
		}
		return null;
	}

	@Test
	public void opensOnTheWatchedChannelWithSizedColouredButtonsAndBlankFillers() {
		// With drive 1 removed, its free-space field must read なし while drive 0 still shows its
		// free space.
		box.manager.removeDrive(1);
		EpgViewerActivity guide = open(EpgViewerActivity.class);

		// 見ていたチャンネル (410) から4チャンネル
		assertEquals("さくら放送,あおぞらテレビ,かぜ放送,つばさテレビ", String.join(",", headers(guide)));
		assertEquals("地上デジタル", text(guide, R.id.type));
		assertEquals(DateFormatUtil.formatDate(now), text(guide, R.id.date));
		assertEquals("850", text(guide, R.id.hdd1_free));
		assertEquals("なし", text(guide, R.id.hdd2_free));
		assertEquals(string(R.string.epg_viewer_detail1), text(guide, R.id.remoteCommand1));
		assertEquals(string(R.string.epg_viewer_detail2), text(guide, R.id.remoteCommand2));

		// 長さで高さ (1時間 150)、カテゴリーで色、予約済みには予約マーク
		EventButton documentary = button(guide, 0, "ドキュメンタリー");
		EventButton hobby = button(guide, 0, "趣味の講座");
		// At 150 per hour, i.e. 2.5 per minute, 187 with a tolerance of 1 fits a 75-minute event
		// (187.5), and 75 fits 30 minutes.
		assertEquals(187, documentary.getLayoutParams().height, 1);
		assertEquals(75, hobby.getLayoutParams().height);
		assertEquals(R.drawable.epg_11_education_action, shadowOf(hobby.getBackground()).getCreatedFromResId());
		assertFalse(hobby.reserve);
		assertTrue(documentary.reserve);
		// A reserved button's text starts with four spaces, room for the mark, then its start
		// time.
		assertTrue(documentary.getText().toString().startsWith("    " + documentary.startTime));

		// 放送の無い時間 (135分から165分) は空のボタン
		EventButton gap = null;
		for (EventButton b : buttons(guide, 1)) {
			// Event id -1 marks a filler; the one wanted is the filler containing the minute base
			// + 150.
			if (b.eventInfo.getEventId() == -1 && b.eventInfo.getStartTime() <= base + 150 && base + 150 < b.eventInfo.getEndTime()) {
				gap = b;
			}
		}
		assertNotNull(gap);
		assertEquals(R.drawable.epg_dummy_action, shadowOf(gap.getBackground()).getCreatedFromResId());
		assertEquals("", gap.getText().toString().trim());

		// 時刻欄は次の正時から
		TextView firstHour = (TextView) ((LinearLayout) guide.findViewById(R.id.epgTimeLine)).getChildAt(0);
		// now counts UTC minutes, so adding 9 * 60 gives Japan time and adding 59 rounds up to the
		// next whole hour: at 10:20 Japan time this gives 11, while exactly 10:00 stays 10.
		assertEquals(String.format("%d\n時", ((now + 9 * 60 + 59) / 60) % 24), firstHour.getText().toString());
	}

	@Test
	public void focusingAnEventShowsItsDetailsAndABlankButtonEmptiesThem() {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		// The first button of column 0 has focus on opening; in the sample it is the sports event
		// running from base to an hour later.
		EventButton sports = buttons(guide, 0).get(0);
		assertTrue(sports.isFocused());
		assertEquals(DateFormatUtil.formatDate(base), text(guide, R.id.date_output));
		assertEquals(DateFormatUtil.formatTime(base), text(guide, R.id.starttime_output));
		assertEquals("～", text(guide, R.id.time_output));
		assertEquals(DateFormatUtil.formatTime(base + 60), text(guide, R.id.endtime_output));
		assertEquals("スポーツ中継\n\nサッカーの試合を中継します。\n\n延長の場合あり", text(guide, R.id.title_output));

		EventButton blank = null;
		for (EventButton b : buttons(guide, 1)) {
			if (b.eventInfo.getEventId() == -1) {
				blank = b;
				break;
			}
		}
		// Focusing a filler must clear every detail field rather than leave the previous event's
		// text.
		blank.requestFocus();
		assertEquals("", text(guide, R.id.date_output));
		assertEquals("", text(guide, R.id.starttime_output));
		assertEquals("", text(guide, R.id.time_output));
		assertEquals("", text(guide, R.id.title_output));
	}

	@Test
	public void buttonsAreMadeAsTheGuideScrolls() throws Exception {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		int made = buttons(guide, 0).size();
		// 2400 scrolled pixels at 150 per hour is 16 hours, so later is now + 960 minutes, which
		// the first batch of buttons must not reach.
		int later = now + 2400 * 60 / 150;
		for (EventButton b : buttons(guide, 0)) {
			assertFalse(b.eventInfo.getStartTime() <= later && later < b.eventInfo.getEndTime());
		}

		// 画面の監視スレッドがスクロールに気付いてボタンを作る
		((ScrollView) guide.findViewById(R.id.epg_scroll)).scrollTo(0, 2400);
		// Polls up to 50 times at 100 ms, about 5 seconds, idling the main looper each time so
		// work posted by the watching thread runs.
		for (int i = 0; i < 50 && buttons(guide, 0).size() == made; i++) {
			Thread.sleep(100);
			idle();
		}

		assertTrue(buttons(guide, 0).size() > made);
		boolean covered = false;
		for (EventButton b : buttons(guide, 0)) {
			covered |= b.eventInfo.getStartTime() <= later && later < b.eventInfo.getEndTime();
		}
		assertTrue(covered);
	}

	@Test
	public void typeKeysShowTerrestrialBsAndCsChannels() {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		// Key 133 switches to BS; with only three channels the fourth header is empty.
		key(guide, 133);
		assertEquals("BS", text(guide, R.id.type));
		assertEquals("BSひかり,BSみなと,BSさくら,", String.join(",", headers(guide)));
		assertEquals("BSひかり", buttons(guide, 0).get(0).channelInfo.getChannelName());

		// 同じ放送のキーは何も変えない
		buttons(guide, 1).get(0).requestFocus();
		// Pressing the key of the type already shown must not rebuild the columns, which is why
		// focus stays on the same button.
		key(guide, 133);
		assertTrue(buttons(guide, 1).get(0).isFocused());

		// Key 134 shows CS and key 132 goes back to terrestrial, which then starts from the first
		// channel rather than the one watched at opening.
		key(guide, 134);
		assertEquals("CS", text(guide, R.id.type));
		assertEquals("CSシネマ,CSスポーツ,,", String.join(",", headers(guide)));
		key(guide, 132);
		assertEquals("地上デジタル", text(guide, R.id.type));
		assertEquals("ひかりテレビ,みなとテレビ,さくら放送,あおぞらテレビ", String.join(",", headers(guide)));
	}

	@Test
	public void edgeKeysRotateTheColumnsWhenThereAreMoreThanFourChannels() {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		// Focus starts in column 0, so LEFT at that edge shifts every column one channel back
		// instead of moving focus.
		key(guide, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("みなとテレビ,さくら放送,あおぞらテレビ,かぜ放送", String.join(",", headers(guide)));
		assertEquals("みなとテレビ", buttons(guide, 0).get(0).channelInfo.getChannelName());
		assertEquals("さくら放送", buttons(guide, 1).get(0).channelInfo.getChannelName());

		buttons(guide, 3).get(0).requestFocus();
		// RIGHT from column 3 shifts them forward again, back to the four shown at opening.
		key(guide, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("さくら放送,あおぞらテレビ,かぜ放送,つばさテレビ", String.join(",", headers(guide)));
		assertEquals("つばさテレビ", buttons(guide, 3).get(0).channelInfo.getChannelName());

		// 4チャンネル以下ではずらさない
		key(guide, 133);
		buttons(guide, 0).get(0).requestFocus();
		// BS has only three channels, so LEFT at the edge leaves the columns as they are.
		key(guide, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("BSひかり,BSみなと,BSさくら,", String.join(",", headers(guide)));
	}

	@Test
	public void dayKeysMoveADayAndKeepTheColumn() {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		ScrollView scroll = (ScrollView) guide.findViewById(R.id.epg_scroll);
		// 先頭では前日へは動かない
		key(guide, KeyEvent.KEYCODE_1);
		assertEquals(0, scroll.getScrollY());

		// 同じ列で、番組の開始位置が1日後の位置にあるボタンへ (見えるようにスクロールが戻ることがある)
		key(guide, KeyEvent.KEYCODE_2);
		// One day is 24 * 150 = 3600 pixels; accepting anything above 3450 lets the scroll come
		// back by less than an hour to keep the focused button visible.
		assertTrue(scroll.getScrollY() > 24 * 150 - 150 && scroll.getScrollY() <= 24 * 150);
		View focus = guide.getCurrentFocus();
		assertEquals(R.id.eventLinear1, ((View) focus.getParent()).getId());
		SaganoEventInfo event = ((EventButton) focus).eventInfo;
		// base + 1441 is one minute past a day after the first event's start, so the focused event
		// is the one running a day later in the same column.
		assertTrue(event.getStartTime() <= base + 1441 && base + 1441 <= event.getEndTime());

		key(guide, KeyEvent.KEYCODE_1);
		assertEquals(0, scroll.getScrollY());
		assertEquals(R.id.eventLinear1, ((View) guide.getCurrentFocus().getParent()).getId());
	}

	@Test
	public void clickingAnEventReservesItWithTheWeekdaysOnTheDefaultDrive() {
		// Drive 1 set as the default must be the drive the new reservation is stored on.
		box.manager.setDefaultHdd(1);
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		EventButton music = button(guide, 0, "音楽の時間");
		click(music);
		Dialog dialog = dialog();
		// The watched channel 410 shows as 041: the last digit is a sub-number, dropped when zero,
		// and the rest is padded to three digits.
		assertEquals("041", text(dialog, R.id.reserveChannel));
		assertEquals("さくら放送", text(dialog, R.id.reserveChannelName));
		assertEquals(DateFormatUtil.formatDate(base + 60), text(dialog, R.id.reserveDate));
		assertEquals(DateFormatUtil.formatTime(base + 60), text(dialog, R.id.reserveStart));
		assertEquals(DateFormatUtil.formatTime(base + 105), text(dialog, R.id.reserveEnd));
		assertEquals("音楽の時間", text(dialog, R.id.reserveName));
		assertEquals("人気の歌手が登場。", text(dialog, R.id.reserveDetail));

		click(dialog, R.id.monday);
		click(dialog, R.id.friday);
		click(dialog, R.id.buttonRecOn);

		SaganoReserveInfo reserve = reserveOf(music.eventInfo.getEventId());
		// 0x22 has bits 1 and 5 set, one for each of the two weekdays clicked; the all-days case
		// below stores 0x7f, all seven bits.
		assertEquals(0x22, reserve.getWeek());
		assertEquals(1, reserve.getHdd());
		assertTrue(music.reserve);
		assertTrue(music.getText().toString().startsWith("    "));
		assertEquals(1, box.recorder.getUpdates());
		assertFalse(dialog.isShowing());

		// 同じチャンネルで重なる予約は断られる
		SaganoReserveInfo other = new SaganoReserveInfo();
		// This reservation on channel 410, from base + 190 to base + 200, overlaps the hobby
		// programme, so recording that programme must store nothing.
		other.setChannelNo(410);
		other.setStartTime(base + 190);
		other.setEndTime(base + 200);
		box.manager.insertReserveInfo(other);
		EventButton hobby = button(guide, 0, "趣味の講座");
		click(hobby);
		click(dialog(), R.id.buttonRecOn);
		assertEquals(string(R.string.reserve_duplicate), message());
		assertFalse(hobby.reserve);
		assertNull(reserveOf(hobby.eventInfo.getEventId()));
	}

	@Test
	public void reserveDialogLocksDaysWarnsWithoutDriveRefusesStartedEventsAndPreviews() {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		EventButton music = button(guide, 0, "音楽の時間");
		click(music);
		Dialog dialog = dialog();
		// Every-day checks all seven day boxes and disables them.
		click(dialog, R.id.alldays);
		for (int day : new int[] { R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday }) {
			assertTrue(((CheckBox) dialog.findViewById(day)).isChecked());
			assertFalse(dialog.findViewById(day).isEnabled());
		}
		// Removing both drives after the dialog opened still stores the reservation for all days,
		// but the no-drive warning is shown.
		box.manager.removeDrive(0);
		box.manager.removeDrive(1);
		click(dialog, R.id.buttonRecOn);
		assertEquals(0x7f, reserveOf(music.eventInfo.getEventId()).getWeek());
		assertEquals(string(R.string.not_hdd_message), message());

		// 始まった番組は予約できない
		EventButton started = null;
		// Searches all four columns for a real event that began before now and is not reserved.
		for (int c = 0; c < 4 && started == null; c++) {
			for (EventButton b : buttons(guide, c)) {
				if (b.eventInfo.getEventId() != -1 && b.eventInfo.getStartTime() < now && !b.reserve) {
					started = b;
					break;
				}
			}
		}
		click(started);
		// For an event that has already started, both the record button and the every-day box are
		// disabled.
		assertFalse(dialog().findViewById(R.id.buttonRecOn).isEnabled());
		assertFalse(dialog().findViewById(R.id.alldays).isEnabled());

		// チャンネルボタンはその局のライブ画面へ
		click(dialog(), R.id.buttonSelectChannel);
		Intent intent = started(guide);
		assertEquals("jp.ixneno.livepreview.LivePreviewActivity", intent.getComponent().getClassName());
		assertEquals(started.channelInfo.getChannelNo(), intent.getIntExtra("CURRENT_CHANNEL", 0));
		// CURRENT_TYPE 0 is the terrestrial type the guide is showing.
		assertEquals(0, intent.getIntExtra("CURRENT_TYPE", -1));
	}

	@Test
	public void clickingAReservedEventShowsItsWeekdaysAndCancelsIt() {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		EventButton documentary = button(guide, 0, "ドキュメンタリー");
		click(documentary);
		Dialog dialog = dialog();
		assertEquals("ドキュメンタリー", text(dialog, R.id.reserveName));
		// The documentary's stored reservation covers Sunday and Saturday only, and the day boxes
		// stay locked for it.
		assertTrue(((CheckBox) dialog.findViewById(R.id.sunday)).isChecked());
		assertTrue(((CheckBox) dialog.findViewById(R.id.saturday)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.monday)).isChecked());
		assertFalse(dialog.findViewById(R.id.saturday).isEnabled());

		// 閉じるだけなら予約は残る
		click(dialog, R.id.buttonRecOff);
		// Closing with RecOff must leave the stored reservation in place.
		assertNotNull(reserveOf(documentary.eventInfo.getEventId()));

		click(documentary);
		// On a reserved event RecOn cancels: the reservation leaves the manager, and the button
		// loses its mark and the leading spaces.
		click(dialog(), R.id.buttonRecOn);
		assertNull(reserveOf(documentary.eventInfo.getEventId()));
		assertFalse(documentary.reserve);
		assertFalse(documentary.getText().toString().startsWith(" "));
	}

	@Test
	public void menuChoosesAndUnmountsDrivesUpdatesTheGuideAndShowsTheColours() throws Exception {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		// The menu dialog ignores keys for its first second, hence menuKey; key 1 there opens the
		// drive dialog with drive 1 focused.
		key(guide, KeyEvent.KEYCODE_MENU);
		menuKey(dialog(), KeyEvent.KEYCODE_1);
		Dialog drives = dialog();
		assertTrue(drives.findViewById(R.id.selectHdd1).isFocused());
		click(drives, R.id.selectHdd2);
		// Drive 2 in the dialog is index 1 in the manager.
		assertEquals(1, box.manager.getDefaultHdd());
		assertFalse(drives.isShowing());

		key(guide, KeyEvent.KEYCODE_MENU);
		menuKey(dialog(), KeyEvent.KEYCODE_1);
		drives = dialog();
		click(drives, R.id.unmountHdd1);
		// The manager reports an unmounted drive as free space -1; the dialog then disables that
		// drive's choice and the guide shows なし.
		assertEquals(-1, box.manager.getFreeSpace(0));
		assertFalse(drives.findViewById(R.id.selectHdd1).isEnabled());
		assertTrue(drives.findViewById(R.id.selectHdd2).isEnabled());
		assertEquals("なし", text(guide, R.id.hdd1_free));
		drives.dismiss();

		// 録画中は番組表を更新しない
		box.manager.setRecording(1, true);
		key(guide, KeyEvent.KEYCODE_MENU);
		menuKey(dialog(), KeyEvent.KEYCODE_2);
		// While a recording runs, key 2 only shows the recording message and starts nothing.
		assertEquals(string(R.string.recording_message), message());
		assertNull(started(guide));
		box.manager.setRecording(1, false);
		key(guide, KeyEvent.KEYCODE_MENU);
		menuKey(dialog(), KeyEvent.KEYCODE_2);
		Intent update = started(guide);
		assertEquals("jp.ixneno.livepreview.EpgUpdateActivity", update.getComponent().getClassName());
		// With no recording, the same key starts the update activity for the terrestrial type
		// shown.
		assertEquals(0, update.getIntExtra("CURRENT_TYPE", -1));

		key(guide, KeyEvent.KEYCODE_MENU);
		menuKey(dialog(), KeyEvent.KEYCODE_3);
		Dialog colours = dialog();
		assertTrue(colours.isShowing());
		// The legend is the first child of the dialog's content, and its second child is the news
		// entry, coloured with category1_news.
		ViewGroup legend = (ViewGroup) ((ViewGroup) colours.findViewById(android.R.id.content)).getChildAt(0);
		TextView news = (TextView) legend.getChildAt(1);
		assertEquals("ニュース", news.getText().toString());
		assertEquals(guide.getColor(R.color.category1_news), ((ColorDrawable) news.getBackground()).getColor());
	}

	@Test
	public void keysOpenTheOtherScreensAndATuneErrorWhileBothTunersRecordGoesLive() throws Exception {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		key(guide, KeyEvent.KEYCODE_3);
		assertEquals(ReservationActivity.class.getName(), started(guide).getComponent().getClassName());
		key(guide, KeyEvent.KEYCODE_4);
		assertEquals(RecorderActivity.class.getName(), started(guide).getComponent().getClassName());
		key(guide, 140);
		// Key 140 starts an activity with CURRENT_MESSAGE 0.
		assertEquals(0, started(guide).getIntExtra("CURRENT_MESSAGE", -1));

		// 片方だけの録画ではライブ画面へ戻らない
		box.manager.setRecording(0, true);
		box.manager.raiseTuneError(4, 0);
		idle();
		assertNull(started(guide));
		// Once both tuners record, the same tune error sends the guide to live preview with
		// CURRENT_MESSAGE 1.
		box.manager.setRecording(1, true);
		box.manager.raiseTuneError(4, 0);
		idle();
		Intent live = started(guide);
		assertEquals("jp.ixneno.livepreview.LivePreviewActivity", live.getComponent().getClassName());
		assertEquals(1, live.getIntExtra("CURRENT_MESSAGE", -1));

		box.manager.removeDrive(1);
		// The unmount broadcast makes the guide read free space again, so drive 2 now reads なし.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/usbhost1")));
		idle();
		assertEquals("なし", text(guide, R.id.hdd2_free));
	}

	/** Events of channel index 2 turned into button params, with the guide showing start..end. */
	private static List<EventButtonParam> params(EpgViewerActivity guide, int start, int end, int[][] times) {
		// startTime and endTime bound the span the params are made for; setting them directly lets
		// each case choose its span without scrolling.
		ReflectionHelpers.setField(guide, "startTime", start);
		ReflectionHelpers.setField(guide, "endTime", end);
		SaganoEventInfo[] events = new SaganoEventInfo[times.length];
		for (int i = 0; i < times.length; i++) {
			events[i] = new SaganoEventInfo();
			events[i].setEventId(i + 1);
			events[i].setStartTime(start + times[i][0]);
			events[i].setEndTime(start + times[i][1]);
		}
		ArrayList<EventButtonParam> list = new ArrayList<EventButtonParam>();
		// The arguments are column 0, channel index 2, the list to fill, an empty channel, the
		// events and false; params are appended to list.
		ReflectionHelpers.callInstanceMethod(guide, "CreateEventParams",
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 2),
				ClassParameter.from(ArrayList.class, list), ClassParameter.from(SaganoChannelInfo.class, new SaganoChannelInfo()),
				ClassParameter.from(SaganoEventInfo[].class, events), ClassParameter.from(boolean.class, false));
		return list;
	}

	/** Each param as height, or as -height for a blank filler. */
	private static List<Integer> heights(List<EventButtonParam> list) {
		List<Integer> heights = new ArrayList<Integer>();
		for (EventButtonParam p : list) {
			// Negating filler heights lets one list of numbers show both the kind and the size of
			// each param.
			heights.add(p.getId() == -1 ? -p.getCurrentHeight() : p.getCurrentHeight());
		}
		return heights;
	}

	@Test
	public void buttonHeightsFollowEndTimesWithFillersSkipsAndMinimumSizes() {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		// 6000 * 60 minutes falls on a whole hour, so hour boundaries lie at multiples of 60 from
		// it.
		int hour = 6000 * 60;

		// 重なる番組は飛ばし、最初の番組の前と間の空きは空のボタン、10分の番組は最小の25
		List<EventButtonParam> list = params(guide, hour, hour + 600, new int[][] { { 30, 90 }, { 60, 120 }, { 150, 160 } });
		// Trace: filler 0 to 60 (150), event 60 to 120 (150), filler 120 to 150 (75), then the
		// 10-minute event (25); the event from 30 to 90 does not appear.
		assertEquals(Arrays.asList(-150, 150, -75, 25), heights(list));
		assertEquals(302, list.get(1).getId());
		assertEquals(hour + 120, list.get(2).eventInfo.getStartTime());
		assertEquals(hour + 150, list.get(2).eventInfo.getEndTime());

		// 短い番組は同じ30分枠で終わる前の番組から高さを借りる: 下端は終了時刻に揃う
		list = params(guide, hour, hour + 600, new int[][] { { 0, 50 }, { 50, 55 }, { 55, 120 } });
		// The 5-minute event would be 12.5, so it takes the minimum 25 by borrowing 12.5 from the
		// 50-minute one (125 down to 112.5, shown 112); 65 minutes is 162.5, shown 163, and the
		// three add up to 300, which is 120 minutes.
		assertEquals(Arrays.asList(112, 25, 163), heights(list));

		// 表示開始前に始まる番組は開始からの高さ、表示終了で切り、その後の番組は作らない
		list = params(guide, hour + 30, hour + 630, new int[][] { { -60, 30 }, { 570, 660 }, { 660, 700 } });
		// The span starts at hour + 30: the first event ends 30 minutes into it (75), the next
		// filler runs from hour + 60 to the hour at hour + 120 (150), the event from 570 is cut at
		// 600 (75), and the one from 660 is left out.
		assertEquals(75, (int) heights(list).get(0));
		assertEquals(-150, (int) heights(list).get(1));
		assertEquals(75, (int) heights(list).get(heights(list).size() - 1));
		int total = 0;
		for (int h : heights(list)) {
			total += Math.abs(h);
		}
		// The heights must fill the whole span: 600 minutes at 2.5 per minute is 1500.
		assertEquals(600 * 150 / 60, total);
	}

	@Test
	public void blankFillersAreCutAtHourBoundaries() {
		EpgViewerActivity guide = open(EpgViewerActivity.class);
		int hour = 6000 * 60;
		ArrayList<EventButtonParam> list = new ArrayList<EventButtonParam>();
		// Each call appends the fillers for one range to the same list.
		for (int[] range : new int[][] { { 40, 190 }, { 70, 100 }, { 100, 100 } }) {
			ReflectionHelpers.callInstanceMethod(guide, "CreateEventParamDummy",
					ClassParameter.from(ArrayList.class, list), ClassParameter.from(SaganoChannelInfo.class, new SaganoChannelInfo()),
					ClassParameter.from(int.class, hour + range[0]), ClassParameter.from(int.class, hour + range[1]));
		}
		// 40分から150分: 次の正時までの20分、2時間、残りの10分; 1時間に満たない30分は1つ; 0分は無し
		assertEquals(Arrays.asList(-50, -150, -150, -25, -75), heights(list));
		// Starts and ends follow the list order: the first range's four pieces, then 70 to 100;
		// the empty range adds nothing.
		int[] starts = { 40, 60, 120, 180, 70 };
		int[] ends = { 60, 120, 180, 190, 100 };
		for (int i = 0; i < starts.length; i++) {
			assertEquals(-1, list.get(i).eventInfo.getEventId());
			assertEquals(hour + starts[i], list.get(i).eventInfo.getStartTime());
			assertEquals(hour + ends[i], list.get(i).eventInfo.getEndTime());
		}
	}

	@Test
	public void aGuideThatCannotReadTheTunerClosesAtOnce() {
		// If getLastLivePreview fails, onCreate must finish the activity and leave nothing to
		// unbind.
		failing("getLastLivePreview");
		closesAtCreate(EpgViewerActivity.class);
	}
}
