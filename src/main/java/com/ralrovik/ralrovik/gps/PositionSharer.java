package com.ralrovik.ralrovik.gps;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.libator.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * shares the own position with a server and receives the positions of friends
 */
public class PositionSharer implements Runnable, RalroVikConfigKeys {
	private static final String CLASS_NAME = PositionSharer.class.getName();
	
	/**
	 * how many times position has been shared already
	 */
	private int sharedEntries = 0;
	
	/**
	 * last time position has been shared
	 */
	private long lastShareTime = 0;
	
	/**
	 * last lat/lon shared
	 */
	private double lastShareLat = Double.NaN;
	private double lastShareLon = Double.NaN;
	
	/**
	 * current lat/lon
	 */
	private double lat = Double.NaN;
	private double lon = Double.NaN;
	
	/**
	 * current speed/altitude
	 */
	private double speed = Double.NaN;
	private double altitude = Double.NaN;
	
	/**
	 * Created eagerly, so loading the class already starts the sharing thread.
	 */
	private static final PositionSharer instance = new PositionSharer();
	
	/**
	 * known if current position has been sended already
	 */
	private boolean positionSended = true;
	
	private PositionSharer() {
		new Thread(this).start();
	}
	
	public static synchronized PositionSharer getInstance() {
		return instance;
	}
	
	/**
	 * stores the current position, it is sent later by the sharing thread
	 * @param myLat latitude
	 * @param myLon longitude
	 * @param mySpeed speed
	 * @param myAltitude altitude
	 */
	public void sharePosition(double myLat, double myLon, double mySpeed, double myAltitude) {
		this.lat = myLat;
		this.lon = myLon;
		this.speed = mySpeed;
		this.altitude = myAltitude;
		
		// The four values are written without locking, so the sending thread can pair a new
		// latitude with an old longitude.
		positionSended = false;
	}

	/**
	 * @return the sharedEntries
	 */
	public int getSharedEntries() {
		return sharedEntries;
	}

	public long getLastShareTime() {
		return lastShareTime;
	}
	
	/**
	 * @return the lastShareLat
	 */
	public double getSharedLatitude() {
		return lastShareLat;
	}

	/**
	 * @return the lastShareLon
	 */
	public double getSharedLongitude() {
		return lastShareLon;
	}

	@Override
	public void run() {
		// avoid cpu eating thread from start
		try {
			// The first check happens ten seconds after start, later checks every thirty seconds,
			// so a send can come up to that long after the interval has passed.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}

		while (true) {
			try {
				// Sharing is off unless it is configured, while internet use counts as allowed
				// unless it is turned off.
				if (!positionSended && RalroVikFactory.getInstance().getConfig().getBooleanValue("positionSharing.allowed", false)) {
					if (RalroVikFactory.getInstance().getConfig().getBooleanValue("inet.allowed", true)) {
						long time = RalroVikFactory.getInstance().getConfig().getLongValue("positionSharing.minutes", 1L);
						// only send position if at least every x minutes a position is to be sended
						if (System.currentTimeMillis() - lastShareTime >= 1000 * (time * 60)) {
							sendPositionSynchron();
						} else {
							Logger.debug(CLASS_NAME, "run", "too new");
						}
					}
				}
			} catch (Exception e) {
				Logger.warn(CLASS_NAME, "run", e.toString());
			}
			
			// being nice to cpu
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
			}
		}
	} // run()

