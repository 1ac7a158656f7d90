/*
 * Maps a link-metadata JSON object into a LinkMetadataModel. createEmbedlyModelFromJSON reads the
 * provider URL, description and title, and falls back to the nested media title when the top-level
 * title is empty. It takes the thumbnail from thumbnail_url, or else from the url of the first
 * entry in the images array. Title, description and thumbnail stay unset when they are empty or
 * the literal text "null". A kept thumbnail is rewritten by secureThumbnailUrl into a
 * resize-endpoint URL that carries the API key from string resources.
 */
package com.dormeren.smartms.network.http.parse;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.LinkMetadataModel;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EmbedlyModelFactory {

    private static final String TAG = Logger.getTagForClass(EmbedlyModelFactory.class);

    /**
     * Returns null only for a null argument, and otherwise always returns a model. optString gives
     * an empty string for absent keys and the text "null" for a JSON null, which is why the checks
     * below reject both.
     */
    public static LinkMetadataModel createEmbedlyModelFromJSON(JSONObject embedlyJson) {
        if (embedlyJson == null) {

            Logger.w(TAG, "embedlyJson is null");

            return null;
        }
        LinkMetadataModel embedlyModel = new LinkMetadataModel();


        // The link is set without any check, so it can end up as an empty string or as "null".
        String link = embedlyJson.optString("provider_url");
        String description = embedlyJson.optString("description");
        String title = embedlyJson.optString("title");
        if (StringUtil.isEmpty(title)) {
            JSONObject mediaJsonObject = embedlyJson.optJSONObject("media");
            if (mediaJsonObject != null)
                title = mediaJsonObject.optString("title");
        }
        String thumbnail = embedlyJson.optString("thumbnail_url");
        if (StringUtil.isEmpty(thumbnail)) {
            JSONArray imagesJsonArray = embedlyJson.optJSONArray("images");
            // Only the first image is used. If that entry is not an object, thumbnail keeps the
            // empty value it got from optString.
            if (imagesJsonArray != null && imagesJsonArray.length() > 0) {
                JSONObject imagesJsonObject = imagesJsonArray.optJSONObject(0);
                if (imagesJsonObject != null) {
                    thumbnail = imagesJsonObject.optString("url");
                }
            }

        }

        if (!StringUtil.isEmpty(title) && !title.equals("null") && title != "null")
            embedlyModel.setTitle(title);
        if (!StringUtil.isEmpty(description) && !description.equals("null") && description != "null")
            embedlyModel.setDescription(description);

        embedlyModel.setLink(link);

        if (!StringUtil.isEmpty(thumbnail) && !thumbnail.equals("null") && thumbnail != "null") {
            thumbnail = secureThumbnailUrl(thumbnail);
            embedlyModel.setThumbnail(thumbnail);
        }

        return embedlyModel;
    }

    /**
     * The source URL and key are form-encoded as UTF-8 query parameters, so characters in the
     * source URL cannot break the query. For example, a?b=1 is sent as url=a%3Fb%3D1 and is
     * followed by &key=.
     */
    private static String secureThumbnailUrl(String thumbnailUrl) {
        String key = SmartMsApplication.getContext().getString(R.string.embedly_api_key);
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        BasicNameValuePair urlNameValuePair = new BasicNameValuePair("url", thumbnailUrl);
        BasicNameValuePair keyNameValuePair = new BasicNameValuePair("key", key);
        nameValuePairList.add(urlNameValuePair);
        nameValuePairList.add(keyNameValuePair);
        String params = URLEncodedUtils.format(nameValuePairList, "UTF-8");
        // the API key is part of the params, so only the source url is logged
        Logger.d(TAG, "secureThumbnailUrlL: " + thumbnailUrl);
        return "https://i.embed.ly/1/display/resize?" + params;
    }

}
