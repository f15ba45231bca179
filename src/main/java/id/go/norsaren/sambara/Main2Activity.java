/*
 * Main home screen that builds three menu grids from the local database and opens a feature screen
 * for each tapped tile. It also fills a banner slider from the server and shows nearby service
 * locations on a map. The map starts in onCreate through getMapAsync, and onMapReady then builds
 * and connects the location client. Its onConnected asks for location updates, and each
 * onLocationChanged stores the coordinates and redraws the markers. The location list dialog reads
 * those stored coordinates. Each onStart rebuilds the menus and asks the server about vehicles
 * whose bills are still unpaid, recording confirmed payments locally. Each onStop stops the
 * location updates.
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
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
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
 * One object serves as the callback for every UI, permission, slider, map, location and slide
 * event, so each listener method below runs on this activity's state.
 */
public class Main2Activity extends AppCompatActivity implements
        StoragePaths, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback,
        BaseSliderView.OnSliderClickListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener, LocationListener,
        BottomNavigationView.OnNavigationItemSelectedListener, SlideToActView.OnSlideCompleteListener {

    /**
     * Class simple name, kept as a log tag.
     */
    private static String TAG_NAME = Main2Activity.class.getSimpleName();

    private TextView sambaraLabel;
    private TextView lainLabel;

    private RecyclerView menuUtamaGrid;
    private RecyclerView sambaraGrid;
    private RecyclerView lainGrid;

    private MenuGridAdapter menuUtamaAdapter;
    private MenuGridAdapter sambaraAdapter;
    private MenuGridAdapter lainAdapter;

    private ArrayList<MenuTile> menuUtamaItems;
    private ArrayList<MenuTile> sambaraItems;
    private ArrayList<MenuTile> lainItems;

    private LinearLayout menuUtamaLayout;
    private LinearLayout sambaraLayout;
    private LinearLayout lainLayout;

    private TextView menuUtamaLabel;

    /**
     * Requests the permissions in onCreate; its results arrive through onRequestPermissionsResult
     * and the PermissionCallback methods.
     */
    PermissionHelper permissionHelper;
    SambaraDbHelper localDatabase;
    ProgressDialog progressDialog;

    /**
     * Rows returned by getOnlineByFlag(0); each row supplies NoPolisi and KdPlat to
     * checkBillStatus.
     */
    ArrayList<HashMap<String, String>> vehicleRows;
    /**
     * Reused by all three menu loaders, so it holds only the rows of whichever group was loaded
     * last.
     */
    ArrayList<HashMap<String, String>> menuRows;

    MapView mapView;
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;
    LocationRequest locationRequest;
    /**
     * Written by onLocationChanged and read by loadNearbyLocations; both stay 0.0 until the first
     * fix arrives.
     */
    private double currentLatitude;
    private double currentLongitude;

    /**
     * Kept so the location adapter's click handler can dismiss the list after a tap.
     */
    DialogPlus lokasiDialog;
    BottomNavigationView bottomNavigation;
    /**
     * Filled by loadNearbyLocations and handed to its LocationAdapter; the list is cleared at the
     * start of each load.
     */
    ArrayList<ServiceLocation> locationItems = new ArrayList<>();

    ImageView fabMenu;
    ImageView twitterButton;
    ImageView instagramButton;
    ImageView facebookButton;
    ImageView youtubeButton;
    /**
     * True for 2000 ms after the first back press; a second press in that window closes the
     * screen.
     */
    boolean backPressedOnce = false;

    /**
     * Permissions requested together in onCreate with request code 1.
     */
    ArrayList<String> permissionList = new ArrayList<>();

    private SliderLayout bannerSlider;
    SlideToActView slideToAct;

    /**
     * Builds the group-2 grid. Only rows whose Publish parses to 1 become tiles, and the section
     * label takes the NamaGrup of the last such row. Integer.parseInt throws on a null or
     * non-numeric Publish or IdMenu.
     */
    private void loadSambaraMenu() {
        sambaraItems = new ArrayList<>();
        int total = 0;
        menuRows = localDatabase.getMenusByGroup(2);
        for (HashMap<String, String> row : menuRows) {
            if (Integer.parseInt(row.get("Publish")) == 1) {
                sambaraLabel.setText(row.get("NamaGrup"));
                int idMenu = Integer.parseInt(row.get("IdMenu"));
                sambaraItems.add(new MenuTile(idMenu, menuIconFor(idMenu), row.get("NamaMenu")));
                total++;
            }
        }
        // Every tile tap goes to openMenu, which picks the target screen by the tile's menu id.
        sambaraAdapter = new MenuGridAdapter(this, sambaraItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override
            public void onMenuClick(MenuTile tile) {
                openMenu(tile);
            }
        });
        sambaraGrid.setAdapter(sambaraAdapter);
        // With no published row the whole section is GONE, and the label keeps whatever text the
        // layout gave it.
        sambaraLayout.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Same steps as loadSambaraMenu for menu group 1, filling the main grid.
     */
    private void loadMenuUtama() {
        menuUtamaItems = new ArrayList<>();
        int total = 0;
        menuRows = localDatabase.getMenusByGroup(1);
        for (HashMap<String, String> row : menuRows) {
            if (Integer.parseInt(row.get("Publish")) == 1) {
                menuUtamaLabel.setText(row.get("NamaGrup"));
                int idMenu = Integer.parseInt(row.get("IdMenu"));
                menuUtamaItems.add(new MenuTile(idMenu, menuIconFor(idMenu), row.get("NamaMenu")));
                total++;
            }
        }
        menuUtamaAdapter = new MenuGridAdapter(this, menuUtamaItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override
            public void onMenuClick(MenuTile tile) {
                openMenu(tile);
            }
        });
        menuUtamaGrid.setAdapter(menuUtamaAdapter);
        menuUtamaLayout.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps menu ids 1 to 17 to screens. Id 4 returns with no screen, and any id outside that range
     * leaves intent null, so the tap does nothing.
     */
    private void openMenu(MenuTile tile) {
        Intent intent = null;
        if (tile.getMenuId() == 1) {
            intent = new Intent(Main2Activity.this, InquiryActivity.class);
        } else if (tile.getMenuId() == 2) {
            intent = new Intent(Main2Activity.this, PembayaranActivity.class);
        } else if (tile.getMenuId() == 3) {
            intent = new Intent(Main2Activity.this, ListKdBayarActivity.class);
            // ListKdBayarActivity receives "MainActivity" under "TAG", as from the other home
            // screens, so it shows the paid receipts.
            intent.putExtra("TAG", "MainActivity");
        } else if (tile.getMenuId() == 4) {
            return;
        } else if (tile.getMenuId() == 5) {
            intent = new Intent(Main2Activity.this, ScanQRCodeActivity.class);
        } else if (tile.getMenuId() == 6) {
            intent = new Intent(Main2Activity.this, VerifikasiKtpTlpActivity.class);
        } else if (tile.getMenuId() == 7) {
            intent = new Intent(Main2Activity.this, VerifikasiMilikActivity.class);
        } else if (tile.getMenuId() == 8) {
            intent = new Intent(Main2Activity.this, EsamsatActivity.class);
        } else if (tile.getMenuId() == 9) {
            intent = new Intent(Main2Activity.this, LokasiActivity.class);
        } else if (tile.getMenuId() == 10) {
            intent = new Intent(Main2Activity.this, JadwalActivity.class);
        } else if (tile.getMenuId() == 11) {
            intent = new Intent(Main2Activity.this, SyaratSamsatActivity.class);
        } else if (tile.getMenuId() == 12) {
            intent = new Intent(Main2Activity.this, PanduanActivity.class);
        } else if (tile.getMenuId() == 13) {
            intent = new Intent(Main2Activity.this, PengaduanActivity.class);
        } else if (tile.getMenuId() == 14) {
            intent = new Intent(Main2Activity.this, PengumumanActivity.class);
        } else if (tile.getMenuId() == 15) {
            intent = new Intent(Main2Activity.this, SipanduActivity.class);
        } else if (tile.getMenuId() == 16) {
            intent = new Intent(Main2Activity.this, MonitoringTSamsatActivity.class);
        } else if (tile.getMenuId() == 17) {
            intent = new Intent(Main2Activity.this, FaqActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Runs on every location update, so each fix posts a new location request and sets the marker
     * click listener again; the marker list that fetchNearbyLocations returns is not used here.
     */
    private void showNearbyLocations(double lat, double lng) {
        fetchNearbyLocations(lat, lng);

        googleMap.setOnMarkerClickListener(this);
    }

    /**
     * Sends one bill-status request per vehicle returned for flag 0; with no such vehicle the
     * menus are not reloaded here.
     */
    private void checkUnpaidBills() {
        vehicleRows = localDatabase.getOnlineByFlag(0);
        if (vehicleRows.size() > 0) {
            for (HashMap<String, String> vehicle : vehicleRows) {
                checkBillStatus(vehicle.get("NoPolisi"), vehicle.get("KdPlat"));
            }
            // The requests answer asynchronously, so this reload runs before any updatePayment
            // their answers cause.
            loadMenus();
        }
    }

    /**
     * Posts the plate number and plate code with the Basic Authorization header built from getXUP
     * and the token header named by getXTKNKEYNM. Network errors are ignored, and so is any JSON
     * field missing from the answer. Nothing is written locally in either case.
     */
    public void checkBillStatus(final String noPolisi, final String kodePlat) {
        final String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP()
                .getBytes(), Base64.NO_WRAP);
        final String tokenName = App.getInstance().getXTKNKEYNM();
        final String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder httpBuilder = AndroidNetworking.post(App.getInstance().getXCEKBAYAR());
        httpBuilder.setTag("test");
        httpBuilder.addHeaders("Authorization", authHeaderValue);
        httpBuilder.addHeaders(tokenName, tokenValue);
        httpBuilder.addBodyParameter("no_polisi", noPolisi);
        httpBuilder.addBodyParameter("kode_plat", kodePlat);
        httpBuilder.setPriority(Priority.MEDIUM);
        httpBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError errorResponse) {

            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (jsonObject.getBoolean("success")) {
                        String kdStatus = jsonObject.getString("kd_status");
                        String tgBayarBank = jsonObject.getString("tg_bayar_bank");
                        String nmBank = jsonObject.getString("nm_bank");
                        // tg_bayar_bank arrives as yyyy-MM-dd and is stored in the dd MMM yyyy
                        // pattern.
                        String tglBayar = StringUtils.reformatDate(tgBayarBank, "yyyy-MM-dd", "dd MMM yyyy");
                        // Only kd_status "3" records the payment; any other status leaves the
                        // local row as it was.
                        if (kdStatus.equals("3")) {
                            localDatabase.updatePayment(noPolisi, 1, nmBank, tglBayar);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * An expanded sheet hides; any other state, hidden or collapsed, expands it.
     */
    private void toggleBottomSheet() {
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomsheet));
        bottomSheetBehavior.setState(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                ? BottomSheetBehavior.STATE_HIDDEN : BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Gives the drawable for menu ids 1 to 17; any other id returns 0, so that tile gets no valid
     * icon resource.
     */
    private int menuIconFor(int idMenu) {
        int menuIcon = 0;
        switch (idMenu) {
            case 1:
                menuIcon = R.drawable.ic_menu_info_pkb;
                break;
            case 2:
                menuIcon = R.drawable.ic_menu_pembayaran;
                break;
            case 3:
                menuIcon = R.drawable.ic_menu_bukti_bayar;
                break;
            case 4:
                menuIcon = R.drawable.ic_menu_pengiriman;
                break;
            case 5:
                menuIcon = R.drawable.ic_menu_scan_qr;
                break;
            case 6:
                menuIcon = R.drawable.ic_menu_update_identitas;
                break;
            case 7:
                menuIcon = R.drawable.ic_menu_proteksi;
                break;
            case 8:
                menuIcon = R.drawable.ic_menu_mekanisme;
                break;
            case 9:
                menuIcon = R.drawable.ic_menu_lokasi_layanan;
                break;
            case 10:
                menuIcon = R.drawable.ic_menu_jadwal_samsat;
                break;
            case 11:
                menuIcon = R.drawable.ic_menu_persyaratan_daftar;
                break;
            case 12:
                menuIcon = R.drawable.ic_menu_panduan;
                break;
            case 13:
                menuIcon = R.drawable.ic_menu_saran_pengaduan;
                break;
            case 14:
                menuIcon = R.drawable.ic_menu_pengumuman;
                break;
            case 15:
                menuIcon = R.drawable.ic_menu_sipandu;
                break;
            case 16:
                menuIcon = R.drawable.ic_menu_monitoring_tsamsat;
                break;
            case 17:
                menuIcon = R.drawable.ic_menu_faq;
                break;
        }
        return menuIcon;
    }

    /**
     * Picks the URI by the installed app's version code: at or above 3002850 it uses the
     * facewebmodal form, below it the page form. NameNotFoundException means the package is not
     * installed, and then the plain web address is opened.
     */
    private void openFacebook() {
        String facebookWebUrl = "https://www.facebook.com/" + "example.page";
        String facebookUrl = "";
        PackageManager packageManager = getPackageManager();

        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;

            if (versionCode >= 3002850) {
                facebookUrl = "fb://facewebmodal/f?href=" + facebookWebUrl;
            } else {
                facebookUrl = "fb://page/" + "example.page";
            }
        } catch (PackageManager.NameNotFoundException e) {
            facebookUrl = facebookWebUrl;
        }
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        startActivity(facebookIntent);
    }

    /**
     * Starts a direct call when CALL_PHONE is granted.
     */
    private void callPhone() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // Without that permission ACTION_CALL throws, so the dialer opens with the number instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            intent.setAction(Intent.ACTION_DIAL);
        }
        intent.setData(Uri.parse("tel:" + "08000000000"));
        startActivity(intent);
    }

    /**
     * If no activity can handle the first URI, startActivity throws and the catch opens the plain
     * profile address instead.
     */
    private void openInstagram() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + "example.page")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + "example.page")));
        }
    }

    /**
     * The app-scheme URI needs an app that handles it; when none does, startActivity throws and
     * the web address is opened.
     */
    private void openTwitter() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + "example_page")));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/" + "example_page")));
        }
    }

    private void openYoutube() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.youtube.com/" + "examplepage"));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/" + "examplepage")));
        }
    }

    /**
     * onMapReady receives the map asynchronously; googleMap stays null until then.
     */
    private void initMaps() {
        mapView.getMapAsync(this);
    }

    /**
     * Posts to the getXLOKASI endpoint without coordinates and measures each returned location
     * against currLat and currLng on the device. The returned list is empty at return and fills
     * only when the answer arrives. A JSON error stops the loop, so markers already added stay on
     * the map.
     */
    private List<Marker> fetchNearbyLocations(double currLat, double currLng) {
        final List<Marker> markers = new ArrayList<>();
        final Location currentLocation = new Location("Current Location");
        currentLocation.setLatitude(currLat);
        currentLocation.setLongitude(currLng);

        final String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP()
                .getBytes(), Base64.NO_WRAP);
        final String tokenName = App.getInstance().getXTKNKEYNM();
        final String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder httpBuilder = AndroidNetworking.post(App.getInstance().getXLOKASI());
        httpBuilder.setTag("test");
        httpBuilder.addHeaders("Authorization", authHeaderValue);
        httpBuilder.addHeaders(tokenName, tokenValue);
        httpBuilder.setPriority(Priority.MEDIUM);
        httpBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError errorResponse) {

            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // The markers of the previous update give way to this answer's.
                        googleMap.clear();
                        if (jsonObject.has("data")) {
                            JSONArray dataArr = jsonObject.getJSONArray("data");
                            for (int x = 0; x < dataArr.length(); x++) {

                                JSONObject locationObj = (JSONObject) dataArr.get(x);
                                Location destLocation = new Location("locationB");
                                destLocation.setLatitude(locationObj.getDouble("lat"));
                                destLocation.setLongitude(locationObj.getDouble("lng"));

                                // distanceTo gives metres; for example 2468 m becomes 2.468 km and
                                // is formatted as "2.47".
                                float distance = currentLocation.distanceTo(destLocation);

                                double kmDistance = distance;
                                kmDistance = kmDistance / 1000;

                                // "##.00" keeps two decimals and no forced leading zero, so 0.5 km
                                // shows as ".50" while 123.4 km shows as "123.40".
                                DecimalFormat decimalFormat = new DecimalFormat("##.00");
                                String  distanceText = decimalFormat.format(kmDistance);

                                // Service type 1 gets an azure marker and every other type a green
                                // one.
                                if (locationObj.getInt("id_tipe_layanan") == 1) {
                                    markers.add(googleMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(locationObj.getDouble("lat"), locationObj.getDouble("lng")))
                                            .title(locationObj.getString("nama")).snippet("Jarak " + distanceText + " km")
                                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
                                } else {
                                    markers.add(googleMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(locationObj.getDouble("lat"), locationObj.getDouble("lng")))
                                            .title(locationObj.getString("nama")).snippet("Jarak " + distanceText + " km")
                                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))));
                                }


                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        return markers;
    }

    /**
     * Shows a centred popup with the banner image. Tapping the image opens BeritaActivity with the
     * title and redirect, and any click inside the dialog dismisses it.
     */
    private void showBannerDialog(final String title, final String urlImage, final String redirect) {
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                if (view.getId() == R.id.imageBanner) {
                    Intent intent = new Intent(Main2Activity.this, BeritaActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("redirect", redirect);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        };

        OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialogPlus) {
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

        DialogPlus dialog = builder.create();
        dialog.show();
        // The holder view exists only after create, so the image is looked up and loaded by
        // Picasso once the dialog is built.
        ImageView banner = dialog.getHolderView().findViewById(R.id.imageBanner);
        Picasso.with(Main2Activity.this).load(urlImage).into(banner);
    }

    /**
     * Opens a bottom dialog whose list is filled by loadNearbyLocations. The dialog is stored in
     * lokasiDialog so that a tapped entry can close it.
     */
    private void showLocationList() {
        ViewHolder viewHolder = new ViewHolder(R.layout.dialog_lokasi_list);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                // The click handler only reads the holder view; closing the dialog is left to the
                // list adapter.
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
        RecyclerView recyclerView = lokasiDialog.getHolderView().findViewById(R.id.list_lokasi);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        loadNearbyLocations(recyclerView);


    }

    /**
     * Same steps as loadSambaraMenu for menu group 3, filling the other-menu grid.
     */
    private void loadLainMenu() {
        lainItems = new ArrayList<>();
        int total = 0;
        menuRows = localDatabase.getMenusByGroup(3);
        for (HashMap<String, String> row : menuRows) {
            if (Integer.parseInt(row.get("Publish")) == 1) {
                lainLabel.setText(row.get("NamaGrup"));
                int idMenu = Integer.parseInt(row.get("IdMenu"));
                lainItems.add(new MenuTile(idMenu, menuIconFor(idMenu), row.get("NamaMenu")));
                total++;
            }
        }
        lainAdapter = new MenuGridAdapter(this, lainItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override
            public void onMenuClick(MenuTile tile) {
                openMenu(tile);
            }
        });
        lainGrid.setAdapter(lainAdapter);
        lainLayout.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPermissionsPartlyGranted(int requestCode, ArrayList<String> grantedPermissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void onPermissionsDenied(int requestCode) {
        Log.i("PERMISSION", "DENIED");
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * An empty redirect only toasts the title. The default slider stores an empty redirect, so
     * tapping it shows "Sambara". A loaded banner carries its deskripsi as the redirect and opens
     * BeritaActivity.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        if (!slider.getBundle().get("redirect").toString().equals("")) {
            Intent intent = new Intent(this, BeritaActivity.class);
            intent.putExtra("redirect", slider.getBundle().get("redirect").toString());
            intent.putExtra("title", slider.getBundle().get("title").toString());
            startActivity(intent);
        } else {
            Toast.makeText(this, "" + slider.getBundle().get("title"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With neither fine nor coarse location granted it returns with no updates, and none are asked
     * for until the client connects again in a later onStart.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);

        // Updates come to onLocationChanged on this activity.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    /**
     * The location client is built only here, so googleMap is always set before onConnected or
     * onLocationChanged can run.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        apiClientBuilder.addApi(LocationServices.API);
        apiClientBuilder.addConnectionCallbacks(this);
        apiClientBuilder.addOnConnectionFailedListener(this);
        apiClient = apiClientBuilder.build();
        apiClient.connect();
    }

    /**
     * Clears the slider, then posts to the getXSLIDER endpoint. A network error or an empty data
     * array shows the default slide. A false success flag or a missing data key adds no slide at
     * all.
     */
    protected void loadSliderBanners() {
        bannerSlider.removeAllSliders();

        final String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP()
                .getBytes(), Base64.NO_WRAP);
        final String tokenName = App.getInstance().getXTKNKEYNM();
        final String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder httpBuilder = AndroidNetworking.post(App.getInstance().getXSLIDER());
        httpBuilder.addHeaders("Authorization", authHeaderValue);
        httpBuilder.addHeaders(tokenName, tokenValue);
        httpBuilder.setPriority(Priority.MEDIUM);
        httpBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError errorResponse) {
                loadDefaultSlider();
                Toast.makeText(Main2Activity.this, getString(R.string.error_koneksi_internet), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        if (jsonObject.has("data")) {
                            JSONArray dataArr = jsonObject.getJSONArray("data");
                            if (dataArr.length() > 0) {
                                for (int x = 0; x < dataArr.length(); x++) {
                                    JSONObject bannerObj = (JSONObject) dataArr.get(x);
                                    // getInt throws JSONException when id is missing or not a
                                    // number, which ends the loop and shows the data-error toast.
                                    bannerObj.getInt("id");
                                    int tipeBanner = bannerObj.getInt("tipe_banner");
                                    String judul = bannerObj.getString("judul");
                                    String urlImage = bannerObj.getString("url_image");
                                    String deskripsi = bannerObj.getString("deskripsi");

                                    // Type 1 banners become slides; every other type opens its own
                                    // popup, so several such banners show several dialogs.
                                    if (tipeBanner == 1) {
                                        BaseSliderView textSliderView = new TextSliderView(Main2Activity.this);
                                        textSliderView.description(judul);
                                        textSliderView.image(urlImage);
                                        textSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
                                        textSliderView.setOnSliderClickListener(Main2Activity.this);
                                        textSliderView.bundle(new Bundle());
                                        textSliderView.getBundle().putString("title", judul);
                                        textSliderView.getBundle().putString("redirect", deskripsi);

                                        bannerSlider.addSlider(textSliderView);
                                    } else {
                                        showBannerDialog(judul, urlImage, deskripsi);
                                    }

                                }

                            } else loadDefaultSlider();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(Main2Activity.this, R.string.error_data, Toast.LENGTH_LONG).show();
                } finally {
                    // Runs after any parsed answer, JSON error included, but not after onError;
                    // each slide is shown for 5000 ms.
                    bannerSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
                    bannerSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                    bannerSlider.setCustomAnimation(new DescriptionAnimation());
                    bannerSlider.setDuration(5000);
                    bannerSlider.addOnPageChangeListener(null);
                }

            }
        });
    }

    /**
     * Adds one local slide with an empty redirect and starts auto cycling; callers remove any
     * earlier slides first.
     */
    protected void loadDefaultSlider() {
        BaseSliderView textSliderView = new TextSliderView(this);
        textSliderView.description("Sambara");
        textSliderView.image(R.drawable.banner_sambara);
        textSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
        textSliderView.setOnSliderClickListener(this);

        textSliderView.bundle(new Bundle());
        textSliderView.getBundle().putString("title", "Sambara");
        textSliderView.getBundle().putString("redirect", "");
        bannerSlider.addSlider(textSliderView);
        bannerSlider.startAutoCycle();
    }

    /**
     * progressDialog starts null, so createProgressDialog must run before this. The isShowing
     * check keeps a second show from running, and an exception from show is printed instead of
     * thrown.
     */
    protected void showProgress() {
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses only when showing; like showProgress, it needs a dialog created first.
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

    /**
     * Returning false lets the map's default marker behaviour run, which centres the marker and
     * opens its info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Home hides the sheet and Menu toggles it. FAQ and announcements open their screens.
     * Returning true in every case shows the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.nav_home:
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomsheet));
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            case R.id.nav_menu:
                toggleBottomSheet();
                return true;
            case R.id.nav_faq:
                intent = new Intent(Main2Activity.this, FaqActivity.class);
                break;
            case R.id.nav_pengumuman:
                intent = new Intent(Main2Activity.this, PengumumanActivity.class);
                break;
        }
        if (intent != null) startActivity(intent);
        return true;
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Example: a press at 0 ms sets the flag and toasts; a press at 1500 ms exits, while one at
     * 2500 ms finds the flag reset and only toasts again.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, R.string.msg_back, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Routes the menu button and the four social icons registered in onCreate; other ids do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_menu:
                toggleBottomSheet();
                break;
            case R.id.img_facebook:
                openFacebook();
                break;
            case R.id.img_instagram:
                openInstagram();
                break;
            case R.id.img_twitter:
                openTwitter();
                break;
            case R.id.img_youtube:
                openYoutube();
                break;
        }
    }

    /**
     * Sets up permissions, the database, banners, map and views. Menus are not loaded here,
     * because onStart, which runs after this, loads them once the grids exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        permissionHelper = new PermissionHelper(this);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.CALL_PHONE);
        permissionList.add(Manifest.permission.VIBRATE);

        permissionHelper.checkAndRequestPermissions(permissionList, "Explain here why the app needs permissions", 1);
        localDatabase = new SambaraDbHelper(getApplicationContext());
        // The slider must be found before loadSliderBanners, whose callbacks add to it.
        bannerSlider = findViewById(R.id.slider);

        loadSliderBanners();

        mapView = findViewById(R.id.mapView);
        // MapView needs the lifecycle calls forwarded by hand; onResume is called here right after
        // onCreate.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        initMaps();

        final FloatingActionButton fabLocation = findViewById(R.id.fab_lokasi);
        fabLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationList();
            }
        });


        menuUtamaLayout = findViewById(R.id.llMenuUtama);
        menuUtamaLabel = findViewById(R.id.lblMenuUtama);
        menuUtamaGrid = findViewById(R.id.gridMenuutama);

        sambaraLayout = findViewById(R.id.llSambara);
        sambaraLabel = findViewById(R.id.lblSambara);
        sambaraGrid = findViewById(R.id.gridSambara);

        lainLayout = findViewById(R.id.llLain);
        lainLabel = findViewById(R.id.lblLain);
        lainGrid = findViewById(R.id.gridLain);


        menuUtamaGrid.setHasFixedSize(true);
        sambaraGrid.setHasFixedSize(true);
        lainGrid.setHasFixedSize(true);

        // Every menu grid shows four tiles per row.
        RecyclerView.LayoutManager menuUtamaLayoutManager = new GridLayoutManager(this, 4);
        menuUtamaGrid.setLayoutManager(menuUtamaLayoutManager);

        RecyclerView.LayoutManager sambaraLayoutManager = new GridLayoutManager(this, 4);
        sambaraGrid.setLayoutManager(sambaraLayoutManager);

        RecyclerView.LayoutManager lainLayoutManager = new GridLayoutManager(this, 4);
        lainGrid.setLayoutManager(lainLayoutManager);

        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomsheet));
        // The menu sheet starts hidden; the menu button and the bottom navigation open it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        fabMenu = findViewById(R.id.fab_menu);
        twitterButton = findViewById(R.id.img_twitter);
        instagramButton = findViewById(R.id.img_instagram);
        facebookButton = findViewById(R.id.img_facebook);
        youtubeButton = findViewById(R.id.img_youtube);

        fabMenu.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);

        slideToAct = findViewById(R.id.slide_halo_norsaren);
        slideToAct.setOnSlideCompleteListener(this);
    }

    /**
     * Hands the system's answer to permissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsNeverAskAgain(int requestCode) {
        Log.i("PERMISSION", "NEVER ASK AGAIN");
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        Log.i("PERMISSION", "GRANTED");
    }

    /**
     * Reloads the menus and starts the bill checks on each visit. apiClient stays null until
     * onMapReady, so on the first start the connection begins there instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadMenus();
        checkUnpaidBills();
        // After onStop the client connects again, and onConnected asks for location updates anew.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No location updates while the screen is hidden; onStart starts them again.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }

    /**
     * A null location only shows a toast; otherwise the camera zooms to level 14 and the
     * coordinates are kept for the location list.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            Toast.makeText(getApplicationContext(), "Cant get current location", Toast.LENGTH_LONG).show();
        } else {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14);
            googleMap.animateCamera(cameraUpdate);
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
            showNearbyLocations(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Places the call, then resets the slider so it can be slid again.
     */
    @Override
    public void onSlideComplete(SlideToActView slideToActView) {
        callPhone();
        slideToAct.resetSlider();
    }

    /**
     * An empty message is replaced with the default loading text. Each call builds a new dialog,
     * and since it is not cancelable, only hideProgress closes it.
     */
    protected void createProgressDialog(String message) {
        if (message.equals("")) {
            message = getString(R.string.msg_loading);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
    }

    /**
     * Rebuilds all three grids from the database, which picks up payment and publish changes
     * written since the last load.
     */
    public void loadMenus() {
        loadMenuUtama();
        loadSambaraMenu();
        loadLainMenu();
    }

    /**
     * Posts the stored coordinates, which are 0.0 before the first fix, and computes each distance
     * against them in the same way as fetchNearbyLocations. On a network error the progress closes
     * but no adapter is set.
     */
    public void loadNearbyLocations(final RecyclerView recyclerView) {
        locationItems.clear();
        // The dialog is created again on every call, and showProgress depends on it existing. So
        // createProgressDialog has to run before showProgress.
        createProgressDialog("");
        showProgress();
        final String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP()
                .getBytes(), Base64.NO_WRAP);
        final String tokenName = App.getInstance().getXTKNKEYNM();
        final String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        final Location currentLocation = new Location("Current Location");
        currentLocation.setLatitude(currentLatitude);
        currentLocation.setLongitude(currentLongitude);

        ANRequest.PostRequestBuilder httpBuilder = AndroidNetworking.post(App.getInstance().getXLOKASI());
        httpBuilder.setTag("test");
        httpBuilder.addHeaders("Authorization", authHeaderValue);
        httpBuilder.addHeaders(tokenName, tokenValue);
        httpBuilder.addBodyParameter("lng", String.valueOf(currentLongitude));
        httpBuilder.addBodyParameter("lat", String.valueOf(currentLatitude));
        httpBuilder.setPriority(Priority.MEDIUM);
        httpBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError errorResponse) {
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        if (jsonObject.has("data")) {
                            JSONArray dataArr = jsonObject.getJSONArray("data");
                            for (int x = 0; x < dataArr.length(); x++) {

                                JSONObject locationObj = (JSONObject) dataArr.get(x);
                                int id = locationObj.getInt("id");
                                String nama = locationObj.getString("nama");
                                String kode = locationObj.getString("kode");
                                String alamat = locationObj.getString("alamat");
                                String telp = locationObj.getString("telp");
                                double lat = locationObj.getDouble("lat");
                                double lng = locationObj.getDouble("lng");
                                int idTipeLayanan = locationObj.getInt("id_tipe_layanan");

                                Location destLocation = new Location("locationB");
                                destLocation.setLatitude(lat);
                                destLocation.setLongitude(lng);

                                float distance = currentLocation.distanceTo(destLocation);

                                double kmDistance = distance;
                                kmDistance = kmDistance / 1000;

                                DecimalFormat decimalFormat = new DecimalFormat("##.00");
                                String  distanceText = decimalFormat.format(kmDistance);

                                locationItems.add(new ServiceLocation(id, nama, kode, alamat, telp, lng, lat, idTipeLayanan, distanceText));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Set in finally, so a JSON error still shows the entries parsed before it.
                    LocationAdapter locationAdapter = new LocationAdapter(Main2Activity.this, locationItems, new LocationAdapter.OnLocationClickListener() {
                        @Override
                        public void onLocationClick(ServiceLocation location) {
                            // Each tap adds another marker; markers from taps stay until the next
                            // fetchNearbyLocations answer clears the map.
                            lokasiDialog.dismiss();
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14);
                            // Service type 1 gets an azure marker and every other
                            // type gets a green one, the same colours used in
                            // fetchNearbyLocations.
                            if (location.getServiceTypeId() == 1) {
                                googleMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(location.getName())
                                        .snippet("Jarak " + location.getDistance() + " km")
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))).showInfoWindow();
                            } else {
                                googleMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title(location.getName())
                                        .snippet("Jarak " + location.getDistance() + " km")
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))).showInfoWindow();
                            }
                            googleMap.animateCamera(cameraUpdate);
                        }
                    });
                    recyclerView.setAdapter(locationAdapter);
                }
                // Runs after the adapter is set, whether or not parsing succeeded.
                hideProgress();
            }
        });
    }
}
