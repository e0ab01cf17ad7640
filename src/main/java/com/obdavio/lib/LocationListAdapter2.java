/*
 * Binds each order record, a map of string fields, to a reusable row view. The row shows pickup,
 * destination, a styled comment, a zero-padded order number and an optional minute difference. The
 * keys read are from, to, comment, pass, postUserId, min_diff and state, and a state of "inactive"
 * switches the row to a dark color scheme.
 */
package com.obdavio.lib;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbenia.fasttaxi.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LocationListAdapter2 extends BaseAdapter {
	/**
	 * Read by every getView call; setNewList swaps it without calling notifyDataSetChanged, so
	 * redrawing is left to the caller.
	 */
	protected ArrayList<LinkedHashMap<String,Object>> list;
	private LayoutInflater inflater;
	
	public LocationListAdapter2(Context context, ArrayList<LinkedHashMap<String,Object>> theList) {
    	list = theList;
        inflater = LayoutInflater.from(context);
    }
	
	public void setNewList(ArrayList<LinkedHashMap<String,Object>> theList) {
    	list = theList;
    }
    
    public int getCount() {
        return list.size();
    }
    
    public Object getItem(int position) {
        return list.get(position);
    }
    
    /**
     * Row ids are only positions, so they change meaning when the list is replaced.
     */
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
        
        // A recycled row is reused as it is, so every field and color below is set again for each
        // position.
        if (v == null) {
        	v = inflater.inflate(R.layout.list_cell_input2, null);
        }
        
        LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.listCellInputLinearLayout);
        
        // Positions past the end of the list return the row untouched.
        if(position < list.size()) {
        	LinkedHashMap<String,Object> theRecord = list.get(position);
        	
        	String fromStr = "";
	        TextView fromText = (TextView) v.findViewById(R.id.textViewCellInputFrom);
	        fromStr = (String) theRecord.get("from");
	        // A missing or empty endpoint falls back to the unknown string.
	        if(fromStr == null || fromStr.equals(""))
	        	fromStr = v.getResources().getString(R.string.unknown);
	        fromText.setText(fromStr);
	        
	        String toStr = "";
	        TextView toText = (TextView) v.findViewById(R.id.textViewCellInputTo);
	        toStr = (String) theRecord.get("to");
	        if(toStr == null || toStr.equals(""))
	        	toStr = v.getResources().getString(R.string.unknown);
	        toText.setText(toStr);
	        
	        String commentStr = "";
	        TextView commentText = (TextView) v.findViewById(R.id.textViewCellInputComment);
	        commentStr = (String) theRecord.get("comment");
	        
	        String passStr = (String) theRecord.get("pass");
	        
	        // A non-empty pass value is put in front with the order_form_loc_middle label, joined
	        // by non-breaking spaces because Html.fromHtml collapses runs of plain spaces.
	        if(passStr != null && !passStr.equals("")) {
	        	commentStr = v.getContext().getText(R.string.order_form_loc_middle) + "&nbsp;" + passStr + "&nbsp;&nbsp;&nbsp;" + commentStr;
	        }
	        
	        // Commas become three non-breaking spaces, then every match of the tunnel_red text,
	        // used as a regular expression, is wrapped in a red font tag.
	        commentStr = commentStr.replace(",", "&nbsp;&nbsp;&nbsp;");
	        commentStr = commentStr.replaceAll(v.getResources().getString(R.string.tunnel_red), "<font color=\"red\">" + v.getResources().getText(R.string.tunnel_red) + "</font>");
	        
	        Log.d("commentStr", "commentStr=" + commentStr);

	        commentText.setText(Html.fromHtml(commentStr));
	        
	        String postUserId = (String) theRecord.get("postUserId");
	        TextView orderText = (TextView) v.findViewById(R.id.textViewOrderNumber);
	        // Example: postUserId "42" parses to 42 and formats as "#00042"; values longer than
	        // five digits print in full, and a non-numeric value throws NumberFormatException.
	        int orderId = Integer.parseInt(postUserId);
	        postUserId = String.format("#%05d",orderId);
	        orderText.setText(postUserId);
	        
	        String minDiff = (String) theRecord.get("min_diff");
	        TextView minDiffText = (TextView) v.findViewById(R.id.textViewTimeDiff);
	        // GONE rather than INVISIBLE lets the row close up when min_diff is missing or empty.
	        if(minDiff != null && minDiff.length() > 0) {
	        	minDiffText.setVisibility(View.VISIBLE);
	        	minDiffText.setText(minDiff + v.getResources().getString(R.string.min_diff));
	        } else
	        	minDiffText.setVisibility(View.GONE);
	        
	        String state = (String) theRecord.get("state");
	        // Both branches set the background and all four text colors, so a recycled row never
	        // keeps the previous record's scheme; the time-difference text is not recolored.
	        if(state != null && state.equals("inactive")) {
	    		v.setBackgroundColor(v.getResources().getColor(R.color.black));
	    		
	    		fromText.setTextColor(v.getResources().getColor(R.color.white));
	    		toText.setTextColor(v.getResources().getColor(R.color.white));
	    		commentText.setTextColor(v.getResources().getColor(R.color.white));
	    		orderText.setTextColor(v.getResources().getColor(R.color.white));
	    	} else {
	    		v.setBackgroundColor(v.getResources().getColor(R.color.light_gray));
	    		
	    		fromText.setTextColor(v.getResources().getColor(R.color.black));
	    		toText.setTextColor(v.getResources().getColor(R.color.black));
	    		commentText.setTextColor(v.getResources().getColor(R.color.gray));
	    		orderText.setTextColor(v.getResources().getColor(R.color.gray));
	    	}
        }
        
        return v;
	}
}
