/*
 * Shows the user's current position on a Google map together with service locations fetched from a
 * server, each labelled with its distance from the user. Each location update clears the map,
 * places the user marker, stores the coordinates in latitude and longitude, and calls fetchMarkers
 * to redraw the service markers. The floating button opens a dialog whose list loadLocationList
 * fills from the same server address, measured from the stored coordinates. Tapping a list entry
 * closes the dialog and centres the map on that location. The map, the stored coordinates, the
 * locations list and the dialogs are state shared across these callbacks.
 */
package id.go.norsaren.sambara;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.ViewHolder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import id.go.norsaren.sambara.adapter.LocationAdapter;
import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.ServiceLocation;
import id.go.norsaren.sambara.util.PermissionCallback;
import id.go.norsaren.sambara.util.PermissionHelper;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen starts in a fixed order. The permission is granted, then onPermissionsGranted calls initMap,
 * then onMapReady connects apiClient, then onConnected starts location updates. Because of this,
 * map is set before any location callback uses it.
 */
public class LokasiActivity extends AppCompatActivity implements StoragePaths, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback {

    PermissionHelper permissionHelper;
    /**
     * Holds only the fine location permission, which onCreate adds and sends to permissionHelper
     * with request code 1.
     */
    ArrayList<String> permissions = new ArrayList<String>();
    /**
     * Rows read from the database for menu id 9; the first row's "NamaMenu" value becomes the
     * screen title.
     */
    ArrayList<HashMap<String, String>> menuList;
    SambaraDbHelper dbHelper;
    ImageButton listButton;
    /**
     * Created anew by each showLocationList call and dismissed by the list's item click handler.
     */
    DialogPlus listDialog;

    /**
     * Rebuilt on every onConnected, including each reconnect from onStart.
     */
    LocationRequest locationRequest;
    /**
     * Last known position, written only by onLocationChanged; it stays 0.0 until the first update,
     * so a list opened before then measures distances from latitude 0, longitude 0.
     */
    private double latitude;
    private double longitude;
    private GoogleApiClient apiClient;
    /**
     * Null until onMapReady assigns it; every marker, camera and clear call depends on it being
     * set.
     */
    private GoogleMap map;
    TextView titleView;
    ImageButton closeButton;
    /**
     * One list shared with the adapter; loadLocationList clears and refills it, so the adapter
     * always shows the latest request's entries.
     */
    ArrayList<ServiceLocation> locations = new ArrayList<ServiceLocation>();
    /**
     * Null until createProgress runs; showProgress and hideProgress dereference it without a
     * check, so createProgress must come first.
     */
    ProgressDialog progressDialog;

    /**
     * Runs after each location update has cleared the map, so the service markers are fetched and
     * drawn again for every new fix.
     */
    private void showNearbyMarkers(double latitude, double longitude) {
        fetchMarkers(latitude, longitude);

        map.setOnMarkerClickListener(this);

    }


