/*
 * Builds the position-sharing screen: a row of action buttons to switch sharing on and off, send
 * the position now, pass the share address on by SMS or email, and add a friend, plus a view with
 * the sharing id, the sent-entry count, the time since the last submission and a list of friends.
 * The configuration singleton holds the shared state, chiefly the "positionSharing.allowed",
 * "positionSharing.id" and "positionSharing.showFriends" keys, which both the buttons and the view
 * read and write. getView stores the text views it finds in fields and then calls onDataUpdated,
 * which refreshes those fields and skips any that were not found.
 */
package com.ralrovik.ralrovik.modules;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.config.StringTextWatcher;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.AtorPositionsharingFriendColorPickerDialog;
import com.ralrovik.ralrovik.dialog.PositionsharingFriendAddDialog;
import com.ralrovik.ralrovik.gps.Position;
import com.ralrovik.ralrovik.gps.PositionSharer;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;
import com.ralrovik.libator.widget.AtorImageButton;

import java.security.SecureRandom;
import java.util.List;
import java.util.Vector;

public class PositionsharingModule implements RalroVikModule, RalroVikConfigKeys {

	private final static String CLASS_NAME = PositionsharingModule.class.getName();

	/**
	 * Set by getView and left null until it runs, so onDataUpdated checks these views before using
	 * them.
	 */
	TextView entries = null;
	TextView lastSubmission = null;
	EditText idEdit = null;

	/**
	 * Minutes, then seconds padded to two digits, so 65 seconds shows as "1:05".
	 */
	private static final String FORMAT_MIN_SEC = "%d:%02d";
	ListView listview = null;

