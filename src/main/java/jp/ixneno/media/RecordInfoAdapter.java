/*
 * Binds each SaganoRecordInfo held by the ArrayAdapter to one list row. getView reuses or inflates
 * a record_list_item row, then fills its date, start-to-end time, channel name and title from the
 * item at the given position. The items live in the ArrayAdapter superclass, and the Activity is
 * kept only for its layout inflater.
 */
package jp.ixneno.media;

import android.app.Activity;
import android.app.SaganoRecordInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * @class	RecordInfoAdapter
 * @brief	録画済番組一覧のリストビューに表示するデータのアダプタークラス
 * @note	RecordInfoクラスを、リストビューに与えるアダプタクラス
 * 			録画済番組一覧に表示される、[番組の録画済日付][録画済時間][局名][番組タイトル]を取得，表示する
 */
public class RecordInfoAdapter extends ArrayAdapter<SaganoRecordInfo> {

	private String		TAG = "RecordInfoAdapter";

	/**
	 * Kept as an Activity rather than a plain Context because getView calls getLayoutInflater on
	 * it.
	 */
	private Activity	context;

	public RecordInfoAdapter(Activity context, int textViewResourceId, List<SaganoRecordInfo> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	public RecordInfoAdapter(Activity context, int textViewResourceId, SaganoRecordInfo[] objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// A recycled row already has this layout, so inflation happens only when the list supplies
		// no view to reuse.
		if (rowView == null) {
			rowView = context.getLayoutInflater().inflate(R.layout.record_list_item, null);
		}

		SaganoRecordInfo recordInfo = getItem(position);

		int start = recordInfo.getStartTime();
		int end = recordInfo.getEndTime();

		TextView rec_date = (TextView)rowView.findViewById(R.id.rec_date);
		rec_date.setText(DateFormatUtil.formatDate(start));

		TextView rec_time = (TextView)rowView.findViewById(R.id.rec_time);
		String record_time = DateFormatUtil.formatTime(start);
		// The time cell reads start, then a full-width tilde separator, then end, with both ends
		// passed through the same formatTime call.
		record_time = record_time + " ～ ";
		record_time = record_time + DateFormatUtil.formatTime(end);
		rec_time.setText(record_time);

		TextView rec_channel = (TextView)rowView.findViewById(R.id.rec_channel);
		rec_channel.setText(recordInfo.getChannelName());

		TextView rec_title = (TextView)rowView.findViewById(R.id.rec_title);
		rec_title.setText(recordInfo.getTitle());

		return rowView;
	}

}
