/*
 * Drives CourseConnectActivity through Robolectric as a user would, against a local HTTP server
 * from stubs.StudyPortal started once for the whole class. Each test launches the activity from
 * the package's launch intent, clicks action bar views, types into search_input, and taps list
 * rows and dialog buttons. The activity does not reach the network inside the test: runJsonWrapper
 * takes the service Intent the activity started, runs JsonWrapper by hand, then idles the main
 * looper so its reply is delivered. Assertions read the fragment in fragment_container, the action
 * bar tabs and the list adapters' items.
 */
package com.valdenex.mobileapp.courseconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StudyPortal;

//	The app's jobs, from CourseConnectActivity as the manifest
//starts it, against the study portal's stand-in in stubs/;
//the action bar's menu items are clicked by their views
@RunWith(RobolectricTestRunner.class)
public class CourseConnectActivityTest {

	/**
	 * Shared by every test; port 0 lets the OS choose a free port, which pointJsonWrapperAt reads
	 * back.
	 */
	private static HttpServer portal;
	private Intent start;
	/**
	 * Kept so tests can recreate, pause and resume the same activity.
	 */
	private ActivityController<CourseConnectActivity> controller;
	private CourseConnectActivity activity;

	@BeforeClass
	public static void startPortal() throws IOException {
		portal = StudyPortal.start(0);
	}

	@AfterClass
	public static void stopPortal() {
		portal.stop(0);
	}

	@Before
	public void launch() {
		//	LocalBroadcastManager outlives a test: drop the last test's receivers
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Set again before every launch because portalErrorsBroadcastNothing points the property
		// at other servers.
		pointJsonWrapperAt(portal);
		start = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valdenex.mobileapp.courseconnect");
		// setup() runs create, start, resume and visible; the idle after it runs work posted to
		// the main looper, such as fragment transactions.
		controller = Robolectric.buildActivity(CourseConnectActivity.class, start).setup();
		activity = controller.get();
		idle();
	}

	@Test
	public void startShowsMyCourses() {
		assertEquals(CourseConnectActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(shown() instanceof CourseListFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.search_bar_container).getVisibility());
		assertEquals("My Courses", activity.getSupportActionBar().getSelectedTab().getText().toString());
		assertNotNull(activity.findViewById(R.id.add_courses));
	}

