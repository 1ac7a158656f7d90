/*
 * Lets the user pick a location on a Google map and hands it back to the calling activity as a
 * LocationAttachment in the result Intent, stored under LOCATION. At creation it checks the
 * location providers and NetworkManager.imSendingAvailable(), seeds MapUtil with the last known
 * fixes, centres the camera and, once the map has loaded, fetches nearby places. Each network step
 * runs through two AsyncTasks: one waits briefly and queues a Volley request, and the other parses
 * the response. Typing in the toolbar and choosing a search result follow the same path for
 * autocomplete and place details. Every request carries the same TAG, so starting any request
 * cancels whatever is still pending. Choosing a nearby place, or pressing share to download a
 * preview of the map centre, sets RESULT_OK and finishes.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dormeren.smartms.R;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.http.HttpConnection;
import com.dormeren.smartms.ui.adapter.MapNearByPlacesAdapter;
import com.dormeren.smartms.ui.adapter.MapSearchAdapter;
import com.dormeren.smartms.ui.view.MapToolbar;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.GeocoderUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.map.MapParser;
import com.dormeren.smartms.util.map.MapUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Serves as its own share-button click listener, as the MapToolbar search listener and as the map
 * camera listener. The camera listener is detached and reattached around programmatic moves in
 * moveCamera.
 */
