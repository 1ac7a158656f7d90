/*
 * Loads a message started from an NFC tag off the main thread. loadNfcTag reads the NDEF messages
 * from the activity's intent on the calling thread, and readTag and readFlag decode them in the
 * background. When asked, loadLocation then looks up a fix, its address and a map image. The
 * loader hears of the start first, then of success or failure on the main thread. A null from the
 * background work means failure, and only readTag's failure produces it. Success packs six values
 * into an Object array, and onPostExecute unpacks them by position.
 */
package com.dormeren.smartms.util.nfc;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.network.http.HttpConnection;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.GeocoderUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.map.MapUtil;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Reads the message part of the NFC tag that started MessageActivity. The tag's first NDEF
 * record is UTF-8 JSON: "d" the recipients (read by MessageResolver), "m" the message text,
 * "l" add the current location, "a" send at once, "s" add the signature (booleans, or 1/0).
 * The location is the best last known fix, with a static map thumbnail and its address.
 */
public class NfcTagUtil {

	private static final String TAG = Logger.getTagForClass(NfcTagUtil.class);

	/**
	 * onNfcTagStartLoading runs before the background work starts, and after it exactly one of the
	 * other two methods runs.
	 */
	public interface INfcTagLoader {
		void onNfcTagStartLoading();

		/**
		 * errorLoadLocation is true only when the tag asked for a location and no fix could be
		 * found; the attachment is then null.
		 */
		void onNfcTagLoadSuccess(String message, boolean addLocation, LocationAttachment attachment,
				boolean shouldAutoSend, boolean addSignature, boolean errorLoadLocation);

		void onNfcTagLoadFail();
	}

	private final Context mContext;

	public NfcTagUtil(Context context) {
		// The application context is kept, not the one passed in, so an instance does not hold an
		// Activity while the background lookup runs.
		mContext = context.getApplicationContext();
	}

	public void loadNfcTag(Activity activity, final INfcTagLoader loader) {
		// The messages are taken from the intent here, before the task starts, so the background
		// thread never touches the Activity.
		final Parcelable[] rawMessages = activity.getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected void onPreExecute() {
				loader.onNfcTagStartLoading();
			}

			@Override
			protected Object[] doInBackground(Void... params) {
				JSONObject json = readTag(rawMessages);
				// A tag that could not be read becomes a null result, which onPostExecute reports
				// through onNfcTagLoadFail.
				if (json == null) {
					return null;
				}
				boolean addLocation = readFlag(json, "l");
				// Location, address and map download run only when the "l" flag is set, and always
				// on this background thread.
				LocationAttachment location = addLocation ? loadLocation() : null;
				// The element order must match the casts in onPostExecute. Example:
				// {"m":"Hi","l":1} with no provider fix gives {"Hi", true, null, false, false,
				// true}.
				return new Object[] { json.optString("m"), addLocation, location, readFlag(json, "a"),
						readFlag(json, "s"), addLocation && location == null };
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// Null comes only from an unreadable tag. A missing "m" still succeeds, because
				// optString returns an empty string.
				if (result == null) {
					loader.onNfcTagLoadFail();
				} else {
					loader.onNfcTagLoadSuccess((String) result[0], (Boolean) result[1], (LocationAttachment) result[2],
							(Boolean) result[3], (Boolean) result[4], (Boolean) result[5]);
				}
			}
		}.execute();
	}

	/**
	 * Only the first message and its first record are read. A null or empty array, a message with
	 * no records, or a payload that is not JSON throws, and the catch turns that into null.
	 */
	static JSONObject readTag(Parcelable[] rawMessages) {
		try {
			NdefMessage message = (NdefMessage) rawMessages[0];
			return new JSONObject(new String(message.getRecords()[0].getPayload(), Charset.forName("UTF-8")));
		} catch (Exception e) {
			Logger.w(TAG, "readTag : " + e.getMessage());
			return null;
		}
	}

	private static boolean readFlag(JSONObject json, String key) {
		Object value = json.opt(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Example: true, 1, "1" and "TRUE" give true, while false, 0, "0" or a missing key give
		// false.
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	/**
	 * Null when no provider knows where the device is.
	 */
	private LocationAttachment loadLocation() {
		MapUtil mapUtil = new MapUtil();
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			// getProviders(true) lists only enabled providers. The last fix of each goes through
			// checkNewLocation, and getBestLocation picks among them.
			for (String provider : lm.getProviders(true)) {
				mapUtil.checkNewLocation(lm.getLastKnownLocation(provider));
			}
		} catch (SecurityException e) {
			Logger.w(TAG, "loadLocation : " + e.getMessage());
		}
		Location best = mapUtil.getBestLocation();
		if (best == null) {
			return null;
		}
		mapUtil.updateLocation(null);
		LocationAttachment attachment = new LocationAttachment();
		attachment.setLatitude(String.valueOf(best.getLatitude()));
		attachment.setLongitude(String.valueOf(best.getLongitude()));
		attachment.setAddress(GeocoderUtil.getAddressFromLocation(best.getLatitude(), best.getLongitude(), mContext));
		// The thumbnail path is set only when the file exists, the download reports success and
		// the file is non-empty. Otherwise the attachment is returned without a thumbnail.
		File file = FileUtil.createThumbnailFile(UUID.randomUUID().toString());
		if (file != null && new HttpConnection().downloadMap(AttachmentUtil.getMapRequest(mapUtil.getCurrentLatLong()), file)
				&& file.length() > 0) {
			attachment.setThumbnailPath(file.getAbsolutePath());
		}
		return attachment;
	}
}
