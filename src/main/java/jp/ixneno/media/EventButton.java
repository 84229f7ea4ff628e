/*
 * A button that shows one program event in a schedule grid: its height comes from the
 * EventButtonParam, its background from the event's category, and its text from the start time and
 * title. The constructor copies the channel and event info from the param, formats the times,
 * picks the frame and then sets the text through updateImage. When the event's reserveId is
 * nonzero, onDraw paints bmp in the top-left corner under the text. The width is fixed at 222, and
 * setMargin can change only the top margin.
 */
package jp.ixneno.media;

import android.app.SaganoChannelInfo;
import android.app.SaganoEventInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventButton extends Button {
	
	/**
	 * Category ids matched in eventFrame; any other value falls through to the last frame.
	 */
	private static final int NEWS = 0, SPORTS = 1, INFOMATION = 2, DRAMA = 3, MUSIC = 4;
	private static final int VARIETY = 5, MOVIE = 6, ANIME = 7, DOCUMENTARY = 8;
	private static final int THEATER = 9, EDUCATION = 10, WELFARE = 11;
	private static final int TEXT_SIZE = 15;
	private Context context;
	private Bitmap bmp = null;
	public EventButtonParam param = null;
	public SaganoChannelInfo channelInfo;
	public SaganoEventInfo eventInfo;
	public String startTime = "";
	public String endTime = "";
	public String date = "";
	/**
	 * Recomputed by updateImage from the event's reserveId and read by onDraw.
	 */
	public boolean reserve = false;

	private int margin = 0;	

	public EventButton(Context context, Bitmap bmp, EventButtonParam param) {
		super(context);
		this.context = context;
		this.bmp = bmp;
		this.param = param;
		this.setTextSize(TEXT_SIZE);
		this.setGravity(Gravity.LEFT | Gravity.TOP);
		this.setTextColor(Color.WHITE);
		
		// This height has already been raised to at least 30 by EventButtonParam.
		this.setHeight(param.getCurrentHeight());

		int id = param.getId();
		// -1 is the param's default, meaning no id was assigned, so the view keeps its own id.
		if (id != -1) {
			this.setId(id);
		}

		this.channelInfo = param.channelInfo;
		this.eventInfo = param.eventInfo;

		// 番組が存在しない場合
		if (eventInfo.getEventId() == -1) {
			this.startTime = "";
			this.endTime = "";
			this.date = "";
		}else{
			this.startTime = formatTime(eventInfo.getStartTime());
			this.endTime = formatTime(eventInfo.getEndTime());
			// getStartTime is in minutes and is scaled to milliseconds here, while the time
			// strings are built from the raw minute values.
			this.date = formatDate(eventInfo.getStartTime() * 60L * 1000L);
		}

		int resId = eventFrame(eventInfo.getCategoryId());
		this.setBackgroundResource(resId);

		// Must run after startTime is set, because it builds the text from it.
		updateImage();
		
		// Replaces any layout params with a fixed width of 222 and the event's height, with no
		// margins; setMargin later rebuilds them with a top margin.
		LinearLayout.LayoutParams lastTxtParams = new LinearLayout.LayoutParams(222,param.getCurrentHeight());		
		lastTxtParams.setMargins(0, 0, 0, 0);
		this.setLayoutParams(lastTxtParams);		
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
		
		// Builds new params instead of editing the current ones, so the width resets to 222 and
		// the height is read from the param again.
		LinearLayout.LayoutParams lastTxtParams = new LinearLayout.LayoutParams(222,param.getCurrentHeight());		
		lastTxtParams.setMargins(0, margin, 0, 0);
		this.setLayoutParams(lastTxtParams);
	}

	public void updateImage() {
		String text;
		
		if (eventInfo.getReserveId() != 0) {
			reserve = true;
		}else{
			reserve = false;
		}
		
		// The four leading spaces shift the text right in the reserved case, where onDraw paints
		// bmp at (4,5).
		if (reserve) {
			text = "    " + startTime + "  " + eventInfo.getTitle();
			this.setText(text);
		}else{
			text = startTime + "  " + eventInfo.getTitle();
			this.setText(text);
		}
	}

	private int eventFrame(int category) {
		int frameId;
		
		// Checked before the category, so a missing event always gets the dummy frame whatever its
		// category id.
		if (eventInfo.getEventId() == -1){
			frameId = R.drawable.epg_dummy_action;
			return  frameId;
		}
		
		switch (category) {
		case NEWS:
			frameId =  R.drawable.epg_01_news_action;
			break;
		case SPORTS:
			frameId =  R.drawable.epg_02_sports_action;
			break;
		case INFOMATION:
			frameId =  R.drawable.epg_03_infomation_action;
			break;
		case DRAMA:
			frameId =  R.drawable.epg_04_drama_action;
			break;
		case MUSIC:
			frameId =  R.drawable.epg_05_music_action;
			break;
		case VARIETY:
			frameId =  R.drawable.epg_06_variety_action;
			break;
		case MOVIE:
			frameId =  R.drawable.epg_07_movie_action;
			break;
		case ANIME:
			frameId =  R.drawable.epg_08_anime_action;
			break;
		case DOCUMENTARY:
			frameId =  R.drawable.epg_09_documentary_action;
			break;
		case THEATER:
			frameId =  R.drawable.epg_10_theater_action;
			break;
		case EDUCATION:
			frameId =  R.drawable.epg_11_education_action;
			break;
		case WELFARE:
			frameId =  R.drawable.epg_12_welfare_action;
			break;
		default:
			frameId =  R.drawable.epg_13_last_action;
		}

		return frameId;
			
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (reserve) {
			// Drawn before super.onDraw, so the button's text is painted over the bitmap.
			canvas.drawBitmap(bmp, 4, 5, new Paint());
		}
		super.onDraw(canvas);
	}

	// 時間を作成する
	private String formatTime(int datetime) {
		// Unlike DateFormatUtil.formatTime, zero gets no special case: 0 becomes 540 minutes and
		// is shown as 09:00.
		int minutes = (datetime + 9 * 60) % 1440; // 1440 = 24 * 60
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}
	
	// 日付を作成する
	private String  formatDate(long datetime){
		// Expects milliseconds, so the caller scales minutes first.
		SimpleDateFormat sdf = new SimpleDateFormat("M月 d日 (E)");
		return sdf.format(new Date(datetime));
	}
}
