/*
 * Shows the courses from a search response as a list and lets the user add one to the activity's
 * My Courses list. The JSON response string arrives in the fragment's arguments under
 * "result_data". onCreate parses it, and generateList copies each entry's "coursename" into
 * mItems, which onViewCreated hands to the list adapter. Tapping a row asks for confirmation, and
 * YES passes that row's name to the hosting CourseConnectActivity.
 */
package com.valdenex.mobileapp.courseconnect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseSearchFragment extends SherlockListFragment {
	public static final String TAG = "courseFragment";
    private final List<String> mItems = new ArrayList<String>();	
    JSONObject resultData = null;
    JSONArray dataArray = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Arguments are set only when the activity has a response bundle to pass; without them the
    	// list stays empty.
    	if (getArguments() != null)
    	{
    		
	    	Bundle mBundle = this.getArguments();
	    	try 
			{
				resultData = new JSONObject(mBundle.getString("result_data"));
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
			generateList();
    	}
        super.onCreate(savedInstanceState);    
        // Retaining the instance keeps mItems through configuration changes, so onCreate does not
        // run again to rebuild the list.
        setRetainInstance(true);
    }
    
    public void generateList() 
	{
		dataArray = new JSONArray();
		JSONObject dataObject = new JSONObject();
		
		try {
			dataArray = resultData.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++)
				{
					dataObject = dataArray.getJSONObject(i);
					// Each entry must be an object with a "coursename" string. A missing key
					// throws, and the rest of the array is skipped while the names already added
					// stay in the list.
					mItems.add(i, dataObject.getString("coursename"));
				}
			} catch (JSONException e) 
			{
				e.printStackTrace();
				
			}
	}
    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("result_data")))
		{
			Log.d(TAG, savedInstanceState.get("result_data").toString());
		}

		return inflater.inflate(R.layout.course_list_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setListAdapter(new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, mItems));  
		
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mItems.clear();
	}
 
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getSherlockActivity());
    	alertDialog.setTitle("Add to My Courses");
    	alertDialog.setMessage("Would you like to add this course to your list?");
    	// The tapped position matches the mItems index because the adapter shows that list in
    	// order.
    	alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((CourseConnectActivity) getSherlockActivity()).generateCourseList(mItems.get(position));
			}
		});
    	
    	alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
			}
		});
    	
    	alertDialog.show();
		super.onListItemClick(l, v, position, id);
	}
}
