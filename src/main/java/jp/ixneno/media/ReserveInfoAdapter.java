/*
 * Binds each SaganoReserveInfo in the ArrayAdapter to one list row, in the same way as the
 * recorded-program adapter. getView reuses or inflates a record_list_item row, then writes the
 * date, start-to-end time, channel name and title of the item at the given position. Each call
 * also logs that position under TAG. The Activity is kept only for its layout inflater.
 */
package jp.ixneno.media;

import android.app.Activity;
import android.app.SaganoReserveInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * @class	ReserveInfoAdapter
 * @brief	録画予約番組一覧のリストビューに表示するデータのアダプタークラス
 * @note	ReserveInfoクラスを、リストビューに与えるアダプタクラス
 * 			録画予約番組一覧に表示される、[番組の録画済日付][録画済時間][局名][番組タイトル]を取得，表示する
 */
public class ReserveInfoAdapter extends ArrayAdapter<SaganoReserveInfo> {

	private String		TAG = "ReserveInfoAdapter";

	private Activity	context;

	public ReserveInfoAdapter(Activity context, int textViewResourceId, List<SaganoReserveInfo> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	public ReserveInfoAdapter(Activity context, int textViewResourceId, SaganoReserveInfo[] objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Runs on every row bind, so scrolling emits one info line for each position shown.
		Log.i(TAG, "getView : " + position);
		View rowView = convertView;

		if (rowView == null) {
			// Reservation rows use the recorded-program row layout, which is why the view ids
			// below carry the rec_ prefix.
			rowView = context.getLayoutInflater().inflate(R.layout.record_list_item, null);
		}

		SaganoReserveInfo reserveInfo = getItem(position);

		int start = reserveInfo.getStartTime();
		int end = reserveInfo.getEndTime();

		TextView rec_date = (TextView)rowView.findViewById(R.id.rec_date);
		rec_date.setText(DateFormatUtil.formatDate(start));

		TextView rec_time = (TextView)rowView.findViewById(R.id.rec_time);
		String record_time = DateFormatUtil.formatTime(start);
		record_time = record_time + " ～ ";
		record_time = record_time + DateFormatUtil.formatTime(end);
		rec_time.setText(record_time);

		TextView rec_channel = (TextView)rowView.findViewById(R.id.rec_channel);
		rec_channel.setText(reserveInfo.getChannelName());

		TextView rec_title = (TextView)rowView.findViewById(R.id.rec_title);
		rec_title.setText(reserveInfo.getTitle());

		return rowView;
	}

}
