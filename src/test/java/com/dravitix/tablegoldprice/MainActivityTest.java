/*
 * Tests MainActivity end to end against the harness's backend. The checks cover the first screen
 * before any data, the clock, the 15 s polling with the header, table, colours and saved copy it
 * updates, and fetch errors and a restart from the saved copy. They also cover logo loading, the
 * diamond menu for the shop code and update checks, and the update dialog, download and installer
 * intent. The chart's lifecycle and visibility and the mouse pointer's hiding are checked too.
 * Each test sets answer before open() or between poll() calls and reads dialogs and toasts through
 * Robolectric's shadows.
 */
package com.dravitix.tablegoldprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ActivityHarness {

    /**
     * Each field differs from the board's defaults, so the first poll's effect on the labels,
     * header colour, font scale and header height can each be seen.
     */
    static final String SHOP = "{'types':['SJC','NHẪN 9999'],'buy':[7850000,1234],'sell':[8050000,5678],"
            + "'busLabel':'CÔNG TY A','brandLabel':'KIM B','config':{'headerDntnText':'#00FF00','tableFontSize':0.5,'headerHeight':0.3}}";

    /**
     * versionCode 2 is newer than the app's version 1, which the menu shows as v1. apkUrl points
     * at /board/app.apk on the harness server. force decides whether an ordinary poll opens the
     * dialog.
     */
    String newerVersion(boolean force) {
        return "{'types':[],'buy':[],'sell':[],'appUpdate':{'versionCode':2,'apkUrl':'"
                + apiUrl.replace("api/get_data.php", "app.apk") + "','forceUpdate':" + force + ",'changeLog':'Bảng mới'}}";
    }

    /** Taps the diamond and the menu's item: 0 is "Nhập mã tiệm", 1 "Kiểm tra cập nhật". */
    static Dialog menu(MainActivity board, int item) {
        board.findViewById(R.id.diamond_image).performClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at index 1 is checked so that a change in the menu's order fails here rather
        // than tapping the wrong item.
        assertEquals("Kiểm tra cập nhật", menu.getListView().getAdapter().getItem(1));
        menu.getListView().performItemClick(null, item, item);
        idle();
        // This returns the latest dialog, which is the one the item opened if it opened one at
        // once, or the menu otherwise.
        return ShadowDialog.getLatestDialog();
    }

    static AlertDialog updateDialog() {
        // The wait lasts up to waitFor's limit, for a showing dialog with a message view. The
        // title then confirms it is the update dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("YÊU CẦU CẬP NHẬT!", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        return dialog;
    }

    static boolean anyDialogShowing() {
        // This covers every dialog shown during the test, not just the latest one.
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
    }

    @Test
    public void opensTheFullScreenBoardWithHeaderTableChartAndCloudToast() {
        // open() is not used, so the harness's error answer is in place and the board keeps its
        // built-in defaults.
        MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue((board.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("DOANH NGHIỆP TƯ NHÂN TIỆM VÀNG", text(board, R.id.tv_dntn));
        assertEquals("KIM AN", text(board, R.id.tv_khp));
        assertEquals("GIÁ VÀNG HÔM NAY", text(board, R.id.tv_gvh));
        assertEquals("ĐVT: VNĐ/chỉ", text(board, R.id.tv_dvt));
        assertTrue(board.findViewById(R.id.logo).isShown() && board.findViewById(R.id.diamond_image).isShown());
        assertEquals("LOẠI VÀNG | MUA VÀO | BÁN RA", row(board, 0));
        // Before any data arrives, the table has five rows: a loading row and then placeholder
        // rows with prices of 0.
        assertEquals("ĐANG TẢI... | 0 | 0", row(board, 1));
        assertEquals("... | 0 | 0", row(board, 4));
        View chart = board.findViewById(R.id.tradingview_chart);
        // Robolectric's WebView keeps no frame: the chart's place is the guideline's right.
        assertEquals(R.id.vertical_guideline, ((ConstraintLayout.LayoutParams) chart.getLayoutParams()).startToEnd);
        // The table ends at 70% of the content width; for example, 960 px gives a right edge at
        // 672.
        assertEquals(Math.round(0.7f * board.findViewById(android.R.id.content).getWidth()), board.findViewById(R.id.gold_price_list).getRight());
        // No shop_code is stored, so the default tiemvang1 is named.
        assertEquals("Kết nối Cloud: tiemvang1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theClockShowsTheVietnameseDateAndTimeEverySecondUntilTheBoardCloses() {
        ActivityController<MainActivity> controller = open();
        MainActivity board = controller.get();
        String first = text(board, R.id.time);
        // The expected format is a weekday, then dd/MM/yyyy, then HH:mm:ss.
        assertTrue(first, first.matches("(Thứ|Chủ) [^,]+, \\d\\d/\\d\\d/\\d{4} - \\d\\d:\\d\\d:\\d\\d"));
        // The real sleep changes the wall-clock second, and idleFor runs the 1 s tick that shows
        // it.
        sleep(1000);
        idleFor(1000);
        assertNotEquals(first, text(board, R.id.time));

        // After destroy, the tick no longer runs, so the text stays as it was.
        controller.pause().stop().destroy();
        String last = text(board, R.id.time);
        sleep(1000);
        idleFor(1000);
        assertEquals(last, text(board, R.id.time));
    }

    @Test
    public void pollsItsShopEvery15sAndShowsAndSavesTheAnswer() throws Exception {
        answer = SHOP;
        MainActivity board = open().get();
        // The query carries the shop code and the app version.
        assertEquals("shop_code=tiemvang1&v=1.0", queries.get(0));
        assertEquals("SJC | 7.850.000 | 8.050.000", row(board, 1));
        assertEquals("NHẪN 9999 | 1.234 | 5.678", row(board, 2));
        // There are three items: the header plus the two types.
        assertEquals(3, board.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.gold_price_list).getAdapter().getItemCount());
        assertEquals("CÔNG TY A", text(board, R.id.tv_dntn));
        assertEquals("KIM B", text(board, R.id.tv_khp));
        assertEquals(0xFF00FF00, board.<TextView>findViewById(R.id.tv_dntn).getCurrentTextColor());
        assertEquals(0.3f, ((ConstraintLayout.LayoutParams) board.findViewById(R.id.header_container).getLayoutParams()).matchConstraintPercentHeight, 0);
        TextView price = board.findViewById(R.id.etBuyPrice);
        // The expected text size is the row height × 0.25 × the tableFontSize of 0.5; for example,
        // a 100 px row gives 12.5.
        assertEquals(((View) price.getParent()).getHeight() * 0.25f * 0.5f, price.getTextSize(), 0.01);
        JSONObject saved = new JSONObject(prefs().getString("gold_data", null));
        assertEquals("NHẪN 9999", saved.getJSONArray("types").getString(1));
        // The colour is saved as an ARGB int under its own key.
        assertEquals(0xFF00FF00, saved.getInt("headerDntnTextColor"));

        poll();
        // There is one request from open and one from the poll.
        assertEquals(2, requests.get());
    }

    @Test
    public void fetchErrorsAreShownAndLeaveTheBoardAsItWas() {
        answer = "{'types':['A'],'buy':[1],'sell':[2],'busLabel':'X','config':{'headerDntnText':'#00FF00'}}";
        ActivityController<MainActivity> controller = open();
        MainActivity board = controller.get();

        // An answer with an error field is not applied, even though it carries data.
        answer = "{'error':'no shop','types':['B'],'buy':[3],'sell':[4],'busLabel':'Y'}";
        poll();
        assertEquals("X", text(board, R.id.tv_dntn));
        assertEquals("A | 1 | 2", row(board, 1));

        // A colour that cannot be parsed, such as "gold", keeps the previous colour while the rest
        // of the answer is still applied.
        answer = "{'types':['A'],'buy':[1],'sell':[2],'busLabel':'Z','config':{'headerDntnText':'gold'}}";
        poll();
        assertEquals("Z", text(board, R.id.tv_dntn));
        assertEquals(0xFF00FF00, board.<TextView>findViewById(R.id.tv_dntn).getCurrentTextColor());

        status = 500;
        poll();
        waitFor(() -> "Lỗi kết nối: 500".equals(ShadowToast.getTextOfLatestToast()));

        // While paused, 30 s of looper time brings no request, so the count stays at 4: open plus
        // three polls.
        controller.pause();
        idleFor(30000);
        assertEquals(4, requests.get());
        controller.resume();

        // With the server gone, the next poll fails to connect.
        server.stop(0);
        idleFor(15000);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Lỗi API: "));
    }

    @Test
    public void aRestartWithNoBackendShowsTheBoardLastSaved() {
        answer = "{'types':['SJC'],'buy':[100],'sell':[200],'busLabel':'CÔNG TY A','brandLabel':'KIM B','config':{'tableBodyText':'#00FF00'}}";
        // The first board stores what it showed, and then both the board and the backend stop.
        open().pause().stop().destroy();
        server.stop(0);

        MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new board's request fails, yet it shows the stored table, labels and body colour.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Lỗi API: "));
        assertEquals("SJC | 100 | 200", row(board, 1));
        assertEquals("CÔNG TY A", text(board, R.id.tv_dntn));
        assertEquals("KIM B", text(board, R.id.tv_khp));
        assertEquals(0xFF00FF00, board.<TextView>findViewById(R.id.etGoldType).getCurrentTextColor());
    }

    @Test
    public void theLogoIsLoadedFromARelativeOrAnAbsoluteLogoUrl() throws Exception {
        // The two PNGs are 7 and 9 px wide, so the bitmap's width tells which URL was loaded.
        for (int width : new int[] {7, 9}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, 5, BufferedImage.TYPE_INT_RGB), "png", png);
            files.put("/board/logos/" + width + ".png", png.toByteArray());
        }
        // The relative path resolves under /board/, next to api/.
        answer = "{'types':[],'buy':[],'sell':[],'logoUrl':'logos/7.png'}";
        ActivityController<MainActivity> controller = open();
        MainActivity board = controller.get();
        ImageView logo = board.findViewById(R.id.logo);
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 7);

        answer = "{'types':[],'buy':[],'sell':[],'logoUrl':'" + apiUrl.replace("api/get_data.php", "logos/9.png") + "'}";
        poll();
        waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 9);

        // An answer that comes after the board has closed is taken without a crash.
        gate = new CountDownLatch(1);
        // The request is counted before the gate, so waitFor sees it arrive while its answer is
        // held.
        int before = requests.get();
        idleFor(15000);
        waitFor(() -> requests.get() > before);
        // The board is destroyed first and the answer released after it.
        controller.pause().stop().destroy();
        gate.countDown();
        idle();
    }

    @Test
    public void theDiamondMenuChangesTheShopCodeAndLoadsThatShop() {
        answer = "{'types':['A'],'buy':[1],'sell':[2],'busLabel':'SHOP ONE'}";
        MainActivity board = open().get();
        AlertDialog config = (AlertDialog) menu(board, 0);
        EditText input = find(config.getWindow().getDecorView(), EditText.class);
        // The field is prefilled with the current shop code.
        assertEquals("tiemvang1", input.getText().toString());
        // The info text is the first child of the input's parent.
        TextView info = (TextView) ((android.view.ViewGroup) input.getParent()).getChildAt(0);
        assertTrue(info.getText().toString().startsWith("Hệ thống Cloud: tiemvang1 (v1)"));

        answer = "{'types':['B'],'buy':[3],'sell':[4],'busLabel':'SHOP TWO'}";
        // Surrounding spaces are trimmed before the code is stored.
        input.setText(" kiman_sg ");
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("kiman_sg", prefs().getString("shop_code", null));
        // A progress dialog shows while the new shop is fetched.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Vui lòng chờ kết nối...", shadowOf(wait).getMessage().toString());
        waitFor(() -> "SHOP TWO".equals(text(board, R.id.tv_dntn)) && !wait.isShowing());
        // The second request already carries the new code, and the following poll carries it
        // again.
        assertTrue(queries.get(1).startsWith("shop_code=kiman_sg&"));
        poll();
        assertTrue(queries.get(2).startsWith("shop_code=kiman_sg&"));
    }

    @Test
    public void anEmptyShopCodeIsRefusedAndHủyCloses() {
        MainActivity board = open().get();
        AlertDialog config = (AlertDialog) menu(board, 0);
        // A code of only spaces counts as empty. The code stays unset and no further request is
        // made, so the count stays at 1.
        find(config.getWindow().getDecorView(), EditText.class).setText("  ");
        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        idle();
        assertEquals("Mã không được để trống", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("shop_code", null));
        assertEquals(1, requests.get());

        config = (AlertDialog) menu(board, 0);
        config.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(config.isShowing());
    }

    @Test
    public void aManualCheckOpensTheBlockingUpdateDialogThatALaterPollCloses() {
        MainActivity board = open().get();
        // The answer changes after open, so only the manual check sees the newer version.
        answer = newerVersion(false);
        menu(board, 1);
        AlertDialog update = updateDialog();
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().contains("Nội dung: Bảng mới"));
        assertFalse(shadowOf(update).isCancelable());
        // The next ordinary poll, still with forceUpdate false, closes the dialog.
        poll();
        assertFalse(update.isShowing());
    }

    @Test
    public void updateCheckBranches() {
        // forceUpdate opens the dialog on an ordinary poll.
        answer = newerVersion(true);
        MainActivity board = open().get();
        // Dismissing it lets the later checks start with no dialog showing.
        updateDialog().dismiss();

        // The same version on a manual check only says so.
        answer = "{'types':[],'buy':[],'sell':[],'appUpdate':{'versionCode':1,'apkUrl':'x'}}";
        menu(board, 1);
        waitFor(() -> "Bạn đang dùng phiên bản mới nhất (v1)".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(anyDialogShowing());

        // A newer version with no apkUrl opens nothing.
        answer = "{'types':[],'buy':[],'sell':[],'appUpdate':{'versionCode':2}}";
        // The count is taken before the tap, and the check then waits for two more toasts.
        int toasts = ShadowToast.shownToastCount();
        menu(board, 1);
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertFalse(anyDialogShowing());
    }

    /** Opens a board whose backend forces an update, taps "Cập nhật ngay" and gives the download's id. */
    long startUpdate(MainActivity board) {
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowDownloadManager downloads = shadowOf(board.getSystemService(DownloadManager.class));
        // Exactly one download is queued, so the scan below always finds an id and ends.
        assertEquals(1, downloads.getRequestCount());
        for (long id = 0; ; id++) {
            if (downloads.getRequest(id) != null) return id;
        }
    }

    static void complete(MainActivity board, long id) {
        // This sends the same broadcast a finished download would send, carrying its id.
        board.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void cậpNhậtNgayDownloadsTheApkAndOpensTheInstallerOnIt() throws Exception {
        answer = newerVersion(true);
        MainActivity board = open().get();
        long id = startUpdate(board);
        DownloadManager.Request request = shadowOf(board.getSystemService(DownloadManager.class)).getRequest(id);
        // The APK goes to the Downloads folder of the app's external files, under a fixed name.
        File apk = new File(board.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tiemvang_update.apk");
        assertEquals(apiUrl.replace("api/get_data.php", "app.apk"), shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        // Writing one byte makes the file exist; its content is never read here.
        Files.write(apk.toPath(), new byte[] {1});
        complete(board, id);
        Intent install = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The last path segment and the file name are stripped, so only the FileProvider authority
        // part of the URI is compared.
        assertEquals("content://com.dravitix.tablegoldprice.fileprovider/", install.getData().toString().replaceAll("[^/]*/tiemvang_update.apk$", ""));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theInstallerOpensOnlyForItsOwnDownloadOfAFileThatExists() throws Exception {
        answer = newerVersion(true);
        MainActivity board = open().get();
        long id = startUpdate(board);
        File apk = new File(board.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tiemvang_update.apk");
        Files.write(apk.toPath(), new byte[] {1});
        // Another download's id is ignored.
        complete(board, id + 1);
        assertNull(shadowOf(board).getNextStartedActivity());

        // The right id with no file on disk opens nothing either.
        apk.delete();
        complete(board, id);
        assertNull(shadowOf(board).getNextStartedActivity());
    }

    @Test
    public void theChartLoadsPausesWithTheAppAndHidesWhenTheBackendSaysSo() {
        ActivityController<MainActivity> controller = open();
        MainActivity board = controller.get();
        WebView chart = board.findViewById(R.id.tradingview_chart);
        assertTrue(shadowOf(chart).getLastLoadedUrl().startsWith("https://s.tradingview.com/"));
        assertTrue(chart.getSettings().getJavaScriptEnabled());
        // The chart's WebView is paused and resumed along with the activity.
        controller.pause();
        assertTrue(shadowOf(chart).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(chart).wasOnResumeCalled());

        // showChart false hides the chart. The table then widens to the full content width once
        // layout catches up.
        answer = "{'types':[],'buy':[],'sell':[],'config':{'showChart':false}}";
        poll();
        assertEquals(View.GONE, chart.getVisibility());
        View list = board.findViewById(R.id.gold_price_list);
        waitFor(() -> list.getWidth() == board.findViewById(android.R.id.content).getWidth());
    }

    @Test
    public void aMovingMouseShowsTheArrowWhichHides3sAfterItStops() {
        MainActivity board = open().get();
        View content = board.findViewById(android.R.id.content);
        PointerIcon none = PointerIcon.getSystemIcon(board, PointerIcon.TYPE_NULL);
        // The pointer starts hidden.
        assertEquals(none, content.getPointerIcon());
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 20, content.getHeight() * 0.26f, 0);
        move.setSource(InputDevice.SOURCE_MOUSE);
        // A hover move from a mouse source shows the arrow.
        board.dispatchGenericMotionEvent(move);
        assertEquals(PointerIcon.getSystemIcon(board, PointerIcon.TYPE_ARROW), content.getPointerIcon());
        // At 2900 ms the arrow is still shown; 200 ms later, past 3 s, it is hidden again.
        idleFor(2900);
        assertNotEquals(none, content.getPointerIcon());
        idleFor(200);
        assertEquals(none, content.getPointerIcon());
    }
}
