/*
 * Drives ZennenixMainActivity under Robolectric with templates fetched from ZennenixServer the
 * same way the SDK fetches them. The tests check the pages the activity shows, what each user
 * action posts to the server and what it hands to the host callback. setUp resets static state,
 * posts an init to get an access token, and records every template result as "type value". Each
 * test opens the activity with an intent shaped like the SDK's notification. It then touches,
 * presses back or picks menu items, and reads the recorded request bodies per path from
 * ZennenixServer.
 */
package com.zennenix.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.ZennenixExample.settle;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennenix.sdk.R;
import com.zennenix.sdk.TestState;
import com.zennenix.sdk.classes.ZennenixInstance;
import com.zennenix.sdk.models.ZennenixInitModel;
import com.zennenix.sdk.models.ZennenixTemplateModel;

import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.ZennenixServer;

@RunWith(RobolectricTestRunner.class)
public class ZennenixMainActivityTest {
	/**
	 * Link taps, frame touches, back presses and push-only templates all post to this path in
	 * these tests.
	 */
	private static final String NOTIFY = "/web/notifyClient.do";
	/**
	 * The callback set in setUp fills this with one "type value" string per call, so tests compare
	 * it as a whole list.
	 */
	private final List<String> results = new ArrayList<>();
	private ActivityController<ZennenixMainActivity> controller;
	private ZennenixMainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestState.reset();
		// Init params must be in place before any template request, because templates() and the
		// activity read the access token from them.
		ZennenixInstance.sharedInstance().setInitParams(new Gson().fromJson(post("initClient.do", "{\"appKey\":\"demo-app-key\"}"), ZennenixInitModel.class));
		ZennenixInstance.sharedInstance().setTemplateResult((type, value) -> results.add(type + " " + value));
	}

	private static String post(String path, String body) throws Exception {
		// No method is set because setDoOutput makes HttpURLConnection send the body as a POST.
		// The "\\A" delimiter makes the Scanner return the whole reply as one token.
		HttpURLConnection c = (HttpURLConnection) new URL("https://sdk.example:8080/web/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** A beacon's templates, fetched as Zennenix does. */
	private static ArrayList<ZennenixTemplateModel> templates(String majorMinor, String... replace) throws Exception {
		// The reply is the template list the SDK would get for a sighting of this one beacon.
		String json = post("eventClient.do", "{\"accessToken\":\"" + ZennenixInstance.sharedInstance().getInitParams().getAccessToken()
				+ "\",\"devices\":[{\"majorMinor\":\"" + majorMinor + "\"}]}");
		// replace is read in pairs, each old text followed by its new one, and applied in order to
		// the raw JSON. An odd count fails on the last index.
		for (int i = 0; i < replace.length; i += 2) {
			json = json.replace(replace[i], replace[i + 1]);
		}
		// The TypeToken carries the generic list type that Gson needs to build
		// ZennenixTemplateModel elements.
		return new Gson().fromJson(json, new TypeToken<ArrayList<ZennenixTemplateModel>>() {}.getType());
	}

	/** As Zennenix's notification carries it. */
	private static Intent intent(String action, Serializable extra) {
		// A push action carries one template under the single key. Any other action carries a list
		// under the batch key, for example normal with both templates of beacon 1-1.
		return new Intent(RuntimeEnvironment.getApplication(), ZennenixMainActivity.class).setAction("com.zennenix.template." + action)
				.putExtra("com.zennenix.template.content." + (action.equals("push") ? "single" : "batch"), extra);
	}

	private void open(String action, Serializable extra) throws Exception {
		// setup() takes the activity through create, start, resume and visible before the test
		// looks at it.
		controller = Robolectric.buildActivity(ZennenixMainActivity.class, intent(action, extra)).setup();
		settle();
		activity = controller.get();
	}

	private DummySectionFragment page(int index) {
		// Pages are matched by identity against the activity's template list, not by fragment
		// order. Every fragment is cast to DummySectionFragment, and the method returns null when
		// no page holds that template.
		for (Object f : activity.getSupportFragmentManager().getFragments()) {
			if (((DummySectionFragment) f).template == activity.getTemplates().get(index)) {
				return (DummySectionFragment) f;
			}
		}
		return null;
	}

	private boolean touch(float x, float y) {
		View root = page(0).getView();
		// Calls the root view's touch listener directly with a DOWN event, so the result is the
		// listener's own answer on whether it took the touch.
		return shadowOf(root).getOnTouchListener().onTouch(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private MenuItem select(int id) throws Exception {
		// Only the id matters to the activity, so a bare item with an empty title is enough. The
		// item is returned so tests can read the title the activity set on it.
		MenuItem item = new RoboMenu(activity).add(0, id, 0, "");
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		settle();
		return item;
	}

	@Test
	public void normalTemplatesShowTheirPages() throws Exception {
		// Beacon 1-1 answers with two normal templates, and each gets a page.
		open("normal", templates("1-1"));
		assertEquals(2, activity.mViewPager.getAdapter().getCount());
		View first = page(0).getView();
		ImageView image = first.findViewById(R.id.zennenix_fragment_imageview_normal);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// The progress bar is hidden once the first page's image has loaded.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.zennenixFragmentProgressBar1).getVisibility());
		TextView coupon = first.findViewById(R.id.zennenix_couponview);
		// The coupon's text, colour and position all come from the template and are checked in one
		// string.
		assertEquals("SAVE10 " + Color.RED + " 20.0 40.0", coupon.getText() + " " + coupon.getCurrentTextColor() + " " + coupon.getX() + " " + coupon.getY());

		DummySectionFragment second = page(1);
		ListView list = second.getView().findViewById(R.id.zennenix_fragment_listview);
		assertEquals("Fresh bread", ((TextView) list.getChildAt(1)).getText().toString().trim());
		// The blurred image appears only after background work. The main looper is idled every 10
		// ms for up to 500 rounds, about 5 s, until it shows.
		for (int i = 0; i < 500 && second.mZennenixFragmentBlurredImageView.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, second.mZennenixFragmentBlurredImageView.getVisibility());
		list.scrollListBy(50);
		// Scrolling the list by 50 px raises the blurred image's alpha above zero.
		assertTrue(second.mZennenixFragmentBlurredImageView.getAlpha() > 0);

		// When the first template points at an image the server does not have, the activity
		// finishes instead of showing pages.
		open("normal", templates("1-1", "t-normal-1.png", "missing.png"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushOnlyTemplateIsPostedAndClosed() throws Exception {
		// Template 0 of beacon 1-2 is push-only. It is posted and reported as soon as the activity
		// opens, and the activity then finishes.
		open("push", templates("1-2").get(0));
		assertTrue(ZennenixServer.bodies(NOTIFY).get(0).contains("\"guid\":\"t-push\""));
		assertTrue(ZennenixServer.bodies(NOTIFY).get(0).contains(ZennenixInstance.sharedInstance().getInitParams().getAccessToken()));
		assertEquals("[URL http://shop.example/flash]", results.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchOnAFrameRunsItsAction() throws Exception {
		open("normal", templates("1-1"));
		// The point (100, 330) lies inside the URL action's frame, x 20..220 and y 300..360. The
		// touch posts the offer URL, opens it with ACTION_VIEW and finishes the activity.
		page(0).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 330, 0));
		settle();
		assertTrue(ZennenixServer.bodies(NOTIFY).get(0).contains("http://shop.example/offer"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("[URL http://shop.example/offer]", results.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchOnAnAppActionBringsTheHostAppForward() throws Exception {
		ComponentName launcher = new ComponentName(RuntimeEnvironment.getApplication(), "host.Launcher");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		// The host app needs a MAIN/LAUNCHER activity for the app action to find and start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
		// A new ArrayList is needed because a subList view is not Serializable. Only the second
		// template, whose frame holds the app action, is shown.
		open("normal", new ArrayList<>(templates("1-1").subList(1, 2)));
		assertTrue(touch(50, 50));
		assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
		assertEquals("[app open-app]", results.toString());
	}

	@Test
	public void backPostsTheCloseButton() throws Exception {
		open("normal", templates("1-1"));
		// Back is reported as a close-button action and reaches the host as "close closed".
		activity.onBackPressed();
		settle();
		assertTrue(ZennenixServer.bodies(NOTIFY).get(0).contains("closeButton"));
		assertEquals("[close closed]", results.toString());
	}

	@Test
	public void menuHidesTheTemplateAndSavesScreenshots() throws Exception {
		open("normal", templates("1-1"));
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		// The info button opens its menu as a new window, which the window manager counts.
		int before = windows.getViews().size();
		page(0).getView().findViewById(R.id.zennenixInfoMenuButton).performClick();
		assertEquals(before + 1, windows.getViews().size());
		select(R.id.zennenix_menu_item_visibility);
		// After hiding, the server returns only one of beacon 1-1's two templates.
		assertEquals(1, templates("1-1").size());

		select(R.id.zennenix_menu_item_save_to_gallery);
		// With no Pictures/Screenshots directory the save fails and the first toast shows. Once
		// the directory exists, the second toast shows and a .jpg file is written there.
		assertEquals("Ekran goruntusu kaydedilemedi!", ShadowToast.getTextOfLatestToast());
		File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
		assertTrue(dir.mkdirs());
		select(R.id.zennenix_menu_item_save_to_gallery);
		assertEquals("Ekran goruntusu kaydedildi!", ShadowToast.getTextOfLatestToast());
		assertTrue(dir.list()[0].endsWith(".jpg"));
	}

	@Test
	public void tappedLinkIsPostedAndOpened() throws Exception {
		open("normal", templates("1-1", "Fresh ", "")); // link first: legacy text layout maps any x to offset 0
		ListView list = page(1).getView().findViewById(R.id.zennenix_fragment_listview);
		TextView row = (TextView) list.getChildAt(1);
		// The point is one pixel inside the row's padding, in list coordinates. The row's top is
		// added to y because the events go to the list, not to the row.
		float x = row.getTotalPaddingLeft() + 1, y = row.getTop() + row.getTotalPaddingTop() + 1;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// DOWN then UP pass through the list to the row, whose movement method reports the link on
		// UP.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		settle();
		// The report names the second template's guid, the bread link and the access token. The
		// link is then opened in an activity with that URL as its data.
		String body = ZennenixServer.bodies(NOTIFY).get(0);
		assertTrue(body.contains("t-normal-2") && body.contains("http://shop.example/bread")
				&& body.contains(ZennenixInstance.sharedInstance().getInitParams().getAccessToken()));
		assertEquals("http://shop.example/bread", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void newNotificationAddsPagesAndPostsPushOnly() throws Exception {
		open("normal", new ArrayList<>(templates("1-1").subList(0, 1)));
		// After this second intent, template 1 of the activity is t-normal-2 with its own page,
		// and a ">>>" toast shows.
		controller.newIntent(intent("normal", templates("1-1")));
		settle();
		assertEquals("t-normal-2", page(1).template.getImageGuid());
		assertEquals(">>>", ShadowToast.getTextOfLatestToast());
		// A push-only intent delivered to the open activity is posted and reported just as on a
		// first open.
		controller.newIntent(intent("push", templates("1-2").get(0)));
		settle();
		assertTrue(ZennenixServer.bodies(NOTIFY).get(0).contains("t-push"));
		assertEquals("[URL http://shop.example/flash]", results.toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void framesTakeTouchesWithin5dpOfTheirEdges() throws Exception {
		open("normal", templates("1-1"));
		// The URL action's frame spans x 20..220, y 300..360; 5 dp are 10 px at xhdpi.
		assertTrue(touch(10.5f, 290.5f));
		assertTrue(touch(229.5f, 369.5f));
		// A touch exactly on a widened edge, x 10 or y 370, is refused, while a point half a pixel
		// inside, as above, is taken.
		assertFalse(touch(10, 330));
		assertFalse(touch(120, 370));
	}

	@Test
	public void couponColourIsTheHexInValueType() throws Exception {
		// In the first test the value FF0000 gives Color.RED. Here the eight digits 80336699 also
		// set the alpha, so the text colour becomes 0x80336699, about half transparent.
		open("normal", templates("1-1", "FF0000", "80336699"));
		assertEquals(0x80336699, ((TextView) page(0).getView().findViewById(R.id.zennenix_couponview)).getCurrentTextColor());
	}

	@Test
	public void visibilityItemTogglesBetweenHideAndShow() throws Exception {
		open("normal", templates("1-1"));
		int item = R.id.zennenix_menu_item_visibility;
		// The first pick hides the template and the item then offers show. The second pick shows
		// it again and the item offers hide.
		assertEquals(activity.getString(R.string.zennenix_menu_item_show), select(item).getTitle());
		assertEquals(activity.getString(R.string.zennenix_menu_item_hide), select(item).getTitle());
		List<String> bodies = ZennenixServer.bodies("/web/hideTemplate.do");
		// The hide request carries no actionValue and the show request carries "show". Afterwards
		// both templates are served again.
		assertFalse(bodies.get(0).contains("actionValue"));
		assertTrue(bodies.get(1).contains("\"actionValue\":\"show\""));
		assertEquals(2, templates("1-1").size());
	}
}
