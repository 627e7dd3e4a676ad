package com.valdenex.mobileapp.courseconnect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts both screens in one fragment container: the course list (isCourseList true, main_menu, a
 * single My Courses tab) and the teacher or course search list (search_menu, Teachers and Courses
 * tabs).
 */
@SuppressLint("NewApi")
public class CourseConnectActivity extends SherlockFragmentActivity {
	
	/**
	 * Sent to JsonWrapper as "do", and also chooses which search fragment startSearchListFragment
	 * shows. The tab listener sets it from the tab text.
	 */
	public String action = "search_teachers";
	private String userId = "";
	private JSONObject data = new JSONObject();
	private String userToken = "";
	
	
	private boolean isCourseList = false;
	private boolean isSearchMenu = false;
	private boolean isFirst = true;
	
	private List<String> mItems = new ArrayList<String>();
	
	
	//	This receiver gets the response broadcast by the JsonWrapper
	//service and uses it to start the search list fragments
	//with the help of the startSearchListFragment() function below.
	private ResponseReceiver receiver;
	public class ResponseReceiver extends BroadcastReceiver 
	{
		/**
		 * JsonWrapper sets this same action on its response broadcast, so the two strings must
		 * stay equal.
		 */
		public static final String ACTION_RESP = "com.mamlambo.intent.action.MESSAGE_PROCESSED";
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
				// The latest response is kept so that the first options item selection can show it
				// again.
				mBundle = intent.getExtras();
				startSearchListFragment(mBundle, false);
		}
	}		
	Bundle mBundle;
	
	Bundle courseBundle;
	@SuppressWarnings("unused")
	private static final String TAG = "CourseConnectActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		//	Register a broadcast receiver so that the data sent
		//by our IntentService can be used to put up a fragment on the UI
		IntentFilter filters = new IntentFilter(ResponseReceiver.ACTION_RESP);
		filters.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filters); 
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();		
        
        // The lookup by tag stops a second course list being added when the activity is recreated
        // with its fragments restored.
        Fragment courseList = getSupportFragmentManager().findFragmentByTag("coursesList");
        if (courseList == null) {
            courseList = new CourseListFragment();
            ft.addToBackStack(null)
            .add(R.id.fragment_container, courseList, "coursesList")
            .commit();
        }
        
        findViewById(R.id.search_bar_container).setVisibility(View.GONE);
        isCourseList = true;
        
        search_field = (EditText) findViewById(R.id.search_input);
        
        // Gets called back whenever the searchbar has a  
        //	keypress on the softkeyboard and will determine if
        //it was the search key and then start the search service.
        search_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	
                	try
                	{
                		//	Store the search term for the request
                		data.put("searchterm", search_field.getText());
                	}catch(JSONException jsone)
                	{ jsone.printStackTrace(); }
                	startService();
                	
                    handled = true;
                }
                return handled;
			}
		});
	}
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() 
	{ 
		// bar stays null until onCreateOptionsMenu has run at least once.
		if (bar != null) 
		{
			if (bar.getTabCount() > 0)
				bar.removeAllTabs();
		}
		super.onResume();
	}
	

	private ActionBar bar; 
	private ActionBar.Tab teachersTab;
	private ActionBar.Tab coursesTab;
	private ActionBar.Tab myCoursesTab;
	private EditText search_field;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		//	Inflate the course menu or the search menu depending on the current list
		if(isCourseList){
			inflater.inflate(R.menu.main_menu, menu);
			isSearchMenu = false;
		}
		else
		{
			inflater.inflate(R.menu.search_menu, menu);
			isSearchMenu = true;
		}
		//	ATTACH THE TABS TO THE ACTIONBAR
		bar = getSupportActionBar();
			
        //	identify the action bar as the navigation type for tabs
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);  

        // Sets the search action from the text of the selected tab
        ActionBar.TabListener tabListener = new ActionBar.TabListener() 
        {
   			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) { 
   				// These strings must match the setText calls below. Selecting "My Courses" leaves
   				// action unchanged.
   				if (tab.getText().equals("Courses")){
   					action = "search_courses";
   				}
   				if (tab.getText().equals("Teachers")){
   					action = "search_teachers";
   				}
   			}
   			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
   			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
        };
        
        //	Add Tabs to the Actionbar Programmatically
        teachersTab = bar.newTab();
        coursesTab = bar.newTab();
        myCoursesTab = bar.newTab();
        teachersTab.setText("Teachers");
        coursesTab.setText("Courses");
        myCoursesTab.setText("My Courses");
        
        // and the set the tab listener 
        myCoursesTab.setTabListener(tabListener);
        teachersTab.setTabListener(tabListener);
        coursesTab.setTabListener(tabListener);
        
        // Each menu rebuild makes new tab objects, so the tab is added only while the bar is
        // empty. Otherwise every rebuild would add another My Courses tab.
        if (bar.getTabCount() == 0)
        {
        	bar.addTab(myCoursesTab);
        }
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   // Only the first selection shows the last response and adds a back stack entry. mBundle is
	   // null if no response has arrived yet.
	   if(isFirst){
		   isFirst = false;
		   startSearchListFragment(mBundle, true);
		   findViewById(R.id.search_bar_container).setVisibility(View.VISIBLE);
		   
		   
	   }
	   Toast.makeText(this, "Add Courses", Toast.LENGTH_SHORT).show();
	   // isSearchMenu means search_menu is inflated, so this item runs a search with the current
	   // field text.
	   if(isSearchMenu)
	   {
		   findViewById(R.id.search_bar_container).setVisibility(View.VISIBLE);
		   try {
			   //	Store the search term for the request
			   data.put("searchterm", search_field.getText());
		   } catch (JSONException e) {
			   
			   e.printStackTrace();
			   
			}
		   startService();
		   isSearchMenu = true;
		   
		   
	   }
	   else{
	   // Fewer than two tabs means the bar still has the course-list tab, which is swapped for
	   // Teachers and Courses.
	   if (bar.getTabCount() < 2) 
	   	{
	   	bar.removeAllTabs();
	   	bar.addTab(teachersTab);
	   	bar.addTab(coursesTab); 
	   	}
	   	isCourseList = false;
		isSearchMenu = false;
		// This re-runs onCreateOptionsMenu, which now inflates search_menu because isCourseList is
		// false.
		invalidateOptionsMenu();
	   }
		return true;
		}
	
	@Override
	public void onBackPressed() {
		// The course list is the first screen, so back finishes the activity here.
		if (isCourseList) 
		{
			bar.removeAllTabs();
			isCourseList = false;
			//	The course list is the first screen: leave it
			finish();
			return;
		} 
		
			else if (!isCourseList) 
			{
				// Leaving search rebuilds the course list from courseBundle, which holds every
				// course added through generateCourseList. super.onBackPressed() still runs after
				// this branch.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// re-generate the list  
				CourseListFragment courseList = new CourseListFragment();
				courseList.setArguments(courseBundle);
				ft.replace(R.id.fragment_container, courseList, "coursesList").commit();
				
				// Set searchbar to GONE			
				findViewById(R.id.search_bar_container).setVisibility(View.GONE);
				bar.removeAllTabs();
				if (bar.getTabCount() == 0)
				{
					bar.addTab(myCoursesTab);
				}
				isCourseList = true;
				invalidateOptionsMenu();
			} 
		
		super.onBackPressed();
	}
	
	private void startService()
	{
		Intent i = new Intent(this, JsonWrapper.class);
		// These extra keys must match the ones JsonWrapper.onHandleIntent reads.
		i.putExtra("do", action);
		i.putExtra("for",userId );
		i.putExtra("with", data.toString());
		i.putExtra("token", userToken);
		Log.d(TAG, "About to start the JsonWrapper Service");
		startService(i);
	}
	
	public String getAction(){
		return this.action;
	}
	
	//	Generates the string list that forms the foundation of the 
	//list fragments. This is only used for the Course List.
	public void generateCourseList(String item) 
	{
		// Each call appends one item. A fresh bundle wraps the whole list, for example two adds
		// give a bundle holding both names. The cast holds because mItems is created as an
		// ArrayList.
		mItems.add(item);
		courseBundle = new Bundle();
		courseBundle.putStringArrayList("courseList", (ArrayList<String>) mItems);
	}
	
	public void startSearchListFragment(Bundle bundle, boolean first)
	{		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fragment = null;
	if (action.equals("search_teachers")) 
	{
		
		fragment = getSupportFragmentManager().findFragmentByTag(TeacherSearchFragment.TAG);
		if (fragment == null) fragment = new TeacherSearchFragment();
	
	} else if (action.equals("search_courses"))
	{
		
		fragment = getSupportFragmentManager().findFragmentByTag(CourseSearchFragment.TAG);
		if (fragment == null) fragment = new CourseSearchFragment();
		
	}
	// With a null bundle the fragment keeps whatever arguments it already had.
	if (bundle != null)
	{
		fragment.setArguments(bundle);
	}
	
	// Only the first search adds a back stack entry. Later responses replace the list in place.
	if (first)
	{
		ft.addToBackStack(null);
	}
	
	ft.replace(R.id.fragment_container, fragment, "coursesList").commit();
		
	}
	
}
