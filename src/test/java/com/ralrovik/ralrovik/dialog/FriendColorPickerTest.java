/*
 * Starts the app with one friend saved in the config, opens position sharing and runs the friend
 * row's colour picker twice, first with Cancel and then with OK. After OK the friend object, the
 * saved config line and the button background must all carry the picked colour.
 */
package com.ralrovik.ralrovik.dialog;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import afzkl.development.mColorPicker.Picker;

import com.ralrovik.libator.Configuration;
import com.ralrovik.ralrovik.RalroVikHost;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Position sharing, colour button of a friend row (the friend saved in
 * positionSharing.friendsList): Cancel keeps the friend's colour, OK gives the friend the touched
 * colour and saves it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FriendColorPickerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void friendRowColourButtonColoursTheFriend() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
		// The friend line's last field is the colour, which getColor must still return after
		// Cancel.
		host.config("inet.allowed", "false", "positionSharing.friendsList", "anna7|Anna|true|-16711936").start();
		PositionsharingFriend anna = PositionsharingFriend.getFriends().get(0);
		assertEquals("anna7", anna.getId());
		host.press("Position sharing");

		// The click is handed to Picker.pick as a Runnable; both runs pass the same start colour
		// and touch point, so only the dialog button differs.
		Runnable colourButton = host.activity.findViewById(R.id.colorButton)::performClick;
		Picker.pick(colourButton, -16711936, 0.25f, 0.75f, false, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(-16711936, anna.getColor());
		int picked = Picker.pick(colourButton, -16711936, 0.25f, 0.75f, false, DialogInterface.BUTTON_POSITIVE);
		assertEquals(picked, anna.getColor());
		// The whole saved line is compared, so id, name and flag must come back unchanged and only
		// the last field may change.
		assertEquals("anna7|Anna|true|" + picked, Configuration.getInstance().getValue("positionSharing.friendsList"));
		View button = host.activity.findViewById(R.id.colorButton);
		// The cast expects the button to show its colour as a ColorDrawable background.
		assertEquals(picked, ((ColorDrawable) button.getBackground()).getColor());
	}
}
