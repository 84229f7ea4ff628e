/*
 * Adapts a list or array of SaganoChannelInfo items to rows that show a formatted channel number
 * and a channel name, for both the closed view and the drop-down list of a selector widget.
 * getView and getDropDownView build rows the same way: they reuse the recycled row when one is
 * passed in, otherwise they inflate combo_box_2item from the Activity's inflater, and then fill
 * its channel_no and channel_name text views. Channel numbers go through
 * DateFormatUtil.formatChannelNo, which uses the item's type to choose the format.
 */
package jp.ixneno.media;

import android.app.Activity;
import android.app.SaganoChannelInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ChannelInfoAdapter extends ArrayAdapter<SaganoChannelInfo> {

	private String TAG = "ChannelInfoAdapter";
	/**
	 * Kept as an Activity rather than a plain Context because getLayoutInflater is taken from it
	 * whenever a row must be inflated.
	 */
	private Activity context;

	
	public ChannelInfoAdapter(Activity context, int textViewResourceId, List<SaganoChannelInfo> objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
	}

	public ChannelInfoAdapter(Activity context, int textViewResourceId, SaganoChannelInfo[] objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		Log.i(TAG, "getView : " + position );
        View rowView = convertView;
        
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated without a parent, so the row is not attached here; the list that called
            // getView attaches the returned view itself.
            rowView = inflater.inflate(R.layout.combo_box_2item, null);
        }

        SaganoChannelInfo channelInfo = getItem(position);
        
        TextView channelNoView = (TextView) rowView.findViewById(R.id.channel_no);
        TextView channelNameView = (TextView) rowView.findViewById(R.id.channel_name);
        // A null item still writes empty text, so a reused row never keeps the previous item's
        // values.
        if ( channelInfo != null ) {
            // set value into textview
        	channelNoView.setText( DateFormatUtil.formatChannelNo(channelInfo.getType(), channelInfo.getChannelNo()) );
        	channelNameView.setText( channelInfo.getChannelName() );
        } else {
            // set value into textview
        	channelNoView.setText( "" );
        	channelNameView.setText( "" );
        }
        
        return rowView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		// Builds the row exactly as getView does, so the drop-down entries look the same as the
		// selected entry.
		Log.i(TAG, "getDropDownView : " + position );
        View rowView = convertView;
        
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.combo_box_2item, null);
        }

        SaganoChannelInfo channelInfo = getItem(position);
        
        TextView channelNoView = (TextView) rowView.findViewById(R.id.channel_no);
        TextView channelNameView = (TextView) rowView.findViewById(R.id.channel_name);
        if ( channelInfo != null ) {
            // set value into textview
        	channelNoView.setText( DateFormatUtil.formatChannelNo(channelInfo.getType(), channelInfo.getChannelNo()) );
        	channelNameView.setText( channelInfo.getChannelName() );
        } else {
            // set value into textview
        	channelNoView.setText( "" );
        	channelNameView.setText( "" );
        }
        
        return rowView;
	}

}
