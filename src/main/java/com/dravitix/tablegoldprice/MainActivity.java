/*
 * Runs a full-screen gold price board: cached prices, labels and colors are read from
 * SharedPreferences at startup, then a repeating main-thread Runnable asks one background thread
 * every 15 seconds to GET the shop's JSON from the backend. Each response is handed back to the
 * main thread, where updateUIFromJson refills the price lists in place, takes labels, logo, colors
 * and sizes, repaints through applyColors and saves everything again. The price table is a
 * RecyclerView whose adapter is built only after the first layout, once its height is known, and a
 * WebView beside it shows a chart. The same response can carry update data that opens a blocking
 * dialog, downloads a new APK and launches the system installer.
 */
package com.dravitix.tablegoldprice;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements GoldPriceAdapter.OnDataChangeListener {

    /**
     * Fallback backend endpoint, used when no "api_url" entry exists in preferences; relative logo
     * paths are resolved against the part of this URL before "/api/".
     */
    private static final String DEFAULT_API_URL = "https://goldboard.example/serverbackend/api/get_data.php";// API Backend mặc định

    private ImageView logoImageView;
    private View headerContainer, subheaderContainer, tableHeader;
    private TextView tvDntn, tvKhp, tvGvh, tvDvt, timeText;
    private RecyclerView goldPriceRecyclerView;
    private WebView tradingViewChart;

    private SharedPreferences sharedPreferences;
    private GoldPriceAdapter goldPriceAdapter;
    /**
     * Main-looper handler shared by the polling loop, the clock, the cursor hiding and every
     * result posted back from the executor, so all view and field updates happen on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so API fetches and logo downloads run one at a time in the order
     * they are submitted and never overlap.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Runnable dataPollingRunnable;
    private AlertDialog updateDialog;

    private ProgressDialog loadingDialog;

    private String shopCode = "tiemvang1"; 
    private String apiUrl = DEFAULT_API_URL;

    /**
     * Four placeholder rows with zero prices, so the table has something to show until cached or
     * fetched data replaces them; the three lists are always cleared and refilled together and
     * must stay the same length.
     */
    private List<String> typesList = new ArrayList<>(Arrays.asList("ĐANG TẢI...", "...", "...", "..."));
    private List<Long> buyList = new ArrayList<>(Arrays.asList(0L, 0L, 0L, 0L));
    private List<Long> sellList = new ArrayList<>(Arrays.asList(0L, 0L, 0L, 0L));

    /**
     * Scale factor handed to the adapter for table body text; 1.0 leaves its size unchanged.
     */
    private float tableBodyTextSizeMultiplier = 1.0f;
    /**
     * Fraction of the parent ConstraintLayout's height given to the header through
     * matchConstraintPercentHeight; the default 0.22 gives it 22 percent.
     */
    private float headerHeightMultiplier = 0.22f;
    private boolean showChart = true;

    /**
     * Set before fetches the user asks for, so the update check can show its dialog or a "latest
     * version" toast; reset on the main thread only after a successful response has been applied.
     */
    private boolean isManualRefresh = false;
    /**
     * Set while the activity is in the background; the polling loop keeps rescheduling itself but
     * skips the network call while this is true.
     */
    private boolean isPaused = false;

    private String businessLabelText = "DOANH NGHIỆP TƯ NHÂN TIỆM VÀNG";
    private String brandLabelText = "KIM AN";

    private int headerBackgroundColor = Color.parseColor("#4A0404");
    private int headerDntnTextColor = Color.parseColor("#FFD700");
    private int headerKhpTextColor = Color.parseColor("#FFD700");
    private int headerGvhTextColor = Color.WHITE;
    private int headerGvhBackgroundColor = Color.parseColor("#800000");
    
    // Colors
    private int subheaderBackgroundColor = Color.parseColor("#D4AF37");
    private int subheaderDvtTextColor = Color.parseColor("#4A0404");
    private int subheaderTimeTextColor = Color.parseColor("#4A0404");
    
    private int tableHeaderBackgroundColor = Color.parseColor("#4A0404");
    private int tableHeaderTextColor = Color.parseColor("#FFD700");
    private int tableBodyBackgroundColor = Color.parseColor("#4A0404");
    private int tableBodyTextColor = Color.parseColor("#FFD700");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, so vector drawables referenced from
        // resources can be inflated on older platform versions.
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_main);

        // Preferences are read before any view exists, so the cached prices, labels and colors
        // loaded here are already in the fields when the adapter is built and applyColors first
        // runs.
        sharedPreferences = getSharedPreferences("GoldPriceData", Context.MODE_PRIVATE);
        shopCode = sharedPreferences.getString("shop_code", "tiemvang1"); 
        apiUrl = sharedPreferences.getString("api_url", DEFAULT_API_URL);

        loadDataFromPreferences();
        initViews();
        setupRecyclerView();
        setupWebView();
        // Polling starts with an immediate fetch and then repeats every 15 seconds; it is stopped
        // only by onDestroy clearing the handler queue.
        startDataPolling();
        ((FireworksView) getWindow().getDecorView().findViewWithTag("fireworks")).startFireworks();

        // Pointer icons need API 24; below that the cursor keeps its default behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            View rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                // The mouse pointer starts hidden over the whole content area.
                rootView.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL));
                // Each hover move shows the arrow and re-arms a single hide task three seconds
                // ahead; removing earlier tasks by the "HIDE_CURSOR" token first means only the
                // last movement counts, so the cursor disappears three seconds after the mouse
                // stops.
                rootView.setOnGenericMotionListener((v, event) -> {
                    if (event.getAction() == android.view.MotionEvent.ACTION_HOVER_MOVE) {
                        v.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_ARROW));
                        handler.removeCallbacksAndMessages("HIDE_CURSOR");
                        handler.postAtTime(() -> v.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL)), 
                            "HIDE_CURSOR", android.os.SystemClock.uptimeMillis() + 3000);
                    }
                    // Returning false leaves the motion event unconsumed, so child views still get
                    // their hover events.
                    return false;
                });
            }
        }
        
        Toast.makeText(this, "Kết nối Cloud: " + shopCode, Toast.LENGTH_LONG).show();
    }

    private void initViews() {
        logoImageView = findViewById(R.id.logo);
        // A bundled logo is shown first; loadLogoFromUrl replaces it once a response supplies a
        // logoUrl.
        if (logoImageView != null) logoImageView.setImageResource(R.drawable.ic_manbe);

        ImageView diamondImageView = findViewById(R.id.diamond_image);
        if (diamondImageView != null) diamondImageView.setOnClickListener(v -> showDiamondMenu());

        headerContainer = findViewById(R.id.header_container);
        tvDntn = findViewById(R.id.tv_dntn);
        tvKhp = findViewById(R.id.tv_khp);
        tvGvh = findViewById(R.id.tv_gvh);
        // Selected state is needed for a marquee-style TextView to scroll; applyColors sets it
        // again after changing the text.
        if (tvGvh != null) tvGvh.setSelected(true);

        subheaderContainer = findViewById(R.id.subheader_container);
        tvDvt = findViewById(R.id.tv_dvt);
        timeText = findViewById(R.id.time);
        tableHeader = findViewById(R.id.table_header);

        // The clock is filled once right away so it is never blank, then refreshed every second.
        updateTime();
        startUpdatingTime();
    }
    
    private void showDiamondMenu() {
        String[] options = {"Nhập mã tiệm", "Kiểm tra cập nhật"};
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Menu Hệ Thống")
            .setItems(options, (dialog, which) -> {
                // Index 0 opens shop code entry; any other choice runs an immediate fetch flagged
                // as manual, so the update check reports either a dialog or that the app is
                // current.
                if (which == 0) showConfigDialog(); 
                else {
                    isManualRefresh = true;
                    fetchDataFromApi();
                    Toast.makeText(this, "Đang kiểm tra bản cập nhật...", Toast.LENGTH_SHORT).show();
                }
            }).show();
    }

    private void showConfigDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Cấu hình Mã Tiệm");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 20); 

        TextView info = new TextView(this);
        String versionInfo = "";
        // versionCode is read only to show it next to the shop code; any lookup failure just
        // leaves the version text empty.
        try { versionInfo = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch(Exception e){}
        info.setText("Hệ thống Cloud: " + shopCode + " (" + versionInfo + ")\n\nNhập mã định danh mới để kết nối:");
        info.setTextSize(16);
        info.setTextColor(Color.BLACK);
        layout.addView(info);

        android.widget.EditText input = new android.widget.EditText(this);
        input.setText(shopCode);
        input.setHint("Mã tiệm (Vd: kiman_sg)");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        layout.addView(input);

        builder.setView(layout);
        builder.setPositiveButton("Kết nối & Lưu", (dialog, which) -> {
            // Input is trimmed, so a code made only of spaces counts as empty and is rejected
            // below without touching the saved value.
            String text = input.getText().toString().trim(); 
            if (!text.isEmpty()) {
                shopCode = text; 
                // The new code is saved before fetching, so it survives a restart even if this
                // first request fails.
                sharedPreferences.edit().putString("shop_code", shopCode).apply(); 
                
                // Any earlier loading dialog is dismissed first, so repeated saves never stack
                // dialogs; the new one cannot be cancelled and is dismissed by whichever branch of
                // fetchDataFromApi finishes.
                if (loadingDialog != null) loadingDialog.dismiss();
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage("Vui lòng chờ kết nối...");
                loadingDialog.setCancelable(false);
                loadingDialog.show();
                
                isManualRefresh = true; 
                fetchDataFromApi(); 
            } else Toast.makeText(this, "Mã không được để trống", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("Hủy", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private String loadHtmlFromAssets(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            java.io.InputStream is = getAssets().open(fileName);
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
        } catch (Exception e) { e.printStackTrace(); }
        return sb.toString();
    }

    private void startDataPolling() {
        // Reschedules itself after every run, including paused runs, so the 15-second cadence
        // continues and the first fetch after onResume happens within 15 seconds.
        dataPollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isPaused) fetchDataFromApi();
                handler.postDelayed(this, 15000); 
            }
        };
        handler.post(dataPollingRunnable);
    }

    private void fetchDataFromApi() {
        // Network I/O and JSON parsing run on the worker thread; every view change and dialog call
        // is posted back through the main handler.
        executorService.execute(() -> {
            try {
                String versionInfo = "";
                // versionName is sent to the backend as the "v" parameter; if the lookup fails,
                // the parameter is sent empty.
                try { versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch(Exception e){}
                
                // The shop code is URL-encoded, so spaces or symbols typed in the config dialog
                // cannot break the query string; for example, "kim an" is sent as "kim+an".
                URL url = new URL(apiUrl + "?shop_code=" + URLEncoder.encode(shopCode, "UTF-8") + "&v=" + versionInfo);
                
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Both timeouts are 10 seconds, so a dead server ends in the catch below instead
                // of blocking the single worker thread and delaying later polls.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                // Only HTTP 200 is parsed; any other status shows its code in a toast and leaves
                // the displayed data unchanged.
                if (conn.getResponseCode() == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder content = new StringBuilder();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) content.append(inputLine);
                    in.close();
                    // Parsing happens here on the worker thread, so a malformed body raises
                    // JSONException and ends in the error toast rather than reaching the UI.
                    JSONObject json = new JSONObject(content.toString());
                    
                    handler.post(() -> {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        updateUIFromJson(json);
                        // The manual flag is cleared only after updateUIFromJson, because its
                        // update check reads the flag to decide between showing a dialog and
                        // staying silent.
                        if(isManualRefresh) isManualRefresh = false;
                    });
                } else {
                    int responseCode = conn.getResponseCode();
                    handler.post(() -> {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        Toast.makeText(this, "Lỗi kết nối: " + responseCode, Toast.LENGTH_SHORT).show();
                    });
                }
                
            } catch (Exception e) { 
                e.printStackTrace();
                // Any failure, including timeouts and bad JSON, also dismisses the loading dialog,
                // so the non-cancellable dialog from the config screen cannot stay up forever.
                handler.post(() -> {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    Toast.makeText(this, "Lỗi API: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void updateUIFromJson(JSONObject data) {
        try {
            // A response carrying an "error" key is ignored completely: prices, colors and the
            // cache keep their previous values.
            if (data.has("error")) return;

            JSONArray t = data.getJSONArray("types");
            JSONArray b = data.getJSONArray("buy");
            JSONArray s = data.getJSONArray("sell");
            
            // The lists are cleared and refilled in place rather than replaced, so the same list
            // objects handed to the GoldPriceAdapter constructor keep being the ones used.
            typesList.clear(); buyList.clear(); sellList.clear();
            // The row count comes from "types"; if "buy" or "sell" is shorter, getLong throws
            // JSONException, which ends the method with only the rows read so far and skips
            // colors, saving and the update check.
            for (int i = 0; i < t.length(); i++) {
                typesList.add(t.getString(i));
                buyList.add(b.getLong(i));
                sellList.add(s.getLong(i));
            }

            // optString keeps the current label when the key is missing, so a response without
            // labels leaves the cached or default text on screen.
            businessLabelText = data.optString("busLabel", businessLabelText);
            brandLabelText = data.optString("brandLabel", brandLabelText);
            String logoUrl = data.optString("logoUrl", "");
            if (!logoUrl.isEmpty()) {
                // Nếu logoUrl đã chứa http thì giữ nguyên, ngược lại nối vào thư mục gốc của backend
                if (!logoUrl.startsWith("http")) {
                    logoUrl = apiUrl.substring(0, apiUrl.lastIndexOf("/api/") + 1) + logoUrl;
                }
                loadLogoFromUrl(logoUrl);
            }

            JSONObject config = data.optJSONObject("config");
            if (config != null) {
                // optString returns an empty string for a missing key, which Color.parseColor
                // rejects, so each missing or unparsable color falls back to the value already in
                // use.
                headerBackgroundColor = parseColorSafe(config.optString("headerBg"), headerBackgroundColor);
                headerDntnTextColor = parseColorSafe(config.optString("headerDntnText"), headerDntnTextColor);
                headerKhpTextColor = parseColorSafe(config.optString("headerKhpText"), headerKhpTextColor);
                headerGvhTextColor = parseColorSafe(config.optString("headerGvhText"), headerGvhTextColor);
                headerGvhBackgroundColor = parseColorSafe(config.optString("headerGvhBg"), headerGvhBackgroundColor);
                subheaderBackgroundColor = parseColorSafe(config.optString("subheaderBg"), subheaderBackgroundColor);
                
                subheaderDvtTextColor = parseColorSafe(config.optString("subheaderDvtText"), subheaderDvtTextColor);
                subheaderTimeTextColor = parseColorSafe(config.optString("subheaderTimeText"), subheaderTimeTextColor);

                tableHeaderBackgroundColor = parseColorSafe(config.optString("tableHeaderBg"), tableHeaderBackgroundColor);
                tableHeaderTextColor = parseColorSafe(config.optString("tableHeaderText"), tableHeaderTextColor);
                tableBodyBackgroundColor = parseColorSafe(config.optString("tableBodyBg"), tableBodyBackgroundColor);
                tableBodyTextColor = parseColorSafe(config.optString("tableBodyText"), tableBodyTextColor);
                
                // Unlike the colors, these three values reset to their defaults whenever a config
                // object arrives without them, and they are not stored by saveDataToPreferences,
                // so after a restart they are at defaults until the first response that carries
                // them.
                tableBodyTextSizeMultiplier = (float)config.optDouble("tableFontSize", 1.0);
                showChart = config.optBoolean("showChart", true);
                
                // Đọc chiều cao header từ Backend
                headerHeightMultiplier = (float)config.optDouble("headerHeight", 0.22);
            }

            // applyColors must come after all fields are updated, because it reads every label,
            // color and size field in one pass.
            applyColors();
            if (goldPriceAdapter != null) goldPriceAdapter.notifyDataSetChanged();
            
            // The whole display state is cached on every successful response, so the next launch
            // starts from the last good data even when offline.
            saveDataToPreferences();
            
            JSONObject updateInfo = data.optJSONObject("appUpdate");
            if (updateInfo != null) {
                int serverVersion = updateInfo.optInt("versionCode", 0);
                String apkUrl = updateInfo.optString("apkUrl", "");
                
                // Cờ cập nhật bắt buộc
                boolean isForcePush = updateInfo.optBoolean("forceUpdate", false);

                try {
                    int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    // An update is offered only when the server's versionCode is strictly greater
                    // and an APK URL is given; for example, server 12 with installed 10 qualifies,
                    // 10 with 10 does not.
                    if (serverVersion > currentVersion && !apkUrl.isEmpty()) {
                        
                        // A newer version opens the dialog only on a manual check or when the
                        // server sets forceUpdate; on an ordinary poll any open update dialog is
                        // dismissed instead.
                        if (isManualRefresh || isForcePush) {
                            showUpdateDialog(apkUrl, updateInfo.optString("changeLog", ""));
                        } else if (updateDialog != null && updateDialog.isShowing() && !isManualRefresh) {
                            handler.post(() -> updateDialog.dismiss());
                        }
                    } else {
                        // When no newer version exists, a dialog left over from an earlier
                        // response is closed on automatic polls, and a manual check confirms the
                        // installed version in a toast.
                        if (updateDialog != null && updateDialog.isShowing() && !isManualRefresh) {
                            handler.post(() -> updateDialog.dismiss());
                        }
                        if(isManualRefresh) {
                             Toast.makeText(this, "Bạn đang dùng phiên bản mới nhất (v" + currentVersion + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    private int parseColorSafe(String colorStr, int defaultColor) {
        // Color.parseColor throws IllegalArgumentException for empty or unknown strings; any
        // exception here returns the given fallback, so callers pass the current color to keep it.
        try { return Color.parseColor(colorStr); } catch (Exception e) { return defaultColor; }
    }

    private void loadDataFromPreferences() {
        String jsonData = sharedPreferences.getString("gold_data", null);
        if (jsonData != null) {
            try {
                JSONObject data = new JSONObject(jsonData);
                // Rows are restored only when the cache has "types"; otherwise the four
                // placeholder rows stay.
                if (data.has("types")) {
                    JSONArray t = data.getJSONArray("types");
                    JSONArray b = data.getJSONArray("buy");
                    JSONArray s = data.getJSONArray("sell");
                    typesList.clear(); buyList.clear(); sellList.clear();
                    for (int i = 0; i < t.length(); i++) {
                        typesList.add(t.getString(i)); buyList.add(b.getLong(i)); sellList.add(s.getLong(i));
                    }
                }
                businessLabelText = data.optString("busLabel", businessLabelText);
                brandLabelText = data.optString("brandLabel", brandLabelText);
                // Colors are cached as already parsed ARGB ints, so they are read back with optInt
                // rather than going through parseColorSafe.
                headerBackgroundColor = data.optInt("headerBackgroundColor", headerBackgroundColor);
                headerDntnTextColor = data.optInt("headerDntnTextColor", headerDntnTextColor);
                headerKhpTextColor = data.optInt("headerKhpTextColor", headerKhpTextColor);
                headerGvhTextColor = data.optInt("headerGvhTextColor", headerGvhTextColor);
                headerGvhBackgroundColor = data.optInt("headerGvhBackgroundColor", headerGvhBackgroundColor);
                subheaderBackgroundColor = data.optInt("subheaderBackgroundColor", subheaderBackgroundColor);
                
                subheaderDvtTextColor = data.optInt("subheaderDvtTextColor", subheaderDvtTextColor);
                subheaderTimeTextColor = data.optInt("subheaderTimeTextColor", subheaderTimeTextColor);
                
                tableHeaderBackgroundColor = data.optInt("tableHeaderBackgroundColor", tableHeaderBackgroundColor);
                tableHeaderTextColor = data.optInt("tableHeaderTextColor", tableHeaderTextColor);
                tableBodyBackgroundColor = data.optInt("tableBodyBackgroundColor", tableBodyBackgroundColor);
                tableBodyTextColor = data.optInt("tableBodyTextColor", tableBodyTextColor);
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    private void saveDataToPreferences() {
        // The editor is applied even when building the JSON fails; in that case no key was put, so
        // the stored "gold_data" stays as it was.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            JSONObject data = new JSONObject();
            // Keys "types", "buy", "sell", "busLabel" and "brandLabel" match the ones
            // loadDataFromPreferences reads back, and color keys use the field names.
            data.put("types", new JSONArray(typesList));
            data.put("buy", new JSONArray(buyList));
            data.put("sell", new JSONArray(sellList));
            data.put("busLabel", businessLabelText);
            data.put("brandLabel", brandLabelText);
            data.put("headerBackgroundColor", headerBackgroundColor);
            data.put("headerDntnTextColor", headerDntnTextColor);
            data.put("headerKhpTextColor", headerKhpTextColor);
            data.put("headerGvhTextColor", headerGvhTextColor);
            data.put("headerGvhBackgroundColor", headerGvhBackgroundColor);
            data.put("subheaderBackgroundColor", subheaderBackgroundColor);
            
            data.put("subheaderDvtTextColor", subheaderDvtTextColor);
            data.put("subheaderTimeTextColor", subheaderTimeTextColor);
            
            data.put("tableHeaderBackgroundColor", tableHeaderBackgroundColor);
            data.put("tableHeaderTextColor", tableHeaderTextColor);
            data.put("tableBodyBackgroundColor", tableBodyBackgroundColor);
            data.put("tableBodyTextColor", tableBodyTextColor);
            editor.putString("gold_data", data.toString());
        } catch (JSONException e) { e.printStackTrace(); }
        editor.apply();
    }

    private void setupRecyclerView() {
        goldPriceRecyclerView = findViewById(R.id.gold_price_list);
        // Without the list view, no adapter is ever created, and every later adapter call is
        // skipped by its null check.
        if (goldPriceRecyclerView == null) return;
        goldPriceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        goldPriceRecyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // When the list's height changes, for example after applyColors resizes the header,
            // the new height goes to the adapter; the call is posted so it runs after the current
            // layout pass rather than inside it.
            if (goldPriceAdapter != null && bottom - top != oldBottom - oldTop) v.post(() -> goldPriceAdapter.updateParentHeight(bottom - top));
        });
        goldPriceRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so the adapter and item decoration are
                // created only on the first layout pass.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) goldPriceRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else goldPriceRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The adapter is built here rather than in onCreate because the real height is
                // known only after layout; the list is 0 pixels tall before that.
                int parentHeight = goldPriceRecyclerView.getHeight();
                goldPriceAdapter = new GoldPriceAdapter(MainActivity.this, typesList, buyList, sellList, parentHeight, tableBodyTextColor, tableBodyBackgroundColor, tableHeaderTextColor, tableHeaderBackgroundColor, tableBodyTextSizeMultiplier);
                goldPriceAdapter.setOnDataChangeListener(MainActivity.this);
                goldPriceRecyclerView.setAdapter(goldPriceAdapter);
                goldPriceRecyclerView.addItemDecoration(new TableItemDecoration(MainActivity.this));
                // applyColors runs again now that the adapter exists, so it receives the
                // multiplier and colors loaded from the cache or from a response that arrived
                // before layout.
                applyColors();
            }
        });
    }

    private void setupWebView() {
        tradingViewChart = findViewById(R.id.tradingview_chart);
        if (tradingViewChart == null) return;

        WebSettings ws = tradingViewChart.getSettings();
        // The chart page needs JavaScript and DOM storage to render.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ws.setAllowUniversalAccessFromFileURLs(true);
        }

        tradingViewChart.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so the chart area stays blank rather
                // than showing that page.
                handler.cancel();
            }
        });

        // Fixed chart page URL with its settings carried in an encoded fragment.
        String widgetUrl = "https://s.tradingview.com/kitco/widgetembed/?hideideas=1&overrides=%7B%7D&enabled_features=%5B%5D&disabled_features=%5B%5D&locale=vi#%7B%22symbol%22%3A%22XAUUSD%22%2C%22frameElementId%22%3A%22tradingview_ddfb3%22%2C%22interval%22%3A%221%22%2C%22hide_side_toolbar%22%3A%221%22%2C%22allow_symbol_change%22%3A%221%22%2C%22save_image%22%3A%220%22%2C%22studies%22%3A%22%5B%5D%22%2C%22theme%22%3A%22dark%22%2C%22style%22%3A%221%22%2C%22timezone%22%3A%22Asia%2FHo_Chi_Minh%22%2C%22withdateranges%22%3A%221%22%2C%22studies_overrides%22%3A%22%7B%7D%22%2C%22utm_source%22%3A%22www.kitco.com%22%2C%22utm_medium%22%3A%22widget_new%22%2C%22utm_campaign%22%3A%22chart%22%2C%22utm_term%22%3A%22XAUUSD%22%2C%22page-uri%22%3A%22www.kitco.com%22%7D";
        tradingViewChart.loadUrl(widgetUrl);
    }

    private void applyColors() {
        if (tvDntn != null) tvDntn.setText(businessLabelText);
        if (tvKhp != null) tvKhp.setText(brandLabelText);
        
        if (headerContainer != null) {
            // The header gets a three-tone gradient derived from the single configured color
            // rather than a flat fill.
            applyLuxuryEffect(headerContainer, R.drawable.header_gradient_background, headerBackgroundColor);
            // ÁP DỤNG CHIỀU CAO ĐỘNG
            if (headerContainer.getLayoutParams() instanceof androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams lp = (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) headerContainer.getLayoutParams();
                // The header height is set as a fraction of the parent, so with 0.22 and a
                // 1080-pixel-tall layout the header takes about 238 pixels.
                lp.matchConstraintPercentHeight = headerHeightMultiplier;
                headerContainer.setLayoutParams(lp);
            }
        }
        if (tvDntn != null) tvDntn.setTextColor(headerDntnTextColor);
        if (tvKhp != null) tvKhp.setTextColor(headerKhpTextColor);
        
        if (tvGvh != null) {
            tvGvh.setTextColor(headerGvhTextColor); 
            applyLuxuryEffect(tvGvh, R.drawable.red_gradient_background, headerGvhBackgroundColor);
            // The text is reset each time, and selection is reapplied because changing text or
            // background can stop the marquee.
            tvGvh.setText("GIÁ VÀNG HÔM NAY");
            tvGvh.setSelected(true);
        }
        
        if (subheaderContainer != null) {
            applyLuxuryEffect(subheaderContainer, R.drawable.subheader_gradient_background, subheaderBackgroundColor);
            
            // Cỡ chữ bằng 45% chiều cao subheader
            subheaderContainer.post(() -> {
                int height = subheaderContainer.getHeight();
                if (height > 0) {
                    float synchronizedTextSize = height * 0.45f;
                    if (tvDvt != null) tvDvt.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, synchronizedTextSize);
                    if (timeText != null) timeText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, synchronizedTextSize);
                }
            });
        }
        
        if (tvDvt != null) {
            tvDvt.setTextColor(subheaderDvtTextColor);
        }
        if (timeText != null) {
            timeText.setTextColor(subheaderTimeTextColor);
        }
        
        if (goldPriceAdapter != null) {
            goldPriceAdapter.updateTextSizeMultiplier(tableBodyTextSizeMultiplier);
            goldPriceAdapter.updateColors(tableBodyTextColor, tableBodyBackgroundColor, tableHeaderTextColor, tableHeaderBackgroundColor);
        }
        
        // The list gets its own gradient background built from the table body color, separate from
        // what the adapter draws per row.
        if (goldPriceRecyclerView != null) applyLuxuryEffect(goldPriceRecyclerView, R.drawable.table_background, tableBodyBackgroundColor);

        if (tradingViewChart != null) {
            tradingViewChart.setVisibility(showChart ? View.VISIBLE : View.GONE);
        }
        
        View guideline = findViewById(R.id.vertical_guideline);
        if (guideline instanceof androidx.constraintlayout.widget.Guideline) {
            androidx.constraintlayout.widget.Guideline g = (androidx.constraintlayout.widget.Guideline) guideline;
            // With the chart shown, the table takes 70 percent of the width; with it hidden, the
            // guideline moves to the right edge and the table takes the full width.
            g.setGuidelinePercent(showChart ? 0.7f : 1.0f); 
        }
    }

    /**
     * Recolors every GradientDrawable layer of the given resource with a light-to-dark version of
     * baseColor; a resource that is not a LayerDrawable, or any failure, falls back to a flat
     * baseColor background.
     */
    private void applyLuxuryEffect(View view, int drawableResId, int baseColor) {
        try {
            Drawable drawable = ContextCompat.getDrawable(this, drawableResId);
            if (drawable instanceof LayerDrawable) {
                // mutate gives this view its own drawable state, so recoloring one view does not
                // change other views that load the same resource.
                LayerDrawable layerDrawable = (LayerDrawable) drawable.mutate();
                // Both shades are computed once per call and used for every gradient layer; for
                // #4A0404 the brightness is about 0.29, so the darker stop is about 0.20 and the
                // lighter about 0.35.
                int darkerColor = adjustBrightness(baseColor, 0.7f);
                int lighterColor = adjustBrightness(baseColor, 1.2f);
                for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                    Drawable layer = layerDrawable.getDrawable(i);
                    if (layer instanceof GradientDrawable) {
                        GradientDrawable gd = (GradientDrawable) layer;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) gd.setColors(new int[]{lighterColor, baseColor, darkerColor});
                        else gd.setColor(baseColor);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) view.setBackground(layerDrawable);
                else view.setBackgroundDrawable(layerDrawable);
            } else view.setBackgroundColor(baseColor);
        } catch (Exception e) { view.setBackgroundColor(baseColor); }
    }

    /**
     * Scales only the HSV value, keeping hue and saturation, and clamps it to 0..1; for example, a
     * value of 0.9 times 1.2 gives 1.08, which is clipped to 1.0.
     */
    private int adjustBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= factor;
        hsv[2] = Math.max(0.0f, Math.min(1.0f, hsv[2]));
        return Color.HSVToColor(hsv);
    }

    private void updateTime() {
        Calendar c = Calendar.getInstance();
        // The Vietnamese locale gives weekday names in Vietnamese, so the clock reads as weekday,
        // day/month/year, then 24-hour time to the second.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd/MM/yyyy - HH:mm:ss", new Locale("vi", "VN"));
        if (timeText != null) timeText.setText(sdf.format(c.getTime()));
    }

    private void startUpdatingTime() {
        // The clock task reschedules itself every second and, unlike polling, is not gated by
        // isPaused; it stops only when onDestroy clears the handler.
        handler.post(new Runnable() {
            @Override
            public void run() { updateTime(); handler.postDelayed(this, 1000); }
        });
    }

    @Override
    public void onDataChanged() { saveDataToPreferences(); }

    @Override
    protected void onPause() { super.onPause(); if (tradingViewChart != null) tradingViewChart.onPause(); isPaused = true; }
    @Override
    protected void onResume() { super.onResume(); if (tradingViewChart != null) tradingViewChart.onResume(); isPaused = false; }
    @Override
    protected void onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); executorService.shutdown(); }
    /**
     * Draws the table grid on top of the rows: one horizontal gold line under each visible row and
     * two vertical column separators across the full height.
     */
    private class TableItemDecoration extends RecyclerView.ItemDecoration {
        private final Paint goldPaint = new Paint();
        private final Paint shadowPaint;
        public TableItemDecoration(Context context) {
            goldPaint.setColor(Color.parseColor("#FFD700")); goldPaint.setStyle(Paint.Style.STROKE); goldPaint.setStrokeWidth(1f); goldPaint.setAntiAlias(true);
            shadowPaint = new Paint(); shadowPaint.setColor(Color.parseColor("#1A000000")); shadowPaint.setStyle(Paint.Style.STROKE); shadowPaint.setStrokeWidth(1f); shadowPaint.setAntiAlias(true);
        }
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            float width = parent.getWidth(); float height = parent.getHeight();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i); float bottom = child.getBottom();
                // The line is skipped when a row's bottom lies within one pixel of the list's
                // bottom edge, so no line is doubled on the outer border.
                if (bottom < height - 1) c.drawLine(0, bottom, width, bottom, goldPaint);
            }
            // Column positions follow weights 1.2, 1.0 and 1.0, summing to 3.2; on an
            // 800-pixel-wide list the separators fall at 300 and 550 pixels.
            float totalWeight = 3.2f;
            float x1 = width * (1.2f / totalWeight); c.drawLine(x1, 0, x1, height, goldPaint);
            float x2 = width * (2.2f / totalWeight); c.drawLine(x2, 0, x2, height, goldPaint);
        }
    }

    private void loadLogoFromUrl(String urlString) {
        // After onDestroy the executor is shut down and execute would throw, so the logo request
        // is dropped instead.
        if (executorService.isShutdown()) return;
        executorService.execute(() -> {
            try {
                java.net.URL url = new java.net.URL(urlString);
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                java.io.InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                handler.post(() -> {
                    // If the stream is not a decodable image, BitmapFactory returns null and the
                    // current logo stays; any network error is only logged.
                    if (logoImageView != null && bitmap != null) {
                        logoImageView.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    private void showUpdateDialog(String apkUrl, String log) {
        // Returns early while another update dialog is visible, so repeated forced-update
        // responses every 15 seconds do not stack dialogs.
        if (isFinishing() || (updateDialog != null && updateDialog.isShowing())) return;
        
        handler.post(() -> {
            updateDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("YÊU CẦU CẬP NHẬT!")
                .setMessage("Hệ thống có phiên bản mới để đảm bảo tính ổn định.\n\nNội dung: " + log + "\n\nVui lòng nâng cấp để tiếp tục sử dụng.")
                .setPositiveButton("Cập nhật ngay", (dialog, which) -> {
                    // The dialog is not cancellable, so the update button is the only way to close
                    // it; automatic polls dismiss it only when the server stops reporting a newer
                    // forced version.
                    dialog.dismiss();
                    startDownload(apkUrl);
                })
                .setCancelable(false) // Không cho phép tắt hộp thoại
                .create();
            updateDialog.show();
        });
    }

    private void startDownload(String url) {
        Toast.makeText(this, "Đang tải bản cập nhật...", Toast.LENGTH_LONG).show();
        // The APK goes to the app's own external downloads directory under a fixed name; an
        // earlier copy is deleted first so the file handed to installApk comes from this download.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tiemvang_update.apk");
        if (file.exists()) file.delete();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("Đang tải Bảng Giá Vàng");
        request.setDescription("Vui lòng chờ...");
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "tiemvang_update.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);

        // The receiver compares each completion broadcast's download id with this request's id, so
        // other downloads are ignored; it unregisters itself after the first match.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == id) {
                    installApk(file);
                    context.unregisterReceiver(this);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered on the application context so the receiver does not depend on the
            // activity's lifetime while the download runs.
            getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private void installApk(File file) {
        // Does nothing if the file is missing, for example when the download failed but still sent
        // a completion broadcast.
        if (!file.exists()) return;
        // The authority must match a FileProvider declared for this package, and the file must lie
        // in one of its configured paths, otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK lets the intent
        // start a new task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