	@Test
	public void addCoursesShowsTheSearch() {
		addCourses();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_bar_container).getVisibility());
		// After Add courses the bar has two tabs, Teachers at index 0 and Courses at index 1,
		// which selectCoursesTab relies on.
		assertEquals(2, bar.getTabCount());
		assertEquals("Courses", bar.getTabAt(1).getText().toString());
		assertEquals("Teachers", bar.getSelectedTab().getText().toString());
		assertTrue(shown() instanceof TeacherSearchFragment);
		assertNotNull(activity.findViewById(R.id.search));
		assertNull(activity.findViewById(R.id.add_courses));
	}

	@Test
	public void searchTeachersListsTheMatchingNames() {
		addCourses();
		Intent started = search("ra");
		assertEquals("search_teachers", started.getStringExtra("do"));
		assertTrue(shown() instanceof TeacherSearchFragment);
		// Names come back in the order the server lists them, since StudyPortal keeps matches in
		// row order.
		assertEquals(Arrays.asList("Grace Hopper", "Edsger Dijkstra"), shownItems());
	}

	@Test
	public void searchCoursesFromTheMenuListsTheMatchingCourses() {
		addCourses();
		selectCoursesTab();
		((EditText) activity.findViewById(R.id.search_input)).setText("programming");
		activity.findViewById(R.id.search).performClick();
		Intent started = runJsonWrapper();
		assertEquals("search_courses", started.getStringExtra("do"));
		assertTrue(shown() instanceof CourseSearchFragment);
		assertEquals(Arrays.asList("Notes on Programming", "Structured Programming"), shownItems());

		// Pausing and resuming must keep the results already shown.
		controller.pause().resume();
		idle();
		assertEquals(Arrays.asList("Notes on Programming", "Structured Programming"), shownItems());
	}

	@Test
	public void searchWorksAfterARotation() {
		addCourses();
		// The old activity's views are gone, so add_courses is clicked again on the new instance
		// before searching.
		activity = controller.recreate().get();
		idle();
		addCourses();
		search("ada");
		assertEquals(Arrays.asList("Ada Lovelace"), shownItems());
	}

	@Test
	public void yesOnATeacherListsTheTeachersCourses() {
		addCourses();
		search("ace");
		tap(1, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// No leaves no service request queued; Yes on the same row below starts a course search
		// for that teacher and moves to the Courses tab.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		tap(1, DialogInterface.BUTTON_POSITIVE);
		Intent started = runJsonWrapper();
		assertEquals("search_courses", started.getStringExtra("do"));
		assertEquals("Courses", activity.getSupportActionBar().getSelectedTab().getText().toString());
		assertTrue(shown() instanceof CourseSearchFragment);
		assertEquals(Arrays.asList("Compilers"), shownItems());
	}

	@Test
	public void yesOnACourseAddsItToMyCourses() {
		addCourses();
		selectCoursesTab();
		search("programming");
		// Row 0 is declined and row 1 accepted; a second search then accepts row 0, so My Courses
		// lists the accepted courses in the order they were accepted.
		tap(0, DialogInterface.BUTTON_NEGATIVE);
		tap(1, DialogInterface.BUTTON_POSITIVE);
		search("compilers");
		tap(0, DialogInterface.BUTTON_POSITIVE);

		activity.onBackPressed();
		idle();
		assertTrue(shown() instanceof CourseListFragment);
		assertEquals(Arrays.asList("Structured Programming", "Compilers"), shownItems());
	}

	@Test
	public void backFromTheSearchShowsMyCourses() {
		addCourses();
		activity.onBackPressed();
		idle();
		ActionBar bar = activity.getSupportActionBar();
		assertTrue(shown() instanceof CourseListFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.search_bar_container).getVisibility());
		assertEquals(1, bar.getTabCount());
		assertEquals("My Courses", bar.getSelectedTab().getText().toString());
		assertNotNull(activity.findViewById(R.id.add_courses));

		// A second back finishes the activity while My Courses stays in the container.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(shown() instanceof CourseListFragment);
	}

	@Test
	public void portalErrorsBroadcastNothing() throws IOException {
		addCourses();
		Fragment first = shown();
		search("nobody");
		// A search with no match still replaces the fragment, with an empty list.
		assertNotSame(first, shown());
		assertEquals(Collections.emptyList(), shownItems());

		Fragment noMatch = shown();
		HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		notJson.createContext("/", exchange -> {
			// A length of 0 makes HttpServer send a chunked body, so the HTML reply has no
			// declared size.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>down for maintenance</html>".getBytes());
			exchange.close();
		});
		notJson.start();
		pointJsonWrapperAt(notJson);
		search("ada");
		// A reply that is not JSON leaves the same fragment instance in place.
		assertSame(noMatch, shown());

		notJson.stop(0);
		// With the server stopped the request cannot connect, and the fragment again stays the
		// same.
		search("ada");
		assertSame(noMatch, shown());
	}

	private static void pointJsonWrapperAt(HttpServer server) {
		System.setProperty("courseconnect.portal", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private void idle() {
		// Runs everything queued on the main looper, so posted UI work finishes before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addCourses() {
		activity.findViewById(R.id.add_courses).performClick();
		idle();
	}

	private void selectCoursesTab() {
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
	}

	//	Types the term and presses the keyboard's search key
	private Intent search(String term) {
		EditText input = (EditText) activity.findViewById(R.id.search_input);
		input.setText(term);
		// Fires the editor action as the keyboard's search key would, which should start a
		// JsonWrapper request.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return runJsonWrapper();
	}

	//	The host's part: runs the JsonWrapper service that the activity started
	private Intent runJsonWrapper() {
		// Consumes the Intent from the started-services queue, so each call reads the next
		// request.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// create then handleIntent runs the service's work synchronously on the test thread.
		Robolectric.buildIntentService(JsonWrapper.class, started).create().handleIntent();
		idle();
		return started;
	}

	//	Taps a name of the list shown and answers the dialog
	private void tap(int position, int button) {
		((ListFragment) shown()).getListView().performItemClick(null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	//	The items of every list in fragment_container
	private List<Object> shownItems() {
		List<Object> items = new ArrayList<Object>();
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.fragment_container);
		// Every child is read because, around a fragment replace, more than one view can sit in
		// the container; each child is expected to hold a ListView with id android.R.id.list.
		for (int i = 0; i < container.getChildCount(); i++) {
			ListAdapter adapter = ((ListView) container.getChildAt(i).findViewById(android.R.id.list)).getAdapter();
			for (int j = 0; j < adapter.getCount(); j++) {
				items.add(adapter.getItem(j));
			}
		}
		return items;
	}
}