	/**
	 * Returns five buttons in this order: start/stop, send, SMS, email and add friend.
	 */
	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity activity) {
		Vector<AtorImageButton> buttons = new Vector<AtorImageButton>();

		// start / stop button
		AtorImageButton start_stopButton = null;
		// The icon is picked only here, from the flag's current value: stop while sharing is
		// allowed, go otherwise.
		if (ConfigurationAndroid.getInstance().getBooleanValue("positionSharing.allowed", false)) {
			start_stopButton = ModuleHelper.getActionButton(activity, "b_stop96");
		} else {
			start_stopButton = ModuleHelper.getActionButton(activity, "b_go96");
		}
		start_stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored flag; the icon is not changed here, and showModule is called
				// afterwards when the activity exists.
				boolean action = !ConfigurationAndroid.getInstance().getBooleanValue("positionSharing.allowed", false);

				ConfigurationAndroid.getInstance().setValue("positionSharing.allowed", action, true);

				if (AbstractRalroVikActivity.getRalroVik() != null)
					AbstractRalroVikActivity.getRalroVik().showModule();
			}
		});
		buttons.add(start_stopButton);

		// send button
		AtorImageButton sendButton = null;
		sendButton = ModuleHelper.getActionButton(activity, "b_send96");
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Any failure in sending is shown to the user as an information dialog rather
					// than thrown.
					PositionSharer.getInstance().sendPosition();
				} catch (Exception ex) {
					InformationDialog.information(ex.toString());
				}
			}
		});
		buttons.add(sendButton);

		// sms button
		AtorImageButton smsButton = null;
		smsButton = ModuleHelper.getActionButton(activity, "b_sms96");
		smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read from configuration at click time, so edits made in the id field
				// are used without rebuilding the buttons.
				String id = ConfigurationAndroid.getInstance().getValue("positionSharing.id");
				// The message is the localized body text, then a new line with the share page
				// address, with the id appended as its query parameter.
				String smsText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_SMS_BODY)+"\n"+
					"https://share.example/api/showposition.php?id="+id;

				// An "sms:" URI with no number opens the SMS app with the body filled in and lets
				// the user pick the recipient.
				Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
				smsIntent.putExtra("sms_body", smsText);
				try {
					AbstractRalroVikActivity.getRalroVik().startActivity(smsIntent);
				} catch (ActivityNotFoundException ex) {
					GUI.makeToast("There are no SMS clients installed.");
				}
			}
		});
		buttons.add(smsButton);

		// email button
		AtorImageButton emailButton = null;
		emailButton = ModuleHelper.getActionButton(activity, "b_email96");
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = ConfigurationAndroid.getInstance().getValue("positionSharing.id");
				String emailText = RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_BODY)
				+"\n"+ "https://share.example/api/showposition.php?id=" + id;

				// The rfc822 type limits the chooser to email apps, and the empty recipient array
				// leaves the address for the user to enter.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {});
				i.putExtra(Intent.EXTRA_SUBJECT, RalroVikApp.getStringStatic(R.string.DISP_CONFIG_POSITION_SHARING_SEND_EMAIL_SUBJECT));
				i.putExtra(Intent.EXTRA_TEXT, emailText);
				try {
					AbstractRalroVikActivity.getRalroVik().startActivity(i);
				} catch (ActivityNotFoundException ex) {
					GUI.makeToast("There are no Email clients installed.");
				}
			}
		});
		buttons.add(emailButton);

		// addFriend button
		AtorImageButton addFriendButton = null;
		addFriendButton = ModuleHelper.getActionButton(activity, "b_friends_add96");
		addFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// create dialog
					PositionsharingFriendAddDialog dialog = new PositionsharingFriendAddDialog(v.getContext());
					// and show it
					dialog.show();
				} catch (Exception ex) {
					InformationDialog.information(ex.toString());
				}
			}
		});
		buttons.add(addFriendButton);

		return buttons;
	}

	/**
	 * Inflates the layout and wires each part only if its view is found, so a layout without some
	 * of these ids still works.
	 */
	@Override
	public View getView(final AbstractRalroVikActivity activity) {
		LayoutInflater li = activity.getLayoutInflater();
		View convertView = li.inflate(R.layout.positionsharing, null);

		idEdit = (EditText)convertView.findViewById(R.id.positionsharing_id);
		if (idEdit != null) {
			// When no id is stored, a random non-negative number is offered as the default.
			String id = ConfigurationAndroid.getInstance().getValue("positionSharing.id", ""+Math.abs(new SecureRandom().nextInt()));
			Logger.debug(CLASS_NAME, "getView", "value: "+"positionSharing.id"+" '"+id+"'");
			idEdit.setText(id);
			// The watcher gets the same key, so typing in the field goes to the configured id the
			// other buttons read.
			idEdit.addTextChangedListener(new StringTextWatcher("positionSharing.id"));

			// allow only letters and digits
			InputFilter digitFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
					// An insertion longer than 20 characters, such as a long paste, is dropped
					// entirely. This limits each inserted chunk, not the total length of the
					// field.
					if (source.length() > 20) return "";
					StringBuffer sb = new StringBuffer();
					for (int i = start; i < end; i++) {
						char c = source.charAt(i);
						// Only ASCII letters and digits are kept, so typing or pasting "ab-12 x"
						// inserts "ab12x".
						if ((c >= 'a' && c <= 'z')||(c>= 'A' && c<= 'Z')||(c >= '0' && c <= '9')) sb.append(c);
					}
					return sb;
				}
			};
			idEdit.setFilters(new InputFilter[] { digitFilter });
		}

		lastSubmission = (TextView)convertView.findViewById(R.id.positionsharing_lastsubmission);
		entries = (TextView)convertView.findViewById(R.id.positionsharing_entries);

		// get listview
		listview = (ListView)convertView.findViewById(R.id.positionsharing_friends_listview);

		if (listview != null) {
			Logger.debug(CLASS_NAME, "getView", "listview found");
			// The adapter is given the list returned by PositionsharingFriend.getFriends and shows
			// one row per entry.
			PositionsharingFriendsArrayAdapter adapter = new PositionsharingFriendsArrayAdapter(convertView.getContext(), PositionsharingFriend.getFriends());
			listview.setAdapter(adapter);
		}

		// get showFriends button
		final AtorImageButton showFriendsButton = (AtorImageButton)convertView.findViewById(R.id.positionsharing_showfriends);
		if (showFriendsButton != null) {
			showFriendsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current value is read through the factory's config, with showing friends
					// as the default, then negated and written back.
					boolean show = !RalroVikFactory.getInstance().getConfig().getBooleanValue("positionSharing.showFriends", true);
					ConfigurationAndroid.getInstance().setValue("positionSharing.showFriends", show);
					if (show) {
						showFriendsButton.setIconName("b_yes96");
					} else {
						showFriendsButton.setIconName("b_no96");
					}
				}
			});
			// Sets the starting icon from the stored value; the click handler above keeps it in
			// step afterwards.
			if (RalroVikFactory.getInstance().getConfig().getBooleanValue("positionSharing.showFriends", true)) {
				showFriendsButton.setIconName("b_yes96");
			} else {
				showFriendsButton.setIconName("b_no96");
			}
		}

		// Fills the entry count and last-submission time straight away rather than waiting for the
		// first data update.
		this.onDataUpdated();

		return convertView;
	}

	/**
	 * Refreshes the count and age shown from the PositionSharer singleton; this is called from
	 * getView and again on each data update.
	 */
	@Override
	public void onDataUpdated() {
		if (entries != null) {
			entries.setText(""+PositionSharer.getInstance().getSharedEntries());
		}
		if (lastSubmission != null) {
			long rAt = PositionSharer.getInstance().getLastShareTime();
			// A last share time of zero means nothing was submitted yet, and the localized "never"
			// text is shown.
			if (rAt == 0) {
				lastSubmission.setText(RalroVikApp.getStringStatic(R.string.DISP_POSITION_SHARING_NEVER));
			} else {
				// Whole seconds since the last share. Minutes are not wrapped at 60, so 3700
				// seconds gives "61:40".
				long rS = (System.currentTimeMillis() - rAt) / 1000;
				String str = String.format(FORMAT_MIN_SEC, (int)(rS/60), (int)(rS%60));
				lastSubmission.setText(str);
			}
		}
	}

	@Override
	public String getModuleName() {
		return RalroVikApp.getStringStatic(R.string.MODULE_POSITIONSHARING);
	}

	// Listview Adapter for friends
	private class PositionsharingFriendsArrayAdapter extends ArrayAdapter<PositionsharingFriend> {
		private final Context context;
		private final List<PositionsharingFriend> values;

		public PositionsharingFriendsArrayAdapter(Context context, List<PositionsharingFriend> values) {
			super(context, R.layout.positionsharing_friends_list, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * A new row is inflated on each call, and the passed convertView is not reused.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.positionsharing_friends_list, parent, false);

			final PositionsharingFriend friend = values.get(position);
			TextView friendId = (TextView)rowView.findViewById(R.id.positionssharing_friends_id);
			friendId.setText(friend.getId());
			TextView friendName = (TextView)rowView.findViewById(R.id.positionssharing_friends_name);
			friendName.setText(friend.getName());

			// toggle visibility
			final AtorImageButton visibleButton = (AtorImageButton)rowView.findViewById(R.id.visibleButton);
			if (visibleButton != null) {
				visibleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.debug(CLASS_NAME, "onClick", "visible clicked");
						// Toggles the friend's visibility, updates the icon to match, and tells
						// the list its data changed.
						friend.setVisible(!friend.isVisible());
						if (friend.isVisible()) {
							visibleButton.setIconName("b_yes96");
						} else
							visibleButton.setIconName("b_no96");
						notifyDataSetChanged();
					}
				});

				if (friend.isVisible()) {
					visibleButton.setIconName("b_yes96");
				} else
					visibleButton.setIconName("b_no96");
			}

			// set color
			AtorImageButton colorButton = (AtorImageButton)rowView.findViewById(R.id.colorButton);
			if (colorButton != null) {
				colorButton.setBackgroundColor(friend.getColor());
				colorButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.debug(CLASS_NAME, "onClick", "color clicked");
						// open color picker
						AtorPositionsharingFriendColorPickerDialog dialog = new AtorPositionsharingFriendColorPickerDialog(PositionsharingFriendsArrayAdapter.this, friend, AbstractRalroVikActivity.getRalroVik(), friend.getColor());
						dialog.show();
					}
				});
			}

			// center
			AtorImageButton centerButton = (AtorImageButton)rowView.findViewById(R.id.centerButton);
			if (centerButton != null) {
				centerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.debug(CLASS_NAME, "centerButton:onClick", "center clicked");
						// The friend is made visible even when no position is known.
						friend.setVisible(true);

						// center position
						Position pos = friend.getPosition();
						// A NaN latitude or longitude means the friend has no position yet; only a
						// warning is logged and the view stays as it is.
						if (Double.isNaN(pos.getLatitude()) || Double.isNaN(pos.getLongitude())) {
							Logger.warn(CLASS_NAME, "centerButton:onClick", "no position");
						} else {
							// center the map on the friend and switch to the map view
							MapDataAndroid.getInstance().setCenterPosition(pos.getLatitude(), pos.getLongitude());
							if (AbstractRalroVikActivity.getRalroVik() != null)
								AbstractRalroVikActivity.getRalroVik().onMapView(null);
						}
					}
				});
			}

			// delete
			AtorImageButton trashButton = (AtorImageButton)rowView.findViewById(R.id.trashButton);
			if (trashButton != null) {
			trashButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.debug(CLASS_NAME, "onClick", "trash clicked");
					// Removal goes through the static PositionsharingFriend.remove, and the list
					// is then told to redraw.
					PositionsharingFriend.remove(friend);
					notifyDataSetChanged();
				}
			});
			}

			return rowView;
		}
	}
}