public class MapActivity extends BaseActivity implements View.OnClickListener,
        MapToolbar.SearchListener, GoogleMap.OnCameraChangeListener {

    /**
     * Logging tag, also used as the Volley request tag, so cancelAll(TAG) drops every request this
     * activity has queued.
     */
    private static final String TAG = Logger.getTagForClass(MapActivity.class);
    /**
     * Extras key under which setResultWithAttachment stores the chosen LocationAttachment for the
     * caller.
     */
    public static final String LOCATION = "attachment_location";

    /**
     * Message codes read by MapActivityMessageHandler; the values only need to be distinct from
     * each other.
     */
    private static final int SHOW_LOCATION_EXCEPTION = 0;
    private static final int RETRY = 1;
    private static final int DOWNLOAD_ERROR = 2;

    private HttpConnection mHttpConnection = null;
    /**
     * Created lazily, by whichever of startGetNearByList, getPlaceDetails or onTextSearchChanged
     * runs first, and stopped in onDestroy.
     */
    RequestQueue mRequestQueue = null;

    /**
     * Preview file and its random id are shared by the share path (GetMapAsyncTask) and the
     * nearby-pick path (setAddressMapPreview); each run overwrites both.
     */
    private File mMapPreview = null;
    private String mTempImageId;
    private LinearLayout mOverallLayout;
    private GoogleMap googleMap;
    private ImageView mMapImageView;
    private Button mShareButton;
    private TextView mNetworkTipView;
    private ProgressBar mLoadingProgressBar;
    private MapToolbar mMapToolbar;
    private LinearLayout MapShareLayout;
    private ListView mNearByListView;
    private ListView mSearchResultListView;
    private MapSearchAdapter mMapSearchAdapter;
    private MapNearByPlacesAdapter mMapNearByPlacesAdapter;

    private MapActivityMessageHandler mHandler;
    /**
     * Holds the search item picked in SearchItemListener and is later replaced by the attachment
     * GetMapAsyncTask builds; PlaceDetailsProcessingAsyncTask reads its address for the toolbar.
     */
    private LocationAttachment mLocationAttachment;
    private LocationManager mLocationManager;
    private AlertDialog mDownloadDialog;
    private AlertDialog mExceptionDialog;
    /**
     * One-shot flag: when true, the next onCameraChange only clears it and skips the nearby
     * refresh. It is set after programmatic camera moves and after a search pick.
     */
    private boolean onCameraChangeDisabled=false;
    /**
     * Copied from startGetNearByList's argument, then read by
     * NearByPlacesResultsProcessingAsyncTask to decide whether the toolbar shows the first nearby
     * address.
     */
    private boolean ToolbarTitleNeedUpdate=false;

    /**
     * Each task field is cancelled before a new task of that kind starts, so at most one task of
     * each kind is current. Some tasks null their own field in onPostExecute.
     */
    private NearByPlacesResultsProcessingAsyncTask mNearByPlacesResultsProcessingAsyncTask = null;
    private SearchResultsProcessingAsyncTask mSearchResultsProcessingAsyncTask = null;
    private NearByPlacesAsyncTask mNearByPlacesAsyncTask = null;
    private SearchAsyncTask mSearchAsyncTask = null;
    private GetMapAsyncTask mLocationAsyncTask = null;
    private PlaceDetailsProcessingAsyncTask mPlaceDetailsProcessingAsyncTask = null;
    /**
     * Source of the current and best location and of the Places URLs; updated from the map before
     * nearby fetches and share.
     */
    MapUtil mMapUtil = new MapUtil();
    private SupportMapFragment supportMapFragment;

    /**
     * Selectors for createReqSuccessListener; each picks the AsyncTask that parses the response.
     */
    private final int SEARCH_REQ_SUCCESS_LISTENER = 0;
    private final int NearByPlaces_REQ_SUCCESS_LISTENER = 1;
    private final int PLACE_DETAILS_LISTENER = 2;



    /**
     * Order matters: initView looks up the views, setEvent creates the handler and adapters that
     * later steps use, and only then does initData start locating.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        initView();
        setEvent();
        // false means this is not a retry, so startLocation shows the exception dialog only if
        // sending is unavailable.
        initData(false);
        bindService(null);
    }

    @Override
    protected void onRestart() {
        Logger.d(TAG, "Map Activity - restart");
        super.onRestart();
        // Hides any spinner left over from before the activity was stopped.
        mLoadingProgressBar.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "Map Activity - resume");
        super.onResume();
        mLoadingProgressBar.setVisibility(View.GONE);
        mNetworkTipView.setVisibility(View.GONE);

    }

    /**
     * Cancels requests and tasks when the activity leaves the foreground, so no parsed result
     * reaches the views while they are hidden. The location and preview task is not among them.
     */
    @Override
    protected void onPause() {
        Logger.d(TAG, "Map Activity - pause");
        cancelRequestQueue(TAG);
        cancelAllTask();
        super.onPause();


    }

    @Override
    protected void onStop() {
        Logger.d(TAG, "Map Activity - stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // stop halts the queue's dispatcher threads; requests are already cancelled by onPause and
        // finish.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Cancels in-flight work before finishing, because several callbacks, such as GetMapAsyncTask
     * and the nearby pick, call finish themselves.
     */
    @Override
    public void finish() {
        Logger.d(TAG, "Map Activity - finish");
        cancelAllTask();
        cancelRequestQueue(TAG);
        super.finish();
    }

    /**
     * Shows the spinner at the end. It stays visible until a nearby result, an error, a cancel or
     * onResume hides it.
     */
    private void initView() {
        mOverallLayout = (LinearLayout) findViewById(R.id.map_layout);
        mLoadingProgressBar = (ProgressBar) findViewById(R.id.progressBarPlaces);
        mLoadingProgressBar.setVisibility(View.GONE);
        mMapImageView = (ImageView) findViewById(R.id.map_imageview);
        mMapImageView.setVisibility(View.GONE);
        mNetworkTipView = (TextView) findViewById(R.id.map_text_tip);
        mShareButton = (Button) findViewById(R.id.map_share_button);
        MapShareLayout = (LinearLayout) findViewById(R.id.map_share_layout);
        mNearByListView = (ListView) findViewById(R.id.map_place_list);
        mSearchResultListView = (ListView) findViewById(R.id.map_activity_search_result);
        FontUtil.initializeCustomFonts(this, mOverallLayout);
        mMapToolbar = (MapToolbar) findViewById(R.id.activity_map_search_view);
        mLoadingProgressBar.setVisibility(View.VISIBLE);
    }

    private void setEvent() {
        // The handler is built on the main thread, so messages sent from doInBackground are
        // handled on the UI thread.
        mHandler = new MapActivityMessageHandler(this);
        mShareButton.setOnClickListener(this);
        mMapToolbar.setSearchListener(this);
        mMapSearchAdapter = new MapSearchAdapter(this);
        mMapNearByPlacesAdapter = new MapNearByPlacesAdapter(this);
        mSearchResultListView.setAdapter(mMapSearchAdapter);
        mNearByListView.setAdapter(mMapNearByPlacesAdapter);

        SearchItemListener mSearchItemListener = new SearchItemListener();
        mSearchResultListView.setOnItemClickListener(mSearchItemListener);

        NearByListItemListener mNearByListItemListener = new NearByListItemListener();
        mNearByListView.setOnItemClickListener(mNearByListItemListener);

    }



    /**
     * isRetry comes from the retry buttons and the RETRY message, and only changes whether
     * startLocation may show the dialog.
     */
    private void initData(boolean isRetry) {
        Logger.d(TAG, "Map Activity - init data");

        LocationManager lm = getLocationManager();

        // Reads as (no GPS and no network provider) OR sending unavailable. Example: GPS off,
        // network provider on and sending available gives false || false, so startLocation runs.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || !NetworkManager.getInstance(this).imSendingAvailable()) {
            showDialogForLocationException();

        } else {
            startLocation(isRetry);
        }
    }

    /**
     * Feeds the last known GPS and network fixes to MapUtil, which keeps the one it judges best,
     * then sets up the map.
     */
    private void startLocation(boolean isRetry) {
        Logger.d(TAG, "Map Activity - start location");

        // Starts as isRetry and is cleared if either provider is enabled. On a retry the dialog
        // therefore reappears only when both providers are still off.
        boolean shouldDisplayDialog = isRetry;
        LocationManager lm = getLocationManager();

        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mMapUtil.checkNewLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            shouldDisplayDialog = false;
        }

        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mMapUtil.checkNewLocation(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            shouldDisplayDialog = false;

        }



        // The map is still initialised after this dialog is shown, so it loads behind the dialog.
        if (!NetworkManager.getInstance(this).imSendingAvailable() || shouldDisplayDialog) {

                showDialogForLocationException();


        }
        initAndroidMap();
    }

    /**
     * getMap returns null when the map cannot be created; the activity then closes with a toast
     * and sets no result.
     */
    private void initAndroidMap() {

        supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_v2);
        googleMap = supportMapFragment.getMap();
        if (googleMap == null) {
            Toast.makeText(getApplicationContext(), "Unable to launch Google Maps", Toast.LENGTH_LONG).show();
            finish();
        }
        else{

            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
            // Centres on the best known fix before the load callback is registered; the first
            // nearby fetch waits for onMapLoaded.
            this.moveCamera();
            // The first nearby list uses the map's location with the toolbar title left unchanged
            // (false).
            googleMap.setOnMapLoadedCallback( new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    startGetNearByList(false);
                }
            });
        }


    }

    /**
     * Zoom 15 on the best fix. With no fix the camera stays put and the suppression flag is not
     * touched.
     */
    private void moveCamera(){
        Location lastKnowPosition = mMapUtil.getBestLocation();
        if (lastKnowPosition != null){
            LatLng lastKnownCoordinates = new LatLng(lastKnowPosition.getLatitude(),lastKnowPosition.getLongitude());
            // The listener is detached during the move and the flag is set afterwards, so the
            // camera event this move produces is ignored rather than starting a nearby refresh.
            googleMap.setOnCameraChangeListener(null);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    lastKnownCoordinates, 15));
            onCameraChangeDisabled=true;
            googleMap.setOnCameraChangeListener(this);
        }

    }

    /**
     * User-driven camera moves refresh the nearby list with a toolbar update, but only when
     * MapUtil.isBetterLocation returns false for the new centre.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Consumes the flag set by moveCamera or SearchItemListener, skipping exactly one camera
        // event.
        if (onCameraChangeDisabled) {
            onCameraChangeDisabled = false;
        } else {
            Location latestLocation = new Location("Map");
            latestLocation.setLatitude(cameraPosition.target.latitude);
            latestLocation.setLongitude(cameraPosition.target.longitude);
            if (! mMapUtil.isBetterLocation(latestLocation)) {
                startGetNearByList(true);
            }
        }
    }

    /**
     * Reached from the share button. It reads the current map position into MapUtil and starts the
     * preview download; an empty lat-long closes the activity without a result.
     */
    private void setLocationAttachment() {

        mMapUtil.updateLocation(googleMap);
        if (!StringUtil.isEmpty(mMapUtil.getCurrentLatLong())) {
            // A second press cancels the previous download task, so only the latest one delivers a
            // result.
            if (mLocationAsyncTask != null) {
                mLocationAsyncTask.cancel(true);
            }
            mLocationAsyncTask = new GetMapAsyncTask();
            mLocationAsyncTask.execute();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.map_share_button):
                setLocationAttachment();
                break;
            default:
                break;
        }
    }

    /**
     * Routes messages, including those sent from GetMapAsyncTask's background thread, to activity
     * methods on the main thread. The weak reference lets a finished activity be collected while
     * messages are still queued; such messages are then ignored.
     */
    static class MapActivityMessageHandler extends Handler {
        private final WeakReference<MapActivity> mActivity;

        MapActivityMessageHandler(MapActivity activity) {
            mActivity = new WeakReference<MapActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MapActivity activity = mActivity.get();

            if (msg != null && activity != null) {
                switch (msg.what) {
                    case SHOW_LOCATION_EXCEPTION:
                        activity.showDialogForException();
                        break;
                    case RETRY:
                        // RETRY re-runs the whole location check as a retry, which may show the
                        // location dialog again.
                        activity.initData(true);
                        break;
                    case DOWNLOAD_ERROR:
                        activity.shwoDialogDownloadError();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Swallows the hardware menu key, because this screen offers no options menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The caller reads the Parcelable back from the result extras with the LOCATION key. The
     * activity does not finish here; callers call finish right after.
     */
    private void setResultWithAttachment(LocationAttachment attachment) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(LOCATION, attachment);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * The system service is looked up once and cached for later calls.
     */
    private LocationManager getLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        return mLocationManager;
    }

    /**
     * Generic location error dialog, passing 0 as the title. OK dismisses it and reruns initData
     * as a retry; cancel closes the activity.
     */
    private void showDialogForException() {
        mExceptionDialog = DialogUtil.getStandardDialog(MapActivity.this, /*title*/ 0, R.string.map_location_error,
                R.string.map_location_try, R.string.global_negative, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogUtil.DIALOG_OK:
                                dialog.cancel();
                                initData(true);
                                break;
                            case DialogUtil.DIALOG_CANCEL:
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                });
        if (MapActivity.this != null) {
            mExceptionDialog.show();
        }
    }

    /**
     * no GPS, no network location and no wifi  open setting
     */
    private void showDialogForLocationException() {

        // Hides the spinner because no location work continues while this dialog is up.
        mLoadingProgressBar.setVisibility(View.GONE);
        AlertDialog.Builder mBuilder = DialogUtil.resolveDialogTheme(MapActivity.this);

        mBuilder.setTitle(R.string.map_gps_title);
        mBuilder.setMessage(R.string.map_location_cannot_find);
        // Not cancelable, so the user must pick a button; back cannot dismiss it.
        mBuilder.setCancelable(false);

        boolean isGPSAble = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkLocationAble = getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Settings opens the system location settings; nothing here re-runs the location check
        // when the user returns.
        mBuilder.setPositiveButton(R.string.global_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                dialog.cancel();
                dialog.dismiss();
            }
        });
        // Choosing the negative button: when a provider is enabled and sending is available,
        // "skip" carries on with startLocation(false); in every other case it closes the activity.
        if (isGPSAble || isNetworkLocationAble) {
            if (NetworkManager.getInstance(this).imSendingAvailable())
                mBuilder.setNegativeButton(R.string.map_location_skip, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                        startLocation(false);
                    }
                });
            else {
                mBuilder.setNegativeButton(R.string.global_negative, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                        finish();
                    }
                });

            }
        } else {
            mBuilder.setNegativeButton(R.string.global_negative, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                    finish();
                }
            });
        }
        mBuilder.show();
    }

    /**
     * Shown when GetMapAsyncTask's download reports failure. The buttons behave as in
     * showDialogForException: retry with initData(true) or finish.
     */
    public void shwoDialogDownloadError() {
        mDownloadDialog = DialogUtil.getStandardDialog(MapActivity.this, R.string.map_location_download_title,
                R.string.map_location_download_error, R.string.map_location_try, R.string.global_negative, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogUtil.DIALOG_OK:
                                dialog.cancel();
                                initData(true);
                                break;
                            case DialogUtil.DIALOG_CANCEL:
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                });
        if (MapActivity.this != null) {
            mDownloadDialog.show();
        }
    }


    // ----------------------------------------------------------------------------------//
    // ---------------------- Services of Places ------------------------------//
    // ----------------------------------------------------------------------------------//

    /**
     * start nearestbyplaces
     */

    public void startGetNearByList(boolean updatetoolbartitle) {
        // Reads the map's current position into MapUtil first, because NearByPlacesAsyncTask
        // builds its URL from that state.
        mMapUtil.updateLocation(googleMap);
        if (mNearByPlacesAsyncTask != null) {
            mNearByPlacesAsyncTask.cancel(true);
        }
        if (mNearByPlacesResultsProcessingAsyncTask != null) {
            mNearByPlacesResultsProcessingAsyncTask.cancel(true);
        }
        // The queue must exist before NearByPlacesAsyncTask runs, because doInBackground adds to
        // it without a null check.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        ToolbarTitleNeedUpdate=updatetoolbartitle;
        // Cancels every request with this TAG, including any pending search or details request,
        // and hides the spinner; the new task's onPreExecute shows it again.
        cancelRequestQueue(TAG);

        mNearByPlacesAsyncTask = new NearByPlacesAsyncTask();
        mNearByPlacesAsyncTask.execute();
    }

    /**
     * Requests the details of the given place
     */
    public void getPlaceDetails(String placeId) {

        // A details request cancels any other pending request first, so its response is the only
        // one that still arrives.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        cancelRequestQueue(TAG);
        String url = mMapUtil.getMapsPlaceDetailsURL(placeId);
        Logger.i(TAG, url);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                createReqSuccessListener(PLACE_DETAILS_LISTENER), createReqErrorListener());

        // set tag to be able to cancel the request
        stringRequest.setTag(TAG);

        // add the request to the queue
        mRequestQueue.add(stringRequest);

    }

    /**
     * Cancels every request with the given tag, and always hides the spinner, even when no queue
     * exists yet.
     */
    private void cancelRequestQueue(String tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
        mLoadingProgressBar.setVisibility(View.GONE);
    }
    /**
     * Dismisses both dialogs and cancels the parsing and request tasks with interruption, which
     * breaks their 200 ms sleeps.
     */
    private void cancelAllTask()
    {
        if (mDownloadDialog!=null)
        {
            mDownloadDialog.dismiss();
        }
        if (mExceptionDialog!=null)
        {
            mExceptionDialog.dismiss();
        }
        if (mNearByPlacesResultsProcessingAsyncTask!=null)
        {
            mNearByPlacesResultsProcessingAsyncTask.cancel(true);
        }
        if (mSearchResultsProcessingAsyncTask != null) {
            mSearchResultsProcessingAsyncTask.cancel(true);
        }
        if (mNearByPlacesAsyncTask!=null)
        {
            mNearByPlacesAsyncTask.cancel(true);
        }
        if (mSearchAsyncTask!=null)
        {
            mSearchAsyncTask.cancel(true);
        }

        if (mPlaceDetailsProcessingAsyncTask!=null)
        {
            mPlaceDetailsProcessingAsyncTask.cancel(true);
        }
    }


    /**
     * Volley delivers responses on the main thread, so each listener can start an AsyncTask there.
     * The previous parsing task of the same kind is cancelled without interruption. A null
     * response is ignored.
     */
    private Response.Listener<String> createReqSuccessListener(final int REQ) {
        if (REQ == SEARCH_REQ_SUCCESS_LISTENER) {
            return new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        if (mSearchResultsProcessingAsyncTask != null) {
                            mSearchResultsProcessingAsyncTask.cancel(false);
                        }

                        mSearchResultsProcessingAsyncTask = new SearchResultsProcessingAsyncTask();
                        mSearchResultsProcessingAsyncTask.execute(response);
                    }
                }
            };
        } else if (REQ == NearByPlaces_REQ_SUCCESS_LISTENER) {

            return new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {

                        if (mNearByPlacesResultsProcessingAsyncTask != null) {
                            mNearByPlacesResultsProcessingAsyncTask.cancel(false);
                        }

                        mNearByPlacesResultsProcessingAsyncTask = new NearByPlacesResultsProcessingAsyncTask();
                        mNearByPlacesResultsProcessingAsyncTask.execute(response);
                    }
                }
            };
        } else if (REQ == PLACE_DETAILS_LISTENER) {
            return new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        if (mPlaceDetailsProcessingAsyncTask!= null) {
                            mPlaceDetailsProcessingAsyncTask.cancel(false);
                        }
                        mPlaceDetailsProcessingAsyncTask = new PlaceDetailsProcessingAsyncTask();
                        mPlaceDetailsProcessingAsyncTask.execute(response);
                    }
                }
            };

        }
        // Any other selector yields no listener.
        return null;
    }

    /**
     * The same error handling serves every request: the spinner is hidden and the error is logged.
     */
    private Response.ErrorListener createReqErrorListener() {


        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoadingProgressBar.setVisibility(View.GONE);
                Logger.e(TAG, error.toString());
                // Only a connection failure shows a toast; timeouts and server errors are just
                // logged.
                if (error instanceof NoConnectionError)
                    Toast.makeText(getApplicationContext(), MapActivity.this.getString(R.string.voip_channel_internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        };

    }


    // ----------------------------------------------------------------------------------//
    // ---------------------- Search through Places ------------------------------//
    // ----------------------------------------------------------------------------------//
    @Override
    public void onTextSearchChanged(String search) {

        // Fewer than two characters hides the result list and sends nothing. Example: "c" hides
        // the list, "ca" starts a search.
        if (search.length() < 2)
        {
            mSearchResultListView.setVisibility(View.GONE);
        } else {

            // Each keystroke cancels the previous search and parse tasks and all tagged requests,
            // so only the latest text reaches the server.
            if (mSearchAsyncTask != null) {
                mSearchAsyncTask.cancel(true);
            }
            if (mSearchResultsProcessingAsyncTask != null) {
                mSearchResultsProcessingAsyncTask.cancel(true);
            }

            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(this);
            }
            cancelRequestQueue(TAG);
            mSearchAsyncTask = new SearchAsyncTask();
            mSearchAsyncTask.execute(search);
        }

    }

    @Override
    public void onSearchBackPressed() {
        onBackPressed();  // back to activity

    }

    @Override
    public void onBackPressed() {
        // In search mode, back leaves search and restores the normal layout instead of closing the
        // activity.
        if(mMapToolbar.getToolbarMode() == MapToolbar.MODE_SEARCH){
            disableSearch();
        }
        else
            super.onBackPressed();
    }

    /**
     * Leaves search mode: clears the results and the search term, restores the previous toolbar
     * mode and shows the share bar again.
     */
    public void disableSearch() {
        if (mSearchResultListView.getVisibility() == View.VISIBLE) {
            mSearchResultListView.setVisibility(View.GONE);

        }
        mMapSearchAdapter.clear();
        mMapSearchAdapter.setSearch("");
        mMapToolbar.BackPreviousMode();
        MapShareLayout.setVisibility(View.VISIBLE);
        // The nearby list comes back only if it still holds places, because SearchAsyncTask hid
        // it.
        if (mMapNearByPlacesAdapter.getCount()>0 )
        {
            mNearByListView.setVisibility(View.VISIBLE);
        }
        MapShareLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on a background thread from NearByListItemListener. It downloads a static map for the
     * attachment's coordinates into a new thumbnail file and, if that file is non-empty, writes
     * the coordinates into it and sets it as the thumbnail.
     */
    private void setAddressMapPreview(LocationAttachment locationAttachment) {
        try {
            // A random UUID gives each preview its own file name.
            mTempImageId = UUID.randomUUID().toString();
            File file = FileUtil.createThumbnailFile(mTempImageId);

            if (mHttpConnection == null) {
                mHttpConnection = new HttpConnection();
            }
            mHttpConnection.downloadMap(AttachmentUtil.getMapRequest(locationAttachment.getLatitude()+","+locationAttachment.getLongitude()), file);
            mMapPreview = FileUtil.getThumbnailFile(mTempImageId);
            // Success is judged by the file being present and non-empty, not by downloadMap's
            // return value.
            if (mMapPreview != null && mMapPreview.length() > 0) {
                CommonUtil.putGps2Pic(mMapPreview.getAbsolutePath(), locationAttachment.getLatitude(), locationAttachment.getLongitude());
                locationAttachment.setThumbnailPath(file.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure is only logged, so the caller still returns the attachment, just without
            // a thumbnail.
            Logger.e(TAG, e.getMessage());
        }
    }


    // ----------------------------------------------------------------------------------//
    // ---------------------- AsyncTasks of places ------------------------------//
    // ----------------------------------------------------------------------------------//

    class PlaceDetailsProcessingAsyncTask extends AsyncTask<String, Object, LocationAttachment> {


        /**
         * Keeps the raw response body passed to execute.
         */
        private String places = null;

        @Override
        protected void onPreExecute() {
            mSearchResultListView.setVisibility(View.GONE);

            super.onPreExecute();
        }

        /**
         * Parses the details response off the main thread. With no argument the result is null and
         * onPostExecute does nothing.
         */
        @Override
        protected LocationAttachment doInBackground(String... params) {
            Logger.d(TAG, "Start Place Details Processing ...");
            LocationAttachment res;
            if (params == null || params.length == 0) {
                res = null;
            } else {
                places = params[0];
                res = MapParser.parsePlaceDetailsResult(places);
            }
            return res;


        }

        @Override
        protected void onPostExecute(LocationAttachment res) {


            if (res != null) {
                // The parsed coordinates arrive as strings and are converted to a Location that
                // becomes MapUtil's best location.
                double longitude = Double.parseDouble(res.getLongitude());
                double latitude = Double.parseDouble(res.getLatitude());
                Location newl = new Location("Map");
                newl.setLongitude(longitude);
                newl.setLatitude(latitude);
                mMapUtil.setBestLocation(newl);
                disableSearch();

                // The toolbar text comes from mLocationAttachment, the search item picked in
                // SearchItemListener. It is split on commas: "Cafe, Main St, Town" shows "Cafe"
                // and " Main St"; any later parts are dropped.
                String[] splited = mLocationAttachment.getAddress().split("\\,");
                if (splited.length > 1) {
                    String place = splited[0];
                    String address = splited[1];
                    mMapToolbar.setAddress(place, address);
                } else
                    mMapToolbar.setAddress(mLocationAttachment.getAddress(), "");

                // Moves to the new best location, and the flag it sets keeps that move from
                // starting a second refresh.
                moveCamera();

                // The nearby refresh runs without a toolbar update, so the address set just above
                // stays.
                if (! mMapUtil.isBetterLocation(newl)){
                    startGetNearByList(false);
                }
            }
        }
    }

    /**
     * Parses autocomplete responses off the main thread and fills the search result list.
     */
    class SearchResultsProcessingAsyncTask extends AsyncTask<String, Object, ArrayList<LocationAttachment>> {


        private String places = null;


        @Override
        protected ArrayList<LocationAttachment> doInBackground(String... params) {
            Logger.d(TAG, "Start Processing Search Results...");
            ArrayList<LocationAttachment> res;
            if (params == null || params.length == 0) {
                res = null;
            } else {
                places = params[0];

                res = MapParser.parseAutoCompleteResult(places,getApplicationContext());

            }
            return res;


        }

        @Override
        protected void onPostExecute(ArrayList<LocationAttachment> res) {
            // Results are thrown away if the user left search mode while parsing ran, so a late
            // response cannot reopen the list.
            if (res == null || mMapToolbar.getToolbarMode() != MapToolbar.MODE_SEARCH) {
                mMapSearchAdapter.setValue(null);
            } else {
                mMapSearchAdapter.setValue(res);
                mSearchResultListView.setVisibility(View.VISIBLE);
                Logger.d(TAG, String.valueOf(res.size()));
            }
            // Clearing the field marks that no parse is pending.
            mSearchResultsProcessingAsyncTask = null;
            super.onPostExecute(res);
        }
    }

    /**
     * Waits briefly and then queues one autocomplete request for the search text. It returns null
     * when cancelled or given no text, and false once the request is queued; onPostExecute ignores
     * the value.
     */
    class SearchAsyncTask extends AsyncTask<String, Object, Boolean> {

        private String search;

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // INVISIBLE hides the share bar and the nearby list but keeps their space in the
            // layout while results are shown.
            MapShareLayout.setVisibility(View.INVISIBLE);
            mNearByListView.setVisibility(View.INVISIBLE);

        }

        @Override
        protected Boolean doInBackground(String... params) {

            Logger.d(TAG, "Start Search of  places  ...");
            // The 200 ms pause acts as a debounce: a newer keystroke cancels this task with
            // interruption during the sleep, isCancelled becomes true and no request is sent.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Boolean res;
            if (isCancelled()) {
                Logger.d(TAG, "Search of places is cancelled");
                res = null;
            } else if (params == null || params.length == 0) {
                Logger.d(TAG, "Search of places is cancelled (no params)");
                res = null;
            } else {


                // The adapter receives the search term before the request is built.
                search = params[0];
                mMapSearchAdapter.setSearch(search);
                String url = mMapUtil.getSearchPlacesURL(search);
                if (search == null) {
                    Logger.d(TAG, "Search of places is cancelled (url prob)");
                    res = null;
                } else {

                    // Drops any request still pending from an earlier keystroke before queuing
                    // this one.
                    mRequestQueue.cancelAll(TAG);
                    StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                            createReqSuccessListener(SEARCH_REQ_SUCCESS_LISTENER), createReqErrorListener());

                    // set tag to be able to cancel the request
                    stringRequest.setTag(TAG);

                    // add the request to the queue
                    mRequestQueue.add(stringRequest);
                    res = false;
                }
            }


            return res;
        }

        @Override
        protected void onPostExecute(Boolean res) {

            Logger.d(TAG, "Start Search of  places  ok");

            mSearchAsyncTask = null;

            super.onPostExecute(res);
        }
    }

    /**
     * Parses the nearby-search response off the main thread after the same 200 ms pause, which
     * lets a newer refresh cancel it first.
     */
    class NearByPlacesResultsProcessingAsyncTask extends AsyncTask<String, Object, ArrayList<LocationAttachment>> {


        private String places = null;


        @Override
        protected ArrayList<LocationAttachment> doInBackground(String... params) {
            Logger.d(TAG, "Start Processing of places nearby...");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ArrayList<LocationAttachment> res = null;

            if (isCancelled()) {
                Logger.d(TAG, "near by places results processing  is cancelled");
            } else if (params != null && params.length != 0) {
                places = params[0];
                res = MapParser.parseNearBySearchWsResult(places,getApplicationContext());
            }
            return res;
        }

        @Override
        protected void onPostExecute(ArrayList<LocationAttachment> res) {
            // The spinner started in NearByPlacesAsyncTask.onPreExecute is hidden here once
            // parsing ends.
            mLoadingProgressBar.setVisibility(View.GONE);
            // Parsing returned nothing or the task got no response, so the nearby list is hidden.
            if (res == null) {
                mNearByListView.setVisibility(View.GONE);


            } else {

                mMapNearByPlacesAdapter.setValue(res);
                mNearByListView.setVisibility(View.VISIBLE);
                Logger.d(TAG, String.valueOf(res.size()));
                if (res.size() > 0 && res.get(0) != null) {
                    LocationAttachment locationAttachment = res.get(0);
                    // The toolbar shows the first place's address only outside search mode, and
                    // only when startGetNearByList asked for it.
                    if(mMapToolbar.getToolbarMode()!=MapToolbar.MODE_SEARCH )
                    {
                        if(ToolbarTitleNeedUpdate)
                        {

                            // Same comma split as for place details: "Park, 5 High St, City" shows
                            // "Park" and " 5 High St".
                            String[] splited = locationAttachment.getAddress().split("\\,");
                            if (splited.length > 1) {
                                String place = splited[0];
                                String address = splited[1];
                                mMapToolbar.setAddress(place, address);
                            } else
                                mMapToolbar.setAddress(locationAttachment.getAddress(), "");
                        }
                    }

                }
            }

            mNearByPlacesResultsProcessingAsyncTask = null;

            super.onPostExecute(res);
        }
    }

    /**
     * Queues one nearby-places request for MapUtil's current location after a 200 ms pause, unless
     * it was cancelled meanwhile.
     */
    class NearByPlacesAsyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNearByListView.setVisibility(View.GONE);
            // The spinner stays visible until the parse task, the error listener or a cancel hides
            // it.
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Logger.d(TAG, "Start download of places nearby...");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Boolean res;
            if (isCancelled()) {
                Logger.d(TAG, "  download of places nearby is cancelled");
                res = null;

            } else {
                // The URL uses the location that startGetNearByList read from the map just before
                // this task started.
                String url = mMapUtil.getNearByPlacesURL();
                Logger.i(TAG, url);

                StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                        createReqSuccessListener(NearByPlaces_REQ_SUCCESS_LISTENER), createReqErrorListener());
                // set tag to be able to cancel the request
                stringRequest.setTag(TAG);

                // add the request to the queue
                mRequestQueue.add(stringRequest);
                res = false;

            }
            return res;

        }

        @Override
        protected void onPostExecute(Boolean res) {


            mNearByPlacesAsyncTask = null;

            super.onPostExecute(res);
        }
    }

    /**
     * Downloads a preview of the current map centre, looks up its address and builds the
     * LocationAttachment that the share button returns.
     */
    class GetMapAsyncTask extends AsyncTask<Object, Object, File> {

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(Object... params) {

            Logger.d(TAG, "Start download map preview image from Google...");
            File preview = null;
            try {

                if (mHttpConnection == null) {
                    mHttpConnection = new HttpConnection();
                }
                // A new random file name per attempt, so a retry writes to a new file rather than
                // the previous one.
                mTempImageId = UUID.randomUUID().toString();
                File file = FileUtil.createThumbnailFile(mTempImageId);
                // The result of downloadMap decides between building the attachment and reporting
                // a download error.
                boolean downState = mHttpConnection.downloadMap(AttachmentUtil.getMapRequest(mMapUtil.getCurrentLatLong()),
                        file);
                Logger.d(TAG, "Downloading " + (downState ? "succeeds!" : "fails!"));
                String latitude = String.valueOf(mMapUtil.getLatitude());
                String longitude = String.valueOf(mMapUtil.getLongitude());
                // The address lookup runs on this background thread, before the download result is
                // checked.
                String address = GeocoderUtil.getAddressFromLocation(latitude, longitude,
                        getApplicationContext());

                if (downState) {

                    mMapPreview = FileUtil.getThumbnailFile(mTempImageId);

                    // The attachment is built only when the file exists and is non-empty;
                    // otherwise preview stays null.
                    if (mMapPreview != null && mMapPreview.length() > 0) {

                        CommonUtil.putGps2Pic(mMapPreview.getAbsolutePath(), latitude, longitude);
                        mLocationAttachment = new LocationAttachment();
                        mLocationAttachment.setThumbnailPath(file.getAbsolutePath());
                        mLocationAttachment.setLatitude(latitude);
                        mLocationAttachment.setLongitude(longitude);
                        mLocationAttachment.setLongitude(longitude);
                        mLocationAttachment.setAddress(address);
                        mLocationAttachment.setIsAddressType(false);
                        preview = mMapPreview;

                    }
                } else {
                    // A reported download failure sends DOWNLOAD_ERROR from this background thread
                    // through the handler, which shows the download-error dialog on the main
                    // thread.
                    mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_ERROR));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return preview;
        }

        @Override
        protected void onPostExecute(File preview) {


            super.onPostExecute(preview);
            // A valid preview sets the result and closes the activity. Any other outcome,
            // including a swallowed exception, posts RETRY, which runs initData(true).
            if (preview != null) {
                setResultWithAttachment(mLocationAttachment);
                finish();
            } else {
                Message msg = Message.obtain();
                msg.what = RETRY;
                mHandler.sendMessage(msg);
            }
        }
    }

    // ----------------------------------------------------------------------------------//
    // ---------------------- Listeners ------------------------------//
    // ----------------------------------------------------------------------------------//
    private class SearchItemListener implements AdapterView.OnItemClickListener {

        /**
         * Picks a search result and asks for its place details, which later move the map and
         * refresh nearby places.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.d(TAG, "SearchItemListener  " + String.valueOf(position));
            // The pick is kept in mLocationAttachment because PlaceDetailsProcessingAsyncTask
            // reads its address for the toolbar.
            mLocationAttachment = mMapSearchAdapter.getItem(position);
            // An empty attachment id sends no details request.
            if (mLocationAttachment != null && !mLocationAttachment.getAttachmentId().equals("")) {

                getPlaceDetails(mLocationAttachment.getAttachmentId());

            }
            // Set even when no request is sent, so the next camera event is skipped.
            onCameraChangeDisabled=true;

        }
    }

    private class NearByListItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A nearby pick returns once the preview is built on a background thread, and the
            // result is set even when the preview failed.
            final LocationAttachment attachment = mMapNearByPlacesAdapter.getItem(position);
            // A null item is only logged, and the activity stays open.
            if (attachment != null) {
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        setAddressMapPreview(attachment);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        setResultWithAttachment(attachment);
                        finish();
                    }
                }.execute();
            } else {
                Logger.d(TAG, "attachment is null ");
            }
        }
    }
}
