/*
 * Builds the app's home screen. It has a banner slider filled from a remote endpoint, three grids
 * of menu tiles read from the local database, and a background status check for payment rows with
 * flag 0. onCreate wires the views, the grid layout managers, the storage permission request and
 * the database helper, then posts the banner request. onStart rebuilds all three menus and posts
 * one status request per pending payment row. Each tile's menu id is mapped to a drawable by
 * getMenuIcon and to a target screen by openMenuItem, so both must cover the same ids. Banner and
 * payment requests send the same Basic credential and token headers and handle their results in
 * asynchronous listeners.
 */
package id.go.norsaren.sambara;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import com.squareup.picasso.Picasso;

import id.go.norsaren.sambara.adapter.MenuGridAdapter;
import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.MenuTile;
import id.go.norsaren.sambara.util.PermissionCallback;
import id.go.norsaren.sambara.util.PermissionHelper;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own permission callback and slider click listener, so the PermissionHelper and every
 * slide built here report back into this activity.
 */
public class MainActivity extends AppCompatActivity implements StoragePaths,
        ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback, BaseSliderView.OnSliderClickListener {

    //region INISIALISASI
    private static String TAG = MainActivity.class.getSimpleName();

    // Menu Utama
    private RecyclerView mainMenuGrid;
    /**
     * The list and adapter for each group are replaced on every refreshMenus call rather than
     * updated in place.
     */
    private MenuGridAdapter mainMenuAdapter;
    private ArrayList<MenuTile> mainMenuItems;

    // Menu Sambara
    private RecyclerView sambaraGrid;
    private MenuGridAdapter sambaraAdapter;
    private ArrayList<MenuTile> sambaraItems;

    // Menu Lain
    private RecyclerView lainGrid;
    private MenuGridAdapter lainAdapter;
    private ArrayList<MenuTile> lainItems;

    // Komponen tambahan
    private SliderLayout bannerSlider;

    // Views
    private LinearLayout mainMenuContainer, sambaraContainer, lainContainer;
    /**
     * Each label shows the NamaGrup of the last published row in its group and is left unchanged
     * when the group has no published rows.
     */
    private TextView mainMenuLabel, sambaraLabel, lainLabel;

    // Permission handling
    PermissionHelper permissionHelper;

    // Local database
    SambaraDbHelper database;

    // Menu display derived from database
    ArrayList<HashMap<String, String>> groupRecords, paymentRecords;

    // Flag untuk mengukur apakah next backpress bisa langsung exit atau tidak
    boolean exitPending = false;

    /**
     * Filled in onCreate and handed to PermissionHelper together with request code 1, the code the
     * permission callbacks below receive.
     */
    ArrayList<String> permissionList = new ArrayList<>();
    //endregion

    //************************************************************************************
    // OVERRIDE METHOD AND CALLBACK
    //************************************************************************************

    @Override protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, not only after onCreate, so menu changes written
        // to the database by other screens show up here.
        refreshMenus();
        // The status requests it posts are asynchronous, so database updates made by their
        // responses appear only on a later refreshMenus.
        checkPendingPayments();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, and these views must exist before
        // onStart calls refreshMenus.
        setContentView(R.layout.activity_main);

        // Runtime permission request
        permissionHelper = new PermissionHelper(this);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The explanation text is passed to the helper exactly as written here.
        permissionHelper.checkAndRequestPermissions(permissionList, "Explain here why the app needs permissions" ,1);

        // Inisialisasi local database
        database = new SambaraDbHelper(getApplicationContext());

        bannerSlider = findViewById(R.id.slider);
        // The banner request is posted only here, so banners load once per activity creation while
        // menus reload on each onStart.
        loadBanners();

        mainMenuContainer = findViewById(R.id.llMenuUtama);
        mainMenuLabel = findViewById(R.id.lblMenuUtama); // Register view tsb
        mainMenuGrid = findViewById(R.id.gridMenuutama); // Register view tsb

        sambaraContainer = findViewById(R.id.llSambara);
        sambaraLabel = findViewById(R.id.lblSambara); // Register view tsb
        sambaraGrid = findViewById(R.id.gridSambara); // Register view tsb

        lainContainer = findViewById(R.id.llLain);
        lainLabel = findViewById(R.id.lblLain); // Register view tsb
        lainGrid = findViewById(R.id.gridLain); // Register view tsb

        // Adapter changes do not alter the grids' own size, which lets RecyclerView skip
        // re-measuring them when items change.
        mainMenuGrid.setHasFixedSize(true);
        sambaraGrid.setHasFixedSize(true);
        lainGrid.setHasFixedSize(true);

        // Four columns per row in each grid, so a group with 6 published menus fills one full row
        // and 2 tiles of a second row.
        int colCount = 4;
        mainMenuGrid.setLayoutManager(new GridLayoutManager(this, colCount));
        sambaraGrid.setLayoutManager(new GridLayoutManager(this, colCount));
        lainGrid.setLayoutManager(new GridLayoutManager(this, colCount));
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Back needs two presses within 2000 ms to leave: the first press only arms exitPending and
     * shows a hint toast, and the second runs the default handling.
     */
    @Override public void onBackPressed() {
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, R.string.msg_back, Toast.LENGTH_SHORT).show();
            // The delayed reset disarms the flag, so a second press after 2 seconds starts the
            // cycle over instead of exiting.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        // Hands the raw result to the helper created in onCreate, which was constructed with this
        // activity.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Outcomes are only logged; nothing else in this class changes with the permission result.
     */
    @Override public void onPermissionsPartlyGranted(int requestCode, ArrayList<String> grantedPermissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override public void onPermissionsDenied(int requestCode) {
        Log.i("PERMISSION", "DENIED");
    }

    @Override public void onPermissionsNeverAskAgain(int requestCode) {
        Log.i("PERMISSION", "NEVER ASK AGAIN");
    }

    @Override public void onPermissionsGranted(int requestCode) {
        Log.i("PERMISSION", "GRANTED");
    }

    /**
     * Each slide carries a bundle with "title" and "redirect" strings. A non-empty redirect opens
     * the news screen with both values; an empty one, as on the default banner, only toasts the
     * title.
     */
    @Override public void onSliderClick(BaseSliderView slider) {
        // Relies on every slide having a "redirect" entry; each slide created in this class sets
        // one, empty for the default banner.
        String redirect = slider.getBundle().get("redirect").toString();
        if (!redirect.equals("")) {
            Intent intent = new Intent(this, BeritaActivity.class);
            intent.putExtra("redirect", slider.getBundle().get("redirect").toString());
            intent.putExtra("title", slider.getBundle().get("title").toString());
            startActivity(intent);
        } else {
            // Concatenating with "" turns the stored title into the toast text without calling
            // toString on it.
            Toast.makeText(MainActivity.this, slider.getBundle().get("title") + "", Toast.LENGTH_LONG).show();
        }
    }

    //region Custom Method
    //************************************************************************************
    // CUSTOM METHOD SECTION
    //************************************************************************************
    private void checkPendingPayments() {
        // Rows with flag 0 are the payments checked against the server, each by its NoPolisi and
        // KdPlat values.
        paymentRecords = database.getOnlineByFlag(0);
        if (paymentRecords.size() > 0) {
            for (HashMap<String, String> item : paymentRecords) {
                checkPaymentStatus(item.get("NoPolisi"), item.get("KdPlat"));
            }
            // Rebuilds the menus right after posting the requests, before any response has
            // arrived.
            refreshMenus();
        }
    }

    /**
     * Builds group 1 from database rows. Only rows whose Publish is 1 become tiles, and the
     * container is hidden when none qualify; for example, rows with Publish 1, 0, 1 give two tiles
     * and a visible container. Integer.parseInt throws NumberFormatException if Publish or IdMenu
     * is missing or not numeric.
     */
    private void populateMainMenu() {
        // groupRecords is shared by all three populate methods and ends up holding whichever group
        // was read last.
        groupRecords = database.getMenusByGroup(1);
        mainMenuItems = new ArrayList<>();

        int itemCount = 0;
        for (HashMap<String, String> item : groupRecords) {
            if (Integer.parseInt(item.get("Publish")) == 1) {
                itemCount++;
                // Set on every published row, so the label ends with the group name of the last
                // one.
                mainMenuLabel.setText(item.get("NamaGrup"));
                int menuId = Integer.parseInt(item.get("IdMenu"));

                mainMenuItems.add(new MenuTile(
                        menuId,
                        getMenuIcon(menuId),
                        item.get("NamaMenu")
                ));
            }
        }

        // A new adapter replaces the old one each time, and tiles in all three groups route clicks
        // through openMenuItem.
        mainMenuAdapter = new MenuGridAdapter(this, mainMenuItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override public void onMenuClick(MenuTile tile) {
                openMenuItem(tile);
            }
        });
        mainMenuGrid.setAdapter(mainMenuAdapter);
        mainMenuContainer.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Same rules as populateMainMenu, applied to database group 2.
     */
    private void populateSambaraMenu() {
        groupRecords = database.getMenusByGroup(2);
        sambaraItems = new ArrayList<>();

        int itemCount = 0;
        for (HashMap<String, String> item : groupRecords) {
            if (Integer.parseInt(item.get("Publish")) == 1) {
                itemCount++;
                sambaraLabel.setText(item.get("NamaGrup"));
                int menuId = Integer.parseInt(item.get("IdMenu"));

                sambaraItems.add(new MenuTile(
                        menuId,
                        getMenuIcon(menuId),
                        item.get("NamaMenu")
                ));
            }
        }

        sambaraAdapter = new MenuGridAdapter(this, sambaraItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override public void onMenuClick(MenuTile tile) {
                openMenuItem(tile);
            }
        });
        sambaraGrid.setAdapter(sambaraAdapter);
        sambaraContainer.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Same rules as populateMainMenu, applied to database group 3.
     */
    private void populateLainMenu() {
        groupRecords = database.getMenusByGroup(3);
        lainItems = new ArrayList<>();

        int itemCount = 0;
        for (HashMap<String, String> item : groupRecords) {
            if (Integer.parseInt(item.get("Publish")) == 1) {
                itemCount++;
                lainLabel.setText(item.get("NamaGrup"));
                int menuId = Integer.parseInt(item.get("IdMenu"));

                lainItems.add(new MenuTile(
                        menuId,
                        getMenuIcon(menuId),
                        item.get("NamaMenu")
                ));
            }
        }

        lainAdapter = new MenuGridAdapter(this, lainItems, new MenuGridAdapter.OnMenuClickListener() {
            @Override public void onMenuClick(MenuTile tile) {
                openMenuItem(tile);
            }
        });
        lainGrid.setAdapter(lainAdapter);
        lainContainer.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps a tile's menu id to its screen. Id 4 and any id outside 1 to 17 open nothing, and the
     * ids must match those getMenuIcon handles.
     */
    private void openMenuItem(MenuTile tile) {
        Intent intent;
        if (tile.getMenuId() == 1) {
            intent = new Intent(MainActivity.this, InquiryActivity.class);
        } else if (tile.getMenuId() == 2) {
            intent = new Intent(MainActivity.this, PembayaranActivity.class);
        } else if (tile.getMenuId() == 3) {
            intent = new Intent(MainActivity.this, ListKdBayarActivity.class);
            // Only this target receives the caller's tag, which is this class's simple name.
            intent.putExtra("TAG", TAG);
        } else if (tile.getMenuId() == 4) {
            // No screen opens for this menu
            return;
        } else if (tile.getMenuId() == 5) {
            intent = new Intent(MainActivity.this, ScanQRCodeActivity.class);
        } else if (tile.getMenuId() == 6) {
            intent = new Intent(MainActivity.this, VerifikasiKtpTlpActivity.class);
        } else if (tile.getMenuId() == 7) {
            intent = new Intent(MainActivity.this, VerifikasiMilikActivity.class);
        } else if (tile.getMenuId() == 8) {
            intent = new Intent(MainActivity.this, EsamsatActivity.class);
        } else if (tile.getMenuId() == 9) {
            intent = new Intent(MainActivity.this, LokasiActivity.class);
        } else if (tile.getMenuId() == 10) {
            intent = new Intent(MainActivity.this, JadwalActivity.class);
        } else if (tile.getMenuId() == 11) {
            intent = new Intent(MainActivity.this, SyaratSamsatActivity.class);
        } else if (tile.getMenuId() == 12) {
            intent = new Intent(MainActivity.this, PanduanActivity.class);
        } else if (tile.getMenuId() == 13) {
            intent = new Intent(MainActivity.this, PengaduanActivity.class);
        } else if (tile.getMenuId() == 14) {
            intent = new Intent(MainActivity.this, PengumumanActivity.class);
        } else if (tile.getMenuId() == 15) {
            intent = new Intent(MainActivity.this, SipanduActivity.class);
        } else if (tile.getMenuId() == 16) {
            intent = new Intent(MainActivity.this, MonitoringTSamsatActivity.class);
        } else if (tile.getMenuId() == 17) {
            intent = new Intent(MainActivity.this, FaqActivity.class);
        } else {
            return;
        }
        startActivity(intent);
    }

    /*
     *  Method untuk mendapatkan referensi icon menu, simpan direktori drawable
     */
    private int getMenuIcon(int menuId) {
        // Returns 0 for any id without a case, so an unknown menu id gets a tile with no drawable
        // resource.
        int iconId = 0;
        switch (menuId) {
            case 1: iconId = R.drawable.ic_menu_info_pkb; break;
            case 2: iconId = R.drawable.ic_menu_pembayaran; break;
            case 3: iconId = R.drawable.ic_menu_bukti_bayar; break;
            case 4: iconId = R.drawable.ic_menu_pengiriman; break;
            case 5: iconId = R.drawable.ic_menu_scan_qr; break;
            case 6: iconId = R.drawable.ic_menu_update_identitas; break;
            case 7: iconId = R.drawable.ic_menu_proteksi; break;
            case 8: iconId = R.drawable.ic_menu_mekanisme; break;
            case 9: iconId = R.drawable.ic_menu_lokasi_layanan; break;
            case 10: iconId = R.drawable.ic_menu_jadwal_samsat; break;
            case 11: iconId = R.drawable.ic_menu_persyaratan_daftar; break;
            case 12: iconId = R.drawable.ic_menu_panduan; break;
            case 13: iconId = R.drawable.ic_menu_saran_pengaduan; break;
            case 14: iconId = R.drawable.ic_menu_pengumuman; break;
            case 15: iconId = R.drawable.ic_menu_sipandu; break;
            case 16: iconId = R.drawable.ic_menu_monitoring_tsamsat; break;
            case 17: iconId = R.drawable.ic_menu_faq; break;
        }
        return iconId;
    }

    //region API Call

    /*
     *  Method untuk memuat daftar banner beserta redirect apabila terdapat promosi
     */
    protected void loadBanners() {

        // Silently stop slider auto cycle
        bannerSlider.stopAutoCycle();

        // Key
        String authHeaderValue = "Basic " + (Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP));
        // Each request from this screen sends two credentials. One is a Basic Authorization header
        // built from the getXUP string and Base64 encoded with NO_WRAP, so no line break enters
        // the header. The other is a custom header whose name and value come from App, with the
        // value passed through TokenEncoder.
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        // POSTs to the slider endpoint with no body parameters.
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(App.getInstance().getXSLIDER());
        // Set Authorization Header
        builder.addHeaders("Authorization",authHeaderValue);
        // Set token header
        builder.addHeaders(tokenName, tokenValue);

        builder.setPriority(Priority.MEDIUM);
        // The slider's auto cycle was stopped above and restarts only where slides are added, in
        // this response or in showDefaultBanner.
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            // Error handling
            @Override public void onError(ANError error) {
                // Default banner when error connection
                showDefaultBanner();

                // A failed request still leaves one local banner in the slider before the toast
                // appears.
                Toast.makeText(MainActivity.this,
                        getString(R.string.error_koneksi_internet), Toast.LENGTH_LONG)
                        .show();
            }

            // Display JSON Response
            @Override public void onResponse(JSONObject response) {
                try {
                    // When success is false or data is absent, no slide is added and the cycle is
                    // not restarted, but the finally block still configures the slider.
                    if (response.getBoolean("success") && response.has("data")) {
                        JSONArray data = response.getJSONArray("data");
                        if (data.length() > 0) {
                            for (int idx = 0; idx < data.length(); idx++) {
                                JSONObject obj = (JSONObject) data.get(idx);
                                // Requires an integer id on each item; an item without one throws
                                // JSONException and ends the loop.
                                obj.getInt("id");
                                int tipeBanner = obj.getInt("tipe_banner");
                                String judul = obj.getString("judul");
                                String urlImage = obj.getString("url_image");
                                // The deskripsi field is the value stored as the redirect target
                                // for the news screen.
                                String redirect = obj.getString("deskripsi");

                                // Type 1 becomes a slide, and any other type opens its own popup
                                // dialog at once, so a response with three non-slide items shows
                                // three dialogs.
                                if (tipeBanner == 1) {
                                    BaseSliderView sliderView = new TextSliderView(MainActivity.this);
                                    sliderView.description(judul);
                                    sliderView.image(urlImage);
                                    sliderView.setScaleType(BaseSliderView.ScaleType.Fit);
                                    sliderView.setOnSliderClickListener(MainActivity.this);

                                    // The bundle must be set before getBundle is used, and
                                    // onSliderClick reads both keys from it.
                                    sliderView.bundle(new Bundle());
                                    sliderView.getBundle().putString("title", judul);
                                    sliderView.getBundle().putString("redirect", redirect);

                                    bannerSlider.addSlider(sliderView);
                                } else {
                                    showBannerDialog(judul, urlImage, redirect);
                                }
                            }
                            // loadBanners stopped the cycle; the server's slides rotate again.
                            bannerSlider.startAutoCycle();
                        } else {
                            // Default banner when no banner available
                            showDefaultBanner();
                        }
                    }
                } catch (JSONException e) {
                    // Slides added before the failing item stay in the slider, but startAutoCycle
                    // is skipped, so they do not rotate.
                    Toast.makeText(MainActivity.this, R.string.error_data, Toast.LENGTH_LONG).show();
                } finally {
                    // Runs after every parsed response, including a JSON error or an empty list,
                    // so slides change with the accordion transformer every 5000 ms.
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
     * Asks the server whether the payment for one plate is settled. When kd_status is "3", it
     * stores the bank name and payment date for that plate with flag 1, while checkPendingPayments
     * looks for flag 0. Network errors and malformed responses change nothing.
     */
    public void checkPaymentStatus(final String noPolisi, final String kodePlat) {
        // Client credential
        String credentials = App.getInstance().getXUP();
        String authHeaderValue = "Basic " + (Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));

        // Key
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(App.getInstance().getXCEKBAYAR());
        builder.setTag("test");
        // Set Authorization Header
        builder.addHeaders("Authorization",authHeaderValue);
        // Set token header
        builder.addHeaders(tokenName, tokenValue);

        // Set parameters
        builder.addBodyParameter("no_polisi",noPolisi);
        builder.addBodyParameter("kode_plat",kodePlat);

        builder.setPriority(Priority.MEDIUM);
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {

            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // All three fields are required once success is true; a missing one throws
                        // JSONException and no update is made.
                        String kodeStatus = response.getString("kd_status");
                        String tgBayarBank = response.getString("tg_bayar_bank");
                        String namaBank = response.getString("nm_bank");

                        // Ubah format tanggal dari response API menjadi dd MMM yyyy
                        tgBayarBank = StringUtils.reformatDate(tgBayarBank, "yyyy-MM-dd", "dd MMM yyyy");

                        // Any other status leaves the row untouched, so the same plate is checked
                        // again on the next onStart.
                        if (kodeStatus.equals("3")) {
                            // Only noPolisi is passed to the database update; kodePlat is sent
                            // just to the server.
                            database.updatePayment(
                                    noPolisi,
                                    1,
                                    namaBank,
                                    tgBayarBank
                            );
                        }
                    }
                } catch (JSONException e) {

                }
            }
        });

    }
    //endregion

    public void refreshMenus() {
        // Order matters only for groupRecords, which afterwards holds the group 3 rows.
        populateMainMenu();
        populateSambaraMenu();
        populateLainMenu();
    }

    /**
     * Adds one local slide from a drawable with an empty redirect, so tapping it takes the toast
     * branch of onSliderClick. It is appended after any slides already present.
     */
    protected void showDefaultBanner() {
        BaseSliderView sliderView = new TextSliderView(MainActivity.this);
        sliderView.description("Sambara");
        sliderView.image(R.drawable.banner_sambara);
        sliderView.setScaleType(BaseSliderView.ScaleType.Fit);
        sliderView.setOnSliderClickListener(MainActivity.this);

        sliderView.bundle(new Bundle());
        sliderView.getBundle().putString("title", "Sambara");
        sliderView.getBundle().putString("redirect", "");

        bannerSlider.addSlider(sliderView);
        // Auto cycle starts here and once the server's slides are added; loadBanners stops it
        // first.
        bannerSlider.startAutoCycle();
    }

    /**
     * Shows a centred, cancelable popup with the banner image. Tapping the image opens the news
     * screen with the title and link, and any handled click dismisses the dialog.
     */
    private void showBannerDialog(final String title, String imgUrl, final String redirectLink) {
        OnClickListener clickListener = new OnClickListener() {
            @Override public void onClick(DialogPlus dialog, View view) {
                int viewId = view.getId();
                if (viewId == R.id.imageBanner) {
                    Intent intent = new Intent(MainActivity.this, BeritaActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("redirect", redirectLink);
                    startActivity(intent);
                }
                // Also runs for clicks outside the image, so every handled click closes the popup.
                dialog.dismiss();
            }
        };

        OnDismissListener dismissListener = new OnDismissListener() {
            @Override public void onDismiss(DialogPlus dialog) {
            }
        };

        ViewHolder viewHolder = new ViewHolder(R.layout.dialog_banner);

        DialogPlusBuilder dialogBuilder = DialogPlus.newDialog(MainActivity.this);
        dialogBuilder.setContentHolder(viewHolder);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setGravity(Gravity.CENTER);
        dialogBuilder.setOnClickListener(clickListener);
        dialogBuilder.setOnDismissListener(dismissListener);
        dialogBuilder.setExpanded(false);
        // Content wraps in both directions, so the dialog takes the size of the dialog_banner
        // layout and its image.
        dialogBuilder.setContentWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogBuilder.setContentHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogBuilder.setInAnimation(R.anim.abc_fade_in);
        dialogBuilder.setOutAnimation(R.anim.abc_fade_out);

        // The image is loaded after show, into the holder view the dialog inflated from
        // dialog_banner; Picasso fills it asynchronously.
        DialogPlus dialog = dialogBuilder.create();
        dialog.show();

        View view = dialog.getHolderView();

        ImageView img = view.findViewById(R.id.imageBanner);
        Picasso.with(MainActivity.this)
                .load(imgUrl)
                .into(img);
    }
    //endregion
}
