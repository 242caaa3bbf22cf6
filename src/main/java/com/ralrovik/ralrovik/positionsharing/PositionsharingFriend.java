package com.ralrovik.ralrovik.positionsharing;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Position of a friend for position sharing.
 * 
 */
public class PositionsharingFriend
{
	private static final String CLASS_NAME = PositionsharingFriend.class.getCanonicalName();

	/** Action for sending broadcasts about selected friends. */
	public static final String BROADCAST_ACTION = "com.ralrovik.ralrovik.positionsharingFriendsSelected";

	/** list of all friends of the user, this list is used for storing the data in the configuration */
	private static final List<PositionsharingFriend> friends = Collections.synchronizedList(new Vector<PositionsharingFriend>());

	private String id = null;
	private String name = "";
	/** color to draw their path with */
	private int color = 0xffffff00;
	private boolean visible = true;
	private final boolean loaded = false;

	private final PoiFriend poi = new PoiFriend();

	/**
	 * Constructor.
	 * 
	 * @param id
	 * @param name
	 * @param visible
	 */
	public PositionsharingFriend(String id, String name, boolean visible)
	{
		setId(id);
		setName(name);
		boolean found = false;
		// An id already in the list keeps its slot, so the stored order stays stable and a friend
		// is never listed twice.
		for (int i = 0; i < friends.size(); i++)
		{
			PositionsharingFriend friend = friends.get(i);
			if (friend.getId().equals(id))
			{
				found = true;
				// The old object is dropped from the list; references to it elsewhere no longer
				// reach the saved list.
				friends.set(i, this); // readd at same position, not add
				Logger.debug(CLASS_NAME, "PositionsharingFriends", "readded at: " + i);
				break;
			}
		}
		if (!found)
		{
			Logger.debug(CLASS_NAME, "PositionsharingFriends", "added");
			friends.add(this);
		}

		// Set after the list insert, so the save inside setVisible already includes this friend.
		setVisible(visible);

		// Saves a second time; every constructor call rewrites the whole configuration entry.
		saveFriendsList();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		poi.setName(name);
	}

	public String getId()
	{
		return id;
	}

	private void setId(String id)
	{
		this.id = id;
		poi.setIdentifier(id);
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		saveFriendsList();
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
		saveFriendsList();
	}

	/**
	 * Load list of all friends from the configuration.
	 */
	public static void loadFriendsList()
	{
		boolean visible = true;
		String list = RalroVikFactory.getInstance().getConfig().getValue("positionSharing.friendsList");
		if (list == null || list.length() <= 0)
		{
			Logger.info(CLASS_NAME, "loadFriendsList", "no old PositionsharingFriends");
		}
		else
		{
			// Entries are split on " | " (with spaces) and fields on "|" (without), matching
			// saveFriendsList. A name containing " | " or "|" would split into wrong fields on
			// reload.
			String[] entries = list.split(" \\| ");
			for (String friendStr : entries)
			{
				String[] friendData = friendStr.split("\\|");
				if (friendData.length == 0)
					continue;

				String id = friendData[0];
				String name = "Friend";
				if (friendData.length > 1)
					name = friendData[1];
				// Only the exact text "true" keeps a friend visible; any other third field hides
				// it, and a missing field keeps the default.
				if (friendData.length > 2 && !"true".equals(friendData[2]))
					visible = false;
				// Each constructor call saves the list again, so loading n friends writes the
				// configuration at least n times.
				PositionsharingFriend friend = new PositionsharingFriend(id, name, visible);
				if (friendData.length > 3)
				{
					try
					{
						// A bad color field is logged and the default yellow color stays.
						friend.setColor(Integer.parseInt(friendData[3]));
					}
					catch (Exception e)
					{
						Logger.warn(CLASS_NAME, "loadFriendsList", e);
					}
				}
				// Reset here because visible is shared across loop passes.
				visible = true; // next friend default visible if not stated otherwise
			}
		}
		Logger.info(CLASS_NAME, "loadFriendsList", "entries: " + friends.size());
	}

	/**
	 * Save list of all friends to the configuration.
	 */
	public static void saveFriendsList()
	{
		StringBuffer list = new StringBuffer(1024);
		// The list is synchronized, but iterating it needs a lock on the list; a concurrent add or
		// remove during this loop can throw.
		for (PositionsharingFriend friend : friends)
		{
			if (list.length() > 0)
				list.append(" | ");
			list.append(friend.getId());
			list.append("|").append(friend.getName());
			// Writes "true" or "false", the form loadFriendsList checks for.
			list.append("|").append(friend.isVisible());
			list.append("|").append(friend.getColor());
		}
		Logger.info(CLASS_NAME, "saveFriendsList", "save: " + list);
		RalroVikFactory.getInstance().getConfig().setValue("positionSharing.friendsList", list.toString(), true);
	}

	/**
	 * Set time of position, unparsable values are ignored.
	 * 
	 * @param timeStr time as number
	 */
	public void setTime(String timeStr)
	{
		try
		{
			// Null or non-numeric input throws and is swallowed, leaving the previous time.
			setTime(Long.parseLong(timeStr));
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Set time of position
	 * 
	 * @param time time of position
	 */
	public void setTime(long time)
	{
		poi.setTime(time);
	}

	/**
	 * Set latitude of the position.
	 * 
	 * @param latitude latitude of point
	 */
	public void setLatitude(double latitude)
	{
		poi.setLatitude(latitude);
	}

	/**
	 * Set longitude of the position.
	 * 
	 * @param longitude longitude of point
	 */
	public void setLongitude(double longitude)
	{
		poi.setLongitude(longitude);
	}

	/**
	 * Returns the one PoiFriend owned by this friend; callers share it and see later position
	 * updates.
	 */
	public final PoiFriend getPosition()
	{
		return poi;
	}

	public static List<PositionsharingFriend> getFriends()
	{
		// Returns the live shared list, not a copy; changes made through it are not saved until
		// saveFriendsList runs.
		return friends;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Remove friend and update cfg
	 * 
	 * @param friend
	 */
	public static void remove(PositionsharingFriend friend)
	{
		friends.remove(friend);
		saveFriendsList();
	}

	/**
	 * Update friends position
	 * 
	 * @param userid
	 *        id of friend
	 * @param latitude
	 *        latitude of position
	 * @param longitude
	 *        longitude of position
	 * @param dateStr
	 *        time of position as number
	 * @return true if the friend was found and updated
	 */
	public static boolean update(String userid, String latitude, String longitude, String dateStr)
	{
		if (userid == null)
			return false;

		try
		{
			for (PositionsharingFriend f : friends)
			{
				// Ids are compared by equals; the first match wins.
				if (userid.equals(f.getId()))
				{
					// A bad latitude throws before any field is set, but a bad longitude leaves
					// the new latitude set with the old longitude. Either way false is returned.
					f.setLatitude(Double.parseDouble(latitude));
					f.setLongitude(Double.parseDouble(longitude));
					// An unparsable time is ignored here, so the update still counts as
					// successful.
					f.setTime(dateStr);
					Logger.debug(CLASS_NAME, "update", "friend " + userid + " found");
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Logger.warn(CLASS_NAME, "update", e);
		}
		return false;
	}

	/**
	 * Indicates if this friend is completely loaded.
	 * 
	 * @return always false
	 */
	public boolean isLoaded()
	{
		return loaded;
	}
}
