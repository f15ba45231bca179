/*
 * Runs the app's home screen, which has three menu grids built from local database rows, a banner
 * slider, a map of nearby service locations, a bottom sheet, social links and a slide-to-call
 * control. onCreate wires the views, starts the banner request and asks for the map. When the map
 * is ready, a location client connects, and each location fix moves the camera, stores the
 * coordinates in latitude and longitude, and asks the server for marker data. The location list
 * dialog later posts those same stored coordinates and fills a list whose rows drop a marker on
 * the map. Each onStart rebuilds the menus and, for every locally stored vehicle whose flag is 0,
 * asks the server for its payment status and writes a paid result back to the database.
 */
package id.go.norsaren.sambara;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.squareup.picasso.Picasso;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ncorti.slidetoact.SlideToActView;

import id.go.norsaren.sambara.adapter.LocationAdapter;
import id.go.norsaren.sambara.adapter.MenuGridAdapter;
import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.MenuTile;
import id.go.norsaren.sambara.model.ServiceLocation;
import id.go.norsaren.sambara.util.PermissionCallback;
import id.go.norsaren.sambara.util.PermissionHelper;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, permission results, slider clicks, map readiness,
 * location client connection, marker clicks, location updates, bottom navigation and the slide
 * control, so each of those callbacks is a method of this class.
 */