    /**
     * getMapAsync later calls onMapReady on this activity; the layout must contain a
     * SupportMapFragment with id mapFragment or the cast result is null.
     */
    private void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);
    }

    // Markers are added asynchronously, so the returned list is still empty when this returns.
    private List<Marker> fetchMarkers(double latitude, double longitude) {
        // The callback below fills this list, which the caller receives empty; only the map keeps
        // the markers.
        final List<Marker> markers = new ArrayList<Marker>();
        final Location startPoint = new Location("Current Location");
        startPoint.setLatitude(latitude);
        startPoint.setLongitude(longitude);

        // The Authorization header carries the Base64 of getXUP's bytes, with NO_WRAP so no line
        // break ends up in the header value.
        String credentials = Base64.encodeToString((App.getInstance().getXUP()).getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        // The request has no body, so the server's reply does not depend on the latitude and
        // longitude passed in; those only feed the distance calculation.
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXLOKASI());

        String authHeaderValue = "Basic " + credentials;
        request.setTag("test");
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);

        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {

            @Override
            public void onResponse(JSONObject json) {
                try {
                    // Markers appear only when "success" is true and "data" exists; any other
                    // reply adds nothing and shows no message.
                    if (json.getBoolean("success")) {
                        if (json.has("data")) {
                            JSONArray data = json.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {

                                JSONObject obj = (JSONObject) data.get(i);
                                Location destPoint = new Location("locationB");
                                destPoint.setLatitude(obj.getDouble("lat"));
                                destPoint.setLongitude(obj.getDouble("lng"));
                                // distanceTo gives metres along the earth's surface between the
                                // user's position and this entry.
                                double distance = startPoint.distanceTo(destPoint);

                                DecimalFormat distanceFormat = new DecimalFormat("##.00");
                                // Converts metres to kilometres with two decimals: 2340 m gives
                                // "2.34", and 500 m gives ".50" because the "##" integer digits
                                // are optional.
                                String distanceText = distanceFormat.format(distance / 1000D);

                                // Service type 1 is drawn azure and every other type green.
                                if ((obj.getInt("id_tipe_layanan"))==1) {
                                    Marker marker = map.addMarker(new MarkerOptions()
                                            .position(new LatLng(obj.getDouble("lat"),
                                                    obj.getDouble("lng")))
                                            .title(obj.getString("nama"))
                                            .snippet("Jarak " + distanceText + " km")
                                            .icon(BitmapDescriptorFactory
                                                    .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

                                    markers.add(marker);
                                } else {
                                    Marker marker = map.addMarker(new MarkerOptions()
                                            .position(new LatLng(obj.getDouble("lat"),
                                                    obj.getDouble("lng")))
                                            .title(obj.getString("nama"))
                                            .snippet("Jarak " + distanceText + " km")
                                            .icon(BitmapDescriptorFactory
                                                    .defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

                                    markers.add(marker);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field ends the loop here; markers already added for
                    // earlier entries stay on the map.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError errorResponse) {
                // On a failed request the user sees a connection error toast and no retry is made;
                // the next location update sends the request again.
                Toast.makeText(LokasiActivity.this, getString(R.string.error_koneksi_internet), Toast.LENGTH_LONG).show();
            }
        });



        return markers;
    }

    /**
     * Each floating-button tap builds a new dialog and fires a new list request.
     */
    private void showLocationList() {
        ViewHolder holder = new ViewHolder(R.layout.dialog_lokasi_list);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                dialog.getHolderView();
            }
        };

        DialogPlusBuilder dialogPlusBuilder = DialogPlus.newDialog(this);
        dialogPlusBuilder.setContentHolder(holder);
        dialogPlusBuilder.setCancelable(true);
        dialogPlusBuilder.setGravity(Gravity.CENTER);
        dialogPlusBuilder.setOnClickListener(listener);
        dialogPlusBuilder.setMargin(0, 0, 0, 0);
        dialogPlusBuilder.setExpanded(false);
        // Width and height MATCH_PARENT with zero margins make the dialog fill the screen.
        dialogPlusBuilder.setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        dialogPlusBuilder.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        dialogPlusBuilder.setInAnimation(R.anim.slide_in_top);
        dialogPlusBuilder.setOutAnimation(R.anim.slide_out_bottom);
        // The dialog is created and shown first so that its holder view, which contains the
        // RecyclerView, can be looked up.
        listDialog = dialogPlusBuilder.create();
        listDialog.show();

        RecyclerView listView = listDialog.getHolderView().findViewById(R.id.list_lokasi);
        listView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(LokasiActivity.this);
        listView.setLayoutManager(manager);

        // The list starts empty and is filled when the server reply arrives.
        loadLocationList(listView);

    }

    /**
     * A partial grant only logs, so the map is never initialised and the screen stays without a
     * map.
     */
    @Override
    public void onPermissionsPartlyGranted(int requestCode, ArrayList<String> grantedPermissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void onPermissionsDenied(int requestCode) {
        // A denial only logs; no map or location updates follow.
        Log.i("PERMISSION", "DENIED");
    }

    @Override
    public void onPermissionsNeverAskAgain(int requestCode) {
        // Only logs, so the map stays blank until the permission is enabled elsewhere and the
        // screen is opened again.
        Log.i("PERMISSION", "NEVER ASK AGAIN");
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        Log.i("PERMISSION", "GRANTED");
        initMap();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Zoom buttons, compass and map toolbar are turned on before any marker is drawn.
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        apiClient = builder.build();
        // The outcome arrives through onConnected or onConnectionFailed; the client is only built
        // once the map exists.
        apiClient.connect();

    }

    /**
     * Left empty, so a suspended connection stops location updates with no message until the
     * screen restarts.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Only dismisses a visible dialog; an exception from dismiss, such as one thrown once the
     * window has gone, is printed rather than rethrown.
     */
    protected void hideProgress() {
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void createProgress(String message) {
        // An empty message is replaced by the standard loading text.
        if (message.equals("")) message = getString(R.string.msg_loading);
        progressDialog = new ProgressDialog(LokasiActivity.this);
        progressDialog.setMessage(message);
        // Not cancelable, so the dialog stays until hideProgress runs on reply or error.
        progressDialog.setCancelable(false);
    }

    /**
     * Left empty, so a failed connection gives no location updates and no message.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lokasi);

        dbHelper = new SambaraDbHelper(getApplicationContext());

        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);

        titleView = findViewById(R.id.tvJudul);

        // At least one row for menu id 9 must exist, or get(0) throws and the screen fails to
        // open.
        menuList = dbHelper.getMenusById(9);
        titleView.setText(menuList.get(0).get("NamaMenu"));
        // The list button is hidden; the location list is reached through the floating button
        // instead.
        listButton.setVisibility(View.INVISIBLE);

        permissionHelper = new PermissionHelper(this);
        permissions.add(ACCESS_FINE_LOCATION);

        // The outcome comes back through onRequestPermissionsResult, which passes it to one of the
        // PermissionCallback methods.
        permissionHelper.checkAndRequestPermissions(permissions, "Explain here why the app needs permissions", 1);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationList();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to permissionHelper. The PermissionCallback methods above receive the
        // outcome.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After onStop the client connects again, and onConnected asks for location updates anew.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No location updates once the screen is hidden or closed; onStart starts them again.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                // removeLocationUpdates is only called on a connected client; disconnect then runs
                // either way.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }

    protected void showProgress() {
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        locationRequest = LocationRequest.create();
        // High accuracy priority favours GPS fixes over coarser network positions.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Runtime permission checks apply only on Android 6.0 and later; older versions grant at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without a location permission the method returns early, so neither the
                // my-location layer nor updates are started.
                return;
            }
        }

        // Turns on the map's own my-location layer, separate from the user marker drawn in
        // onLocationChanged.
        map.setMyLocationEnabled(true);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /**
     * Sends the stored coordinates to the server, turns each returned entry into a ServiceLocation
     * with its distance, and binds them to the given RecyclerView.
     */
    public void loadLocationList(final RecyclerView itemListView) {
        locations.clear();
        // A new progress dialog is created for every call and replaces the field.
        createProgress("");
        showProgress();

        String credentials = Base64.encodeToString((App.getInstance().getXUP()).getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        final Location startPoint = new Location("Current Location");
        startPoint.setLatitude(latitude);
        startPoint.setLongitude(longitude);

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXLOKASI());

        String authHeaderValue = "Basic " + credentials;
        request.setTag("test");

        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);

        request.addBodyParameter("lng",String.valueOf(longitude));
        // Coordinates are sent as decimal strings, for example -6.2 becomes "-6.2".
        request.addBodyParameter("lat",String.valueOf(latitude));

        request.setPriority(Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {

            @Override
            public void onResponse(JSONObject json) {
                try {
                    if (json.getBoolean("success")) {
                        if (json.has("data")) {
                            JSONArray data = json.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {

                                JSONObject obj = (JSONObject) data.get(i);

                                int id = obj.getInt("id");
                                String nama = obj.getString("nama");
                                String kode = obj.getString("kode");
                                String alamat = obj.getString("alamat");
                                String telp = obj.getString("telp");
                                double lat = obj.getDouble("lat");
                                double lng = obj.getDouble("lng");
                                int idTipeLayanan = obj.getInt("id_tipe_layanan");

                                Location destPoint = new Location("locationB");
                                destPoint.setLatitude(lat);
                                destPoint.setLongitude(lng);
                                double distance=startPoint.distanceTo(destPoint);
                                DecimalFormat distanceFormat = new DecimalFormat("##.00");
                                // Same kilometre formatting as fetchMarkers: 1250 m gives "1.25".
                                String distanceText = distanceFormat.format(distance/1000D);

                                // The constructor takes longitude before latitude, in that
                                // argument order.
                                ServiceLocation serviceLocation = new ServiceLocation(id, nama, kode, alamat, telp,
                                        lng, lat, idTipeLayanan, distanceText);
                                // Entries are appended to the locations list cleared at the start.
                                locations.add(serviceLocation);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally so the adapter is set even after a JSON error, showing
                    // whatever entries were parsed before it.
                    LocationAdapter adapter = new LocationAdapter(LokasiActivity.this, locations, new LocationAdapter.OnLocationClickListener() {
                        @Override
                        public void onLocationClick(ServiceLocation serviceLocation) {
                            // The dialog is closed before the map changes so the camera move is
                            // visible.
                            listDialog.dismiss();
                            // The zoom level of 14 matches the one used for the
                            // user's own position.
                            LatLng latLng = new LatLng(serviceLocation.getLatitude(), serviceLocation.getLongitude());
                            CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(latLng, 14);
                            // Service type 1 gets the azure marker and anything else gets green,
                            // mirroring fetchMarkers.
                            if ((serviceLocation.getServiceTypeId()) == 1) {

                                // The marker is added on top of existing ones without clearing;
                                // the next location update removes it with map.clear.
                                Marker marker = map.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(serviceLocation.getName())
                                        .snippet("Jarak " + serviceLocation.getDistance() + " km")
                                        .icon(BitmapDescriptorFactory
                                                .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

                                marker.showInfoWindow();

                            } else {

                                Marker marker = map.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(serviceLocation.getName())
                                        .snippet("Jarak " + serviceLocation.getDistance() + " km")
                                        .icon(BitmapDescriptorFactory
                                                .defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                                marker.showInfoWindow();
                            }
                            // The camera jumps without animation to the chosen location.
                            map.moveCamera(camera);

                        }
                    });
                    itemListView.setAdapter(adapter);
                }
                // The progress dialog is closed only after the adapter is set.
                hideProgress();
            }

            @Override
            public void onError(ANError errorResponse) {
                // On a network error the dialog is closed and the list stays empty, with no
                // message.
                hideProgress();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location only shows a toast; the map and stored coordinates stay unchanged.
        if (location==null) {
            Toast.makeText(this,"Cant get current location",Toast.LENGTH_LONG).show();
        }
        else {
            LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            // Zoom level 14 frames the user's surroundings at street scale.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(userLatLng, 14);
            // Every update replaces the markers of the one before: the user's and the service points.
            map.clear();
            Marker userMarker = map.addMarker(new MarkerOptions()
                    .position(userLatLng)
                    .title("Lokasi Anda.")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.user_marker)));
            userMarker.showInfoWindow();
            map.moveCamera(cameraUpdate);
            // Saved for loadLocationList, which reads them when the list is opened.
            latitude=location.getLatitude();
            longitude=location.getLongitude();
            // Fetches and draws the service markers around the new position after the map was
            // cleared above.
            showNearbyMarkers(location.getLatitude(),location.getLongitude());
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map do its default action: centre on the marker and open its
        // info window.
        return false;
    }
}