	/**
	 * tell the server that we are here, in a separate thread
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public synchronized void sendPosition() throws IOException, MalformedURLException {
		new Thread(new Runnable() {
			public void run() {
				try {
					sendPositionSynchron();
				} catch (Exception e) {
					Logger.warn(CLASS_NAME, "sendPosition", e);
				}
			}
		}).start();
	} // sendPosition

	/**
	 * tell the server that we are here and read the positions of the friends from the answer
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public synchronized void sendPositionSynchron() throws IOException, MalformedURLException {
		Logger.debug(CLASS_NAME, "sendPositionSynchron", "try to send position");

		// catch the values
		double lat = this.lat;
		double lon = this.lon;

		// Without a stored id a new random number is made for each send, so the server sees a
		// different id every time.
		String id = RalroVikFactory.getInstance().getConfig().getValue("positionSharing.id", "" + new SecureRandom().nextInt());
		String myURL = RalroVikFactory.getInstance().getConfig().getValue("positionSharing.url", "https://share.example/api/sendposition.php");
		Logger.info(CLASS_NAME, "sendPositionSynchron", "send position to: " + myURL);

		// compose the json
		StringBuffer json = new StringBuffer(1024);
		json.append('{');

		// append the own values
		json.append("\"self\":{");
		json.append("\"id\":\"").append(id).append("\",");
		// Numbers are sent as JSON strings; NaN shows up as the text "NaN".
		json.append("\"lat\":\"").append(lat).append("\",");
		json.append("\"lon\":\"").append(lon).append("\",");
		json.append("\"alt\":\"").append(altitude).append("\",");
		json.append("\"speed\":\"").append(speed).append("\"");
		json.append("}");

		// append friends ids
		List<PositionsharingFriend> friends = PositionsharingFriend.getFriends();
		if (friends != null && friends.size() > 0) {
			json.append(",\"friends\":[");
			boolean first = true;
			for (PositionsharingFriend friend: friends) {
				if (first) {
					first = false;
				} else {
					json.append(',');
				}

				json.append("{");
				json.append("\"id\":\"").append(friend.getId()).append("\"");
				json.append("}");
			}
			json.append(']');
		}
		json.append('}');
		Logger.debug(CLASS_NAME, "sendPositionSynchron", "json: " + json);

		URLConnection connection = new URL(myURL).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// Writing to the output stream turns an HTTP request into a POST.
		connection.setDoOutput(true); // Triggers POST.

		OutputStreamWriter output;
		output = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
		output.write(json.toString());
		output.flush();

		if (connection instanceof HttpURLConnection) {
			Logger.debug(CLASS_NAME, "sendPositionSynchron", "returncode: " + ((HttpURLConnection) connection).getResponseCode());
			if (((HttpURLConnection) connection).getResponseCode() != 200) {
				// On any status but 200 the method returns early, so positionSended stays false
				// and lastShareTime is not updated; the run loop tries again on its next pass.
				return;
			}
		}

		BufferedReader in;
		StringBuilder builder = new StringBuilder();
		try {
			in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) { 
				builder.append(line);
			}

			// be tolerant for empty input stream
			if (builder.length() > 0) {
				Logger.info(CLASS_NAME, "sendPositionSynchron", "answer: " + builder.toString());

				// parse 
				JSONObject jsonObj = new JSONObject(builder.toString());

				if (jsonObj.has("friends")) {
					JSONArray friendsArray = jsonObj.getJSONArray("friends");

					for (int i = 0; i < friendsArray.length(); ++i) {
						JSONObject jsonFriendObj = friendsArray.getJSONObject(i);
						
						String friendId = null;
						String latS = null;
						String lonS = null;
						String time = null;
						
						if (jsonFriendObj.has("id")) {
							friendId = jsonFriendObj.getString("id");
						}
						if (jsonFriendObj.has("lat")) {
							latS = jsonFriendObj.getString("lat");
						}
						if (jsonFriendObj.has("lon")) {
							lonS = jsonFriendObj.getString("lon");
						}
						if (jsonFriendObj.has("time")) {
							time = jsonFriendObj.getString("time");
						}
						
						if (friendId != null && latS != null && lonS != null) {
							Logger.debug(CLASS_NAME, "sendPositionSynchron", "friend id: " + friendId + " lat: " + latS + " lon: " + lonS + " time: " + time);
							// the server sends seconds, milliseconds are expected
							PositionsharingFriend.update(friendId, latS, lonS, time + "000");
						} else {
							Logger.warn(CLASS_NAME, "sendPositionSynchron", "friend id: " + friendId + " lat: " + latS + " lon: " + lonS);
						}
					}
				}
			} else {
				Logger.warn(CLASS_NAME, "sendPositionSynchron", "no input for json");
			}
		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "sendPositionSynchron", "could not parse json: " + e.toString());
			Logger.warn(CLASS_NAME, "sendPositionSynchron", "could not parse json: " + builder.toString());
		}

		lastShareTime = System.currentTimeMillis();
		lastShareLat = lat;
		lastShareLon = lon;
		
		this.sharedEntries++;
		positionSended = true;
	}
	
} // PositionSharer