public class Main3Activity extends AppCompatActivity implements StoragePaths, View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback,
        BaseSliderView.OnSliderClickListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener, LocationListener,
        BottomNavigationView.OnNavigationItemSelectedListener, SlideToActView.OnSlideCompleteListener {
    /**
     * Sent as the "TAG" extra when the payment-receipt list screen is opened from menu id 3.
     */
    private static String tag = "MainActivity";

    /**
     * Built in onCreate, and onRequestPermissionsResult forwards every result to it.
     */
    PermissionHelper permissionHelper;
    SambaraDbHelper database;
    /**
     * Rows for the location list dialog. loadNearbyLocations clears the list before each request,
     * so opening the dialog again does not pile up duplicates.
     */
    ArrayList<ServiceLocation> locations = new ArrayList<>();
    /**
     * Rows returned by getOnlineByFlag(0). Each one is read for its NoPolisi and KdPlat keys.
     */
    ArrayList<HashMap<String,String>> vehicles;
    /**
     * A scratch list shared by the three menu loaders. Each loader overwrites it with its own
     * group's rows.
     */
    ArrayList<HashMap<String,String>> menuRows;

    private ArrayList<MenuTile> menuUtamaItems;
    private ArrayList<MenuTile> sambaraItems;
    private ArrayList<MenuTile> lainItems;
    private RecyclerView menuUtamaGrid;
    private RecyclerView sambaraGrid;
    private RecyclerView lainGrid;
    private MenuGridAdapter menuUtamaAdapter;
    private MenuGridAdapter sambaraAdapter;
    private MenuGridAdapter lainAdapter;
    private TextView menuUtamaLabel;
    private TextView sambaraLabel;
    private TextView lainLabel;
    private LinearLayout menuUtamaContainer;
    private LinearLayout sambaraContainer;
    private LinearLayout lainContainer;

    /**
     * True for two seconds after the first back press. A second press inside that window closes
     * the screen.
     */
    boolean exitPending=false;

    /**
     * The permissions asked for once in onCreate.
     */
    ArrayList<String> permissionList=new ArrayList<String>();

    /**
     * Replaced by createProgressDialog on every call. showLoading and hideLoading use whichever
     * dialog was made last, so createProgressDialog must run before either of them.
     */
    ProgressDialog progressDialog;

    private com.daimajia.slider.library.SliderLayout bannerSlider;

    /** Maps **/
    MapView mapView;
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;
    LocationRequest locationRequest;
    /**
     * Coordinates of the last location fix, set in onLocationChanged. Until the first fix they
     * stay 0.0, and loadNearbyLocations posts and measures distances from that point.
     */
    private double latitude;
    private double longitude;

    /**
     * The latest location list dialog. A tap on a list row dismisses it before the map moves.
     */
    DialogPlus lokasiDialog;

    BottomNavigationView bottomNavigation;

    ImageView menuFab;
    ImageView twitterIcon;
    ImageView instagramIcon;
    ImageView facebookIcon;
    ImageView youtubeIcon;

    SlideToActView slideToAct;

    /**
     * Builds the group 1 grid. Only rows whose Publish parses to 1 become tiles, and the label
     * takes NamaGrup from each published row in turn, so the last published row's group name
     * stays. For example, three rows with Publish 1, 0, 1 give two tiles and a visible section,
     * while rows that are all 0 give no tiles and a hidden section.
     */
    private void loadMenuUtama() {
        menuUtamaItems = new ArrayList<>();
        int count = 0;
        menuRows = database.getMenusByGroup(1);
        for (HashMap<String, String> item : menuRows) {
            // Integer.parseInt throws NumberFormatException when Publish or IdMenu is null or not
            // a number, and nothing here catches it.
            if (Integer.parseInt(item.get("Publish")) == 1) {
                menuUtamaLabel.setText(item.get("NamaGrup"));
                menuUtamaItems.add(new MenuTile(
                        Integer.parseInt(item.get("IdMenu")),
                        menuIconFor(Integer.parseInt(item.get("IdMenu"))),
                        item.get("NamaMenu")));
                count++;
            }
        }

        // A new adapter is set on every call, so each onStart replaces the grid contents outright.
        menuUtamaAdapter = new MenuGridAdapter(this, menuUtamaItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override
            public void onMenuClick(MenuTile tile) {
                openMenuItem(tile);
            }
        });
        menuUtamaGrid.setAdapter(menuUtamaAdapter);
        // count equals the number of tiles added, so a section with nothing published takes no
        // space in the layout.
        menuUtamaContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the group 2 grid by the same rules as loadMenuUtama: only published rows become
     * tiles, the last published row names the section, and the section is hidden when it has no
     * tiles.
     */
    private void loadSambaraMenu() {
        sambaraItems = new ArrayList<>();
        int count = 0;
        menuRows = database.getMenusByGroup(2);
        for (HashMap<String, String> item : menuRows) {
            if (Integer.parseInt(item.get("Publish")) == 1) {
                sambaraLabel.setText(item.get("NamaGrup"));
                sambaraItems.add(new MenuTile(
                        Integer.parseInt(item.get("IdMenu")),
                        menuIconFor(Integer.parseInt(item.get("IdMenu"))),
                        item.get("NamaMenu")));
                count++;
            }
        }

        sambaraAdapter = new MenuGridAdapter(this, sambaraItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override
            public void onMenuClick(MenuTile tile) {
                openMenuItem(tile);
            }
        });
        sambaraGrid.setAdapter(sambaraAdapter);
        sambaraContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the group 3 grid by the same rules as loadMenuUtama, using the lain label, grid and
     * container.
     */
    private void loadLainMenu() {
        lainItems = new ArrayList<>();
        int count = 0;
        menuRows = database.getMenusByGroup(3);
        for (HashMap<String, String> item : menuRows) {
            if (Integer.parseInt(item.get("Publish")) == 1) {
                lainLabel.setText(item.get("NamaGrup"));
                lainItems.add(new MenuTile(
                        Integer.parseInt(item.get("IdMenu")),
                        menuIconFor(Integer.parseInt(item.get("IdMenu"))),
                        item.get("NamaMenu")));
                count++;
            }
        }

        lainAdapter = new MenuGridAdapter(this, lainItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override
            public void onMenuClick(MenuTile tile) {
                openMenuItem(tile);
            }
        });
        lainGrid.setAdapter(lainAdapter);
        lainContainer.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Called on every location fix. The marker request runs asynchronously, so the listener below
     * is set before any new markers arrive.
     */
    private void refreshNearbyMarkers(double lat, double lng) {
        fetchNearbyLocations(lat, lng);

        // onMarkerClick returns false, which leaves the map's default marker-click behaviour in
        // place.
        googleMap.setOnMarkerClickListener(this);
    }

    /**
     * Sends one payment check per stored vehicle whose flag is 0. When there are no such rows, it
     * sends nothing and skips the extra menu reload.
     */
    private void checkUnpaidBills() {
        vehicles = database.getOnlineByFlag(0);
        if (vehicles.size() > 0) {

            for (HashMap<String, String> vehicle : vehicles) {
                String noPolisi = vehicle.get("NoPolisi");
                String kdPlat = vehicle.get("KdPlat");

                // Each call only queues a network request. A database update, if one comes,
                // happens later in that request's callback.
                checkPaymentStatus(noPolisi, kdPlat);
            }
            // Runs right after the requests are queued, so the payment results have not reached
            // the database yet at this point.
            loadAllMenus();
        }
    }

    /**
     * Maps a tile's menu id to a target screen. Ids 1 to 17 match the icon table in menuIconFor.
     * Id 4 and any id outside 1 to 18 leave intent null, so nothing opens. Id 18 toggles the
     * bottom sheet instead of opening a screen.
     */
    private void openMenuItem(MenuTile tile) {
        Intent intent = null;
        if (tile.getMenuId() == 1) {
            intent = new Intent(Main3Activity.this, InquiryActivity.class);
        } else if (tile.getMenuId() == 2) {
            intent = new Intent(Main3Activity.this, PembayaranActivity.class);
        } else if (tile.getMenuId() == 3) {
            intent = new Intent(Main3Activity.this, ListKdBayarActivity.class);
            // The receiving screen gets this activity's tag string under the key "TAG".
            intent.putExtra("TAG", tag);
        } else if (tile.getMenuId() == 4) {
        } else if (tile.getMenuId() == 5) {
            intent = new Intent(Main3Activity.this, ScanQRCodeActivity.class);
        } else if (tile.getMenuId() == 6) {
            intent = new Intent(Main3Activity.this, VerifikasiKtpTlpActivity.class);
        } else if (tile.getMenuId() == 7) {
            intent = new Intent(Main3Activity.this, VerifikasiMilikActivity.class);
        } else if (tile.getMenuId() == 8) {
            intent = new Intent(Main3Activity.this, EsamsatActivity.class);
        } else if (tile.getMenuId() == 9) {
            intent = new Intent(Main3Activity.this, LokasiActivity.class);
        } else if (tile.getMenuId() == 10) {
            intent = new Intent(Main3Activity.this, JadwalActivity.class);
        } else if (tile.getMenuId() == 11) {
            intent = new Intent(Main3Activity.this, SyaratSamsatActivity.class);
        } else if (tile.getMenuId() == 12) {
            intent = new Intent(Main3Activity.this, PanduanActivity.class);
        } else if (tile.getMenuId() == 13) {
            intent = new Intent(Main3Activity.this, PengaduanActivity.class);
        } else if (tile.getMenuId() == 14) {
            intent = new Intent(Main3Activity.this, PengumumanActivity.class);
        } else if (tile.getMenuId() == 15) {
            intent = new Intent(Main3Activity.this, SipanduActivity.class);
        } else if (tile.getMenuId() == 16) {
            intent = new Intent(Main3Activity.this, MonitoringTSamsatActivity.class);
        } else if (tile.getMenuId() == 17) {
            intent = new Intent(Main3Activity.this, FaqActivity.class);
        } else if (tile.getMenuId() == 18) {
            toggleBottomSheet();
            // Returns early because no intent was built for this id.
            return;
        }

        // Guards ids that matched no screen, including id 4.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the fixed number filled in. The user still has to press
     * call.
     */
    private void dialSamsat() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + "08000000000"));
        startActivity(intent);
    }

    private void toggleBottomSheet() {
        View bottomSheet = findViewById(R.id.bottomsheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet flips between expanded and hidden. Any state other than expanded becomes
        // expanded.
        behavior.setState(behavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                ? BottomSheetBehavior.STATE_HIDDEN : BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Gives the drawable for menu ids 1 to 18. Any other id gets 0, which is not a valid resource
     * id, so the tile has no real icon.
     */
    private int menuIconFor(int menuCode) {
        switch (menuCode) {
            case 1:
                return R.drawable.ic_menu_info_pkb;
            case 2:
                return R.drawable.ic_menu_pembayaran;
            case 3:
                return R.drawable.ic_menu_bukti_bayar;
            case 4:
                return R.drawable.ic_menu_pengiriman;
            case 5:
                return R.drawable.ic_menu_scan_qr;
            case 6:
                return R.drawable.ic_menu_update_identitas;
            case 7:
                return R.drawable.ic_menu_proteksi;
            case 8:
                return R.drawable.ic_menu_mekanisme;
            case 9:
                return R.drawable.ic_menu_lokasi_layanan;
            case 10:
                return R.drawable.ic_menu_jadwal_samsat;
            case 11:
                return R.drawable.ic_menu_persyaratan_daftar;
            case 12:
                return R.drawable.ic_menu_panduan;
            case 13:
                return R.drawable.ic_menu_saran_pengaduan;
            case 14:
                return R.drawable.ic_menu_pengumuman;
            case 15:
                return R.drawable.ic_menu_sipandu;
            case 16:
                return R.drawable.ic_menu_monitoring_tsamsat;
            case 17:
                return R.drawable.ic_menu_faq;
            case 18:
                return R.drawable.ic_menu_more;
            default:
                return 0;
        }
    }

    /**
     * Starts from the web page address. When the Facebook app is installed, the address is
     * rewritten to an app link chosen by the app's versionCode: 3002850 or above wraps the web
     * address in a facewebmodal link, and anything lower uses a page link.
     */
    private void openFacebook(){
        String facebookUrl = "https://www.facebook.com/" + "sample.office";

        PackageManager packageManager = getPackageManager();

        try {
            // getPackageInfo throws NameNotFoundException when the app is absent. The empty catch
            // then keeps the plain web address.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;

            if (versionCode >= 3002850) { //newer versions of fb app
                facebookUrl = "fb://facewebmodal/f?href=" + facebookUrl;
            } else { //older versions of fb app
                facebookUrl = "fb://page/" + "sample.office";
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        startActivity(facebookIntent);
    }

    /**
     * Tries the _u profile address first. If startActivity throws because nothing handles it, the
     * plain profile address is opened instead.
     */
    private void openInstagram(){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + "sample.office"));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/" + "sample.office")));
        }
    }

    /**
     * Tries the twitter app scheme first. When no activity handles that scheme, startActivity
     * throws and the catch opens the web profile address.
     */
    private void openTwitter(){
        try{
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("twitter://user?screen_name=" + "sample_office")));
        }catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/#!/" + "sample_office")));
        }

    }

    /**
     * Both the try and the catch open the same web address.
     */
    private void openYoutube(){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.youtube.com/" + "sampleoffice"));
            startActivity(intent);
        }catch (Exception e){
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/" + "sampleoffice")));
        }
    }

    /**
     * getMapAsync returns at once. onMapReady gets the map later, and the location client is only
     * built there.
     */
    private void initializeMaps() {
        mapView.getMapAsync(this);
    }

    /**
     * Shows a banner as a centered pop-up instead of a slide. It is used for every banner whose
     * tipe_banner is not 1. Several such banners in one response open several dialogs.
     */
    private void showBannerDialog(String title, String linkImage, String redirect) {
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                // Only a tap on the image opens the news screen with the banner's title and
                // redirect. The dialog is closed in every case.
                if (view.getId() == R.id.imageBanner) {
                    Intent intent = new Intent(Main3Activity.this, BeritaActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("redirect", redirect);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        };
        // Does nothing on dismiss. It is set anyway, alongside the click listener.
        OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
            }
        };

        ViewHolder viewHolder = new ViewHolder(R.layout.dialog_banner);
        DialogPlusBuilder builder = DialogPlus.newDialog(this);
        builder.setContentHolder(viewHolder);
        builder.setCancelable(true);
        builder.setGravity(Gravity.CENTER);
        builder.setOnClickListener(clickListener);
        builder.setOnDismissListener(dismissListener);
        builder.setExpanded(false);
        builder.setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setInAnimation(R.anim.abc_fade_in);
        builder.setOutAnimation(R.anim.abc_fade_out);

        // The holder view exists only after create, so the image lookup has to come after this
        // point.
        DialogPlus dialog = builder.create();
        dialog.show();
        View dialogView = dialog.getHolderView();

        ImageView image = dialogView.findViewById(R.id.imageBanner);

        // Picasso loads the image asynchronously, so the dialog first shows with an empty image
        // view.
        Picasso.with(this).load(linkImage).into(image);
    }

    /**
     * Asks the location endpoint for service locations and draws one marker per item. The request
     * carries no coordinates. lat and lng are used only to work out the distance in each snippet.
     * The returned list is still empty when this method returns and is filled once the response
     * arrives. refreshNearbyMarkers ignores it.
     */
    private List<Marker> fetchNearbyLocations(double lat, double lng) {
        List<Marker> markers = new ArrayList<>();

        Location myLocation = new Location("Current Location");
        myLocation.setLatitude(lat);
        myLocation.setLongitude(lng);

        // The Authorization header is "Basic " plus the Base64 of the string from getXUP. NO_WRAP
        // keeps the encoded value on one line with no trailing newline. A second header takes its
        // name and its encoded value from App.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue =  TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXLOKASI());
        // Tags the request with "test", the same tag the list and payment requests use.
        request.setTag("test");
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean throws JSONException when "success" is absent. The catch below
                    // logs it, and the map is left unchanged.
                    if (response.getBoolean("success")) {
                        // The markers of the previous update give way to this answer's.
                        googleMap.clear();
                        // success without "data" leaves the map cleared and empty.
                        if (!response.has("data")) {
                            return;
                        }

                        JSONArray data = response.getJSONArray("data");

                        for (int a = 0; a < data.length(); a++) {
                            JSONObject obj = (JSONObject) data.get(a);

                            Location destLocation = new Location("locationB");

                            destLocation.setLatitude(obj.getDouble("lat"));
                            destLocation.setLongitude(obj.getDouble("lng"));

                            // distanceTo gives meters, and the pattern below gives two decimal
                            // places of kilometers with an optional integer part. For example,
                            // 2500 m becomes 2.5 km, shown as "2.50", and 480 m becomes 0.48 km,
                            // shown as ".48" with no leading zero.
                            float distanceInMeters =  myLocation.distanceTo(destLocation);
                            double distance = distanceInMeters;
                            DecimalFormat decimalFormat = new DecimalFormat("##.00");
                            double distanceKm = distance/1000;
                            String distanceText = decimalFormat.format(distanceKm);

                            // Only id_tipe_layanan 1 gets the azure hue. Every other value,
                            // including unknown ones, gets green.
                            if (obj.getInt("id_tipe_layanan") == 1) {
                                markers.add(googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(obj.getDouble("lat"), obj.getDouble("lng")))
                                        .title(obj.getString("nama"))
                                        .snippet("Jarak "+distanceText+ " km")
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
                            } else {
                                markers.add(googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(obj.getDouble("lat"), obj.getDouble("lng")))
                                        .title(obj.getString("nama"))
                                        .snippet("Jarak "+distanceText+ " km")
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed item ends the loop. Markers already added for earlier items stay
                    // on the map.
                    e.printStackTrace();
                }
            }

            // Errors are ignored, so the markers from the last good response stay.
            @Override
            public void onError(ANError error) {

            }
        });

        return markers;
    }

    /**
     * Opens a bottom dialog with a fixed content height of 1500 and a list. loadNearbyLocations
     * fills the list.
     */
    private void showLocationList() {
        ViewHolder viewHolder = new ViewHolder(R.layout.dialog_lokasi_list);
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                // This handler only reads the holder view and changes nothing. Row taps are
                // handled by the adapter's listener.
                dialog.getHolderView();
            }
        };

        DialogPlusBuilder builder = DialogPlus.newDialog(this);
        builder.setContentHolder(viewHolder);
        builder.setCancelable(true);
        builder.setGravity(Gravity.BOTTOM);
        builder.setOnClickListener(clickListener);
        builder.setMargin(0, 0, 0, 0);
        builder.setExpanded(false);
        builder.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setContentHeight(1500);
        builder.setInAnimation(R.anim.slide_in_bottom);
        builder.setOutAnimation(R.anim.slide_out_bottom);

        lokasiDialog = builder.create();
        lokasiDialog.show();
        View dialogView = lokasiDialog.getHolderView();

        RecyclerView recyclerView = dialogView.findViewById(R.id.list_lokasi);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadNearbyLocations(recyclerView);
    }

    /**
     * The permission callbacks only log. No part of the screen changes with the outcome.
     */
    @Override
    public void onPermissionsPartlyGranted(int requestCode, ArrayList<String> grantedPermissions) {
        Log.i("PERMISSION PARTIALLY","GRANTED");
    }

    @Override
    public void onPermissionsDenied(int requestCode) {
        Log.i("PERMISSION","DENIED");
    }

    /**
     * Adds one local slide with an empty redirect, so tapping it shows the title in a toast
     * instead of opening a page.
     */
    protected void loadDefaultBanner(){
        BaseSliderView textSliderView = new TextSliderView(this);
        textSliderView
                .description("Sambara")
                .image(R.drawable.banner_sambara)
                .setScaleType(BaseSliderView.ScaleType.Fit)
                .setOnSliderClickListener(this);

        // The bundle is attached before the two putString calls, because they read it through
        // getBundle.
        textSliderView
                .bundle(new Bundle());

        textSliderView.getBundle().putString("title", "Sambara");
        textSliderView.getBundle().putString("redirect", "");


        bannerSlider.addSlider(textSliderView);
        bannerSlider.startAutoCycle();
    }

    /**
     * Clears the slider, then fetches the banner list. Type 1 banners become slides, and every
     * other type opens a pop-up. An empty data array falls back to the default banner. A failed
     * request shows the default banner and a toast. When success is false or data is absent, no
     * slides are added at all.
     */
    protected void loadSliderBanners() {
        this.bannerSlider.removeAllSliders();
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue =  TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXSLIDER());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        if (response.has("data")) {
                            JSONArray data = response.getJSONArray("data");
                            if(data.length()>0){
                                for (int a = 0; a < data.length(); a++) {
                                    JSONObject obj = (JSONObject) data.get(a);

                                    // The id value is thrown away, but getInt still throws when
                                    // "id" is missing, which ends the loop at that item.
                                    obj.getInt("id");
                                    int tipeBanner = obj.getInt("tipe_banner");
                                    String title = obj.getString("judul");
                                    String linkImage = obj.getString("url_image");
                                    String redirect = obj.getString("deskripsi");

                                    if (tipeBanner == 1) {
                                        BaseSliderView textSliderView = new TextSliderView(Main3Activity.this);
                                        textSliderView
                                                .description(title)
                                                .image(linkImage)
                                                .setScaleType(BaseSliderView.ScaleType.Fit)
                                                .setOnSliderClickListener(Main3Activity.this);

                                        textSliderView
                                                .bundle(new Bundle());

                                        textSliderView.getBundle().putString("title", title);
                                        textSliderView.getBundle().putString("redirect", redirect);

                                        bannerSlider.addSlider(textSliderView);
                                    }else{
                                        showBannerDialog(title, linkImage, redirect);
                                    }
                                }
                            }else{
                                loadDefaultBanner();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Slides added before the bad item stay in the slider.
                    Toast.makeText(Main3Activity.this, R.string.error_data, Toast.LENGTH_LONG).show();
                } finally {
                    // The finally block styles the slider on every successful response, including
                    // a JSON error. setDuration(5 * 1000) gives 5000 ms per slide when auto
                    // cycling. The onError path skips all of this styling.
                    bannerSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
                    bannerSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                    bannerSlider.setCustomAnimation(new DescriptionAnimation());
                    bannerSlider.setDuration(5 * 1000);
                    bannerSlider.addOnPageChangeListener(null);
                }
            }

            @Override
            public void onError(ANError error) {
                loadDefaultBanner();
                Toast.makeText(
                        Main3Activity.this,
                        getString(R.string.error_koneksi_internet),
                        Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Shows the current progress dialog only when it is not already showing. An exception from
     * show, for example after the window is gone, is printed and not thrown.
     */
    protected void showLoading(){
        if(!progressDialog.isShowing())   {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stores the map, turns on toolbar, compass and zoom controls, then builds and connects the
     * location client. Location updates can only start after this callback runs.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        GoogleApiClient.Builder apiClientBuilder =
                new GoogleApiClient.Builder(Main3Activity.this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this);
        apiClient = apiClientBuilder.build();
        // Connecting leads to onConnected or onConnectionFailed. The second one is empty.
        apiClient.connect();
    }

    /**
     * Starts high-accuracy location updates once the client connects. When both fine and coarse
     * location are denied, it returns without updates and without the my-location layer. Granting
     * permission later does not restart updates from here; the next onStart reconnects and runs
     * this again.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The early return happens only when both permissions are denied. One granted permission
        // is enough to continue.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
        // Updates go to onLocationChanged on this activity. onStop removes them.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

    }

    /**
     * Each fix moves the camera to zoom 14, stores the coordinates for the location list, and
     * starts a new marker request. With high-accuracy updates, this can mean many requests while
     * the screen is visible.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location == null){
            Toast.makeText(getApplicationContext(), "Cant get current location", Toast.LENGTH_LONG).show();
        }else {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14);
            googleMap.animateCamera(cameraUpdate);

            // These stored values become the origin for distances and the posted coordinates in
            // loadNearbyLocations.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            refreshNearbyMarkers(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Rebuilds all three grids from the database. It needs the grid and label views that onCreate
     * assigns.
     */
    public void loadAllMenus() {
        loadMenuUtama();
        loadSambaraMenu();
        loadLainMenu();
    }

    /**
     * Posts the stored coordinates to the location endpoint behind a progress dialog. Each item
     * becomes a ServiceLocation with its distance from the stored point, and the result is shown
     * in the given list.
     */
    public void loadNearbyLocations(RecyclerView recyclerView){
        locations.clear();
        // An empty message makes createProgressDialog use the loading text from resources.
        createProgressDialog("");
        showLoading();
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue =  TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        // Before the first location fix, the origin is 0,0, so the distances are measured from
        // that point.
        Location myLocation = new Location("Current Location");
        myLocation.setLatitude(latitude);
        myLocation.setLongitude(longitude);

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXLOKASI());
        request.setTag("test");
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        // Unlike fetchNearbyLocations, this request sends the coordinates as form fields,
        // converted with String.valueOf.
        request.addBodyParameter("lng", String.valueOf(longitude));
        request.addBodyParameter("lat", String.valueOf(latitude));
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Both checks must pass. Otherwise the list stays empty, but an adapter is
                    // still set in finally.
                    if (response.getBoolean("success") && response.has("data")) {
                        JSONArray data = response.getJSONArray("data");

                        for (int a = 0; a < data.length(); a++) {
                            JSONObject obj = (JSONObject) data.get(a);
                            int id = obj.getInt("id");
                            String nama = obj.getString("nama");
                            String kode = obj.getString("kode");
                            String alamat = obj.getString("alamat");
                            String telp = obj.getString("telp");
                            double lat = obj.getDouble("lat");
                            double lng = obj.getDouble("lng");
                            int idTipeLayanan = obj.getInt("id_tipe_layanan");

                            Location destLocation = new Location("locationB");

                            destLocation.setLatitude(lat);
                            destLocation.setLongitude(lng);

                            float distanceInMeters =  myLocation.distanceTo(destLocation);
                            double distance = distanceInMeters;
                            DecimalFormat decimalFormat = new DecimalFormat("##.00");
                            double distanceKm = distance/1000;
                            String distanceText = decimalFormat.format(distanceKm);

                            // The row stores the already formatted distance text. The list
                            // click handler later reuses that text for the marker snippet and does
                            // not recompute it.
                            locations.add(new ServiceLocation(id,nama,kode,alamat,telp,lng,lat,idTipeLayanan,distanceText));


                        }
                    }
                } catch (JSONException e) {
                    // Parsing stops at the first malformed item. Rows added before it are still
                    // shown.
                    e.printStackTrace();
                } finally {
                    // The finally block always sets an adapter, even for an empty list or a JSON
                    // error.
                    LocationAdapter adapter = new LocationAdapter(Main3Activity.this, locations, new LocationAdapter.OnLocationClickListener() {
                        @Override
                        public void onLocationClick(ServiceLocation location) {
                            // The dialog is closed first so the map is visible while the camera
                            // animates.
                            lokasiDialog.dismiss();
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14);
                            // Type 1 uses the azure hue and every other type uses green.
                            // fetchNearbyLocations uses the same pair, so change both places
                            // together.
                            if(location.getServiceTypeId() == 1){
                                // This marker is added on top of the existing ones and is not
                                // cleared here. The next marker refresh from a location fix clears
                                // it along with the rest.
                                googleMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(location.getName())
                                        .snippet("Jarak "+location.getDistance()+ " km")
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))).showInfoWindow();
                            }else{
                                googleMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(location.getName())
                                        .snippet("Jarak "+location.getDistance()+ " km")
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))).showInfoWindow();
                            }
                            googleMap.animateCamera(cameraUpdate);
                        }
                    });

                    recyclerView.setAdapter(adapter);
                }
                // Runs after a response of any content. onError hides the dialog too but sets no
                // adapter, so the list stays empty.
                hideLoading();
            }

            @Override
            public void onError(ANError error) {
                hideLoading();
            }
        });
    }

    /**
     * Asks the payment endpoint about one plate. Only kd_status "3" marks the local row as paid,
     * storing flag 1, the bank name and the bank date reformatted from the yyyy-MM-dd pattern to
     * the dd MMM yyyy pattern. Every other status, a false success and every error leave the row
     * unchanged.
     */
    public void checkPaymentStatus(final String noPolisi, final String kodePlat) {
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue =  TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXCEKBAYAR());
        request.setTag("test");
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_polisi", noPolisi);
        request.addBodyParameter("kode_plat", kodePlat);
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // A missing field throws JSONException. The empty catch then skips the
                        // database update without any message.
                        String kdStatus = response.getString("kd_status");
                        String bankDate = response.getString("tg_bayar_bank");
                        String bankName = response.getString("nm_bank");

                        String tglBayar = StringUtils.reformatDate(bankDate, "yyyy-MM-dd", "dd MMM yyyy");

                        if (kdStatus.equals("3")) {
                            database.updatePayment(noPolisi, 1, bankName, tglBayar);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(ANError error) {
            }
        });
    }

    /**
     * A non-empty redirect opens the news screen with that redirect and the slide's title. An
     * empty redirect, as on the default banner, shows the title in a toast instead.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        Bundle bundle = slider.getBundle();
        if(!bundle.get("redirect").toString().equals("")){
            Intent intent = new Intent(Main3Activity.this, BeritaActivity.class);
            intent.putExtra("redirect", slider.getBundle().get("redirect").toString());
            intent.putExtra("title", slider.getBundle().get("title").toString());
            startActivity(intent);
        }else{
            Toast.makeText(this,"" + slider.getBundle().get("title"),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes a fresh, non-cancelable dialog and replaces the field. An empty message falls back to
     * the loading text from resources.
     */
    protected void createProgressDialog(String message)
    {
        if(message.equals(""))
        {
            message = getString(R.string.msg_loading);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Returning false leaves the map's default marker behaviour in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Returns true for every item, so any tapped item is shown as selected, even one that matches
     * no case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent;

        switch (id){
            // Home hides the bottom sheet and opens no screen.
            case R.id.nav_home:
                BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.bottomsheet));

                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
            case R.id.nav_pengumuman:
                intent = new Intent(Main3Activity.this, PengumumanActivity.class);
                startActivity(intent);
                break;
            // The menu item opens the QR scanner, the same screen as the menu button and menu id
            // 5.
            case R.id.nav_menu:
                intent = new Intent(Main3Activity.this, ScanQRCodeActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_faq:
                intent = new Intent(Main3Activity.this, FaqActivity.class);
                startActivity(intent);
                break;
        }

        return true;
    }

    /**
     * Wires the whole screen once. The menus are not loaded here; onStart loads them after this
     * method has assigned the grid views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        permissionHelper = new PermissionHelper(this);
        this.permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        this.permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        this.permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        this.permissionList.add(Manifest.permission.CALL_PHONE);
        this.permissionList.add(Manifest.permission.VIBRATE);
        // Asks for all six permissions with request code 1. The results come back through
        // onRequestPermissionsResult and end in callbacks that only log.
        permissionHelper.checkAndRequestPermissions(this.permissionList,"Explain here why the app needs permissions",1);

        database = new SambaraDbHelper(this.getApplicationContext());

        bannerSlider = findViewById(R.id.slider);
        // The banner request starts before the rest of the views are wired. Its callback only
        // touches the slider.
        loadSliderBanners();

        /** Maps **/
        mapView = findViewById(R.id.mapView);
        // The map view gets onCreate and onResume right here so it can draw.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            // An initialization failure is only printed, and setup continues.
            MapsInitializer.initialize(this.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map arrives later in onMapReady, which then starts the location client.
        initializeMaps();

        FloatingActionButton fabLokasi = this.findViewById(R.id.fab_lokasi);
        fabLokasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationList();
            }
        });

        // These views must be set before onStart, because loadAllMenus writes to them.
        menuUtamaContainer = findViewById(R.id.llMenuUtama);
        menuUtamaLabel = findViewById(R.id.lblMenuUtama);
        menuUtamaGrid = findViewById(R.id.gridMenuutama);
        sambaraContainer = findViewById(R.id.llSambara);
        sambaraLabel = findViewById(R.id.lblSambara);
        sambaraGrid = findViewById(R.id.gridSambara);
        lainContainer = findViewById(R.id.llLain);
        lainLabel = findViewById(R.id.lblLain);
        lainGrid = findViewById(R.id.gridLain);

        menuUtamaGrid.setHasFixedSize(true);
        sambaraGrid.setHasFixedSize(true);
        lainGrid.setHasFixedSize(true);

        // Each grid lays its tiles out in four columns.
        androidx.recyclerview.widget.GridLayoutManager menuUtamaLayoutManager = new androidx.recyclerview.widget.GridLayoutManager(this,4);
        menuUtamaGrid.setLayoutManager(menuUtamaLayoutManager);
        androidx.recyclerview.widget.GridLayoutManager sambaraLayoutManager = new androidx.recyclerview.widget.GridLayoutManager(this,4);
        sambaraGrid.setLayoutManager(sambaraLayoutManager);
        androidx.recyclerview.widget.GridLayoutManager lainLayoutManager = new androidx.recyclerview.widget.GridLayoutManager(this,4);
        lainGrid.setLayoutManager(lainLayoutManager);

        // The bottom sheet starts hidden, and the home tab hides it again.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.bottomsheet));

        // The sheet starts hidden. Menu id 18 and the home tab are the only ways this class
        // changes its state.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        bottomNavigation = this.findViewById(R.id.bottom_navigation);

        bottomNavigation.setOnNavigationItemSelectedListener(this);

        menuFab = findViewById(R.id.fab_menu);
        twitterIcon = findViewById(R.id.img_twitter);
        instagramIcon = findViewById(R.id.img_instagram);
        facebookIcon = findViewById(R.id.img_facebook);
        youtubeIcon = findViewById(R.id.img_youtube);

        // The menu button and the four social icons all go to onClick on this activity, which
        // tells them apart by view id.
        menuFab.setOnClickListener(this);
        twitterIcon.setOnClickListener(this);
        instagramIcon.setOnClickListener(this);
        facebookIcon.setOnClickListener(this);
        youtubeIcon.setOnClickListener(this);

        slideToAct = findViewById(R.id.slide_halo_norsaren);

        slideToAct.setOnSlideCompleteListener(this);

    }

    @Override
    public void onClick(View view) {
        // Any other view id does nothing.
        switch (view.getId()){
            case R.id.fab_menu:
                Intent intent = new Intent(Main3Activity.this, ScanQRCodeActivity.class);
                startActivity(intent);
                break;
            case R.id.img_twitter:
                openTwitter();
                break;
            case R.id.img_instagram:
                openInstagram();
                break;
            case R.id.img_facebook:
                openFacebook();
                break;
            case R.id.img_youtube:
                openYoutube();
                break;

        }
    }

    @Override
    public void onPermissionsNeverAskAgain(int requestCode) {
        Log.i("PERMISSION","NEVER ASK AGAIN");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to the helper, which calls one of the permission callbacks on this
        // activity.
        permissionHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode){
        Log.i("PERMISSION","GRANTED");
    }

    /**
     * The first press sets exitPending, shows a hint and schedules a reset after 2000 ms. A second
     * press inside those two seconds closes the screen. For example, a press at 0 ms and another
     * at 1500 ms exits, while a second press at 2500 ms only shows the hint again.
     */
    @Override
    public void onBackPressed() {
        if(exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, R.string.msg_back, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000L);
        }
    }

    /**
     * The menus and payment checks run on every start, including a return from another screen.
     * apiClient is still null on the first start because onMapReady has not run yet, so the first
     * connect happens there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadAllMenus();
        checkUnpaidBills();
        // After onStop the client connects again, and onConnected asks for location updates anew.
        if (apiClient != null) {
            // After onStop the client connects again, and onConnected asks for location updates
            // anew.
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No location updates while the screen is hidden; onStart starts them again.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                // Updates are removed only while connected, since the removal needs a connected
                // client.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }

    /**
     * Dismisses the current progress dialog only when it is showing. An exception from dismiss is
     * printed and not thrown.
     */
    protected void hideLoading(){
        if(progressDialog.isShowing())   {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the dialer and then resets the slider so it can be slid again.
     */
    @Override
    public void onSlideComplete(SlideToActView slideToActView) {
        dialSamsat();
        slideToAct.resetSlider();
    }
}
