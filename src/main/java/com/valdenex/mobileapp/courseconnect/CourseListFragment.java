/*
 * Shows a list of course names handed to the fragment in its arguments. onCreate copies the
 * "courseList" strings into mItems, onCreateView inflates course_list_fragment, and onViewCreated
 * wraps mItems in an ArrayAdapter, so the list shows whatever was copied before the view existed.
 */
package com.valdenex.mobileapp.courseconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

/*
 * Class CourseListFragment: the "My Courses" list.
 * 
 *  It shows the string list "courseList" of the Bundle that
 *  CourseConnectActivity.generateCourseList() builds, or nothing without one.
 * 
 */
public class CourseListFragment extends SherlockListFragment {
    /**
     * Filled only in onCreate, then given to the adapter as its backing list, so each string
     * becomes one row.
     */
    private final List<String> mItems = new ArrayList<String>();
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Read before super.onCreate; with no arguments mItems stays empty and the list has no
    	// rows.
    	if (getArguments() != null)
    	{
    		mItems.addAll(getArguments().getStringArrayList("courseList"));
    	}
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.course_list_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Built here because setListAdapter needs the ListView from the inflated layout;
		// android.R.id.text1 is the TextView in simple_list_item_1 that each string fills.
		setListAdapter(new ArrayAdapter<String>(getSherlockActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, mItems));  
		
	}
}
