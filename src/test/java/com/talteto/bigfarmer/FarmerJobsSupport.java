package com.talteto.bigfarmer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.EditText;

import com.talteto.bigfarmer.activities.CitySelectorDialogActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.photo.Bimp;
import com.talteto.bigfarmer.utils.ConfigFromServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the certification and farmer-demand job tests: members, log-in, screens, dialogs. */
abstract class FarmerJobsSupport extends AppTest {
    /** Logs in (AppTest.logIn) with the crop and service lists emptied; the MainActivity, once they have come again. */
    static MainActivity logInForLists(String phone) {
        ConfigFromServer.cropValue = new ArrayList<>();
        ConfigFromServer.serviceValue = new ArrayList<>();
        MainActivity activity = logIn(phone, PASSWORD);
        waitFor(() -> !ConfigFromServer.cropValue.isEmpty() && !ConfigFromServer.serviceValue.isEmpty());
        return activity;
    }

    /** The values a stored map holds under keys, joined with spaces. */
    static String fields(Map<String, Object> m, String... keys) {
        List<String> values = new ArrayList<>();
        for (String k : keys) values.add(String.valueOf(m.get(k)));
        return String.join(" ", values);
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user comes back to a screen opened with open(). */
    static void resume(Activity a) {
        controller(a).pause().resume();
        idle();
    }

    /** The texts of several views, joined with spaces. */
    static String texts(View root, int... ids) {
        List<String> values = new ArrayList<>();
        for (int id : ids) values.add(text(root, id));
        return String.join(" ", values);
    }

    /** Runs the main looper's clock on a little, so that pending layout passes run too. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the account-disabled dialog (DialogUtil.showSingleDialog) and returns its text. */
    static String singleDialogText() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialogSelection_singleTitle) != null);
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialogSelection_singleTitle);
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;

    /** Taps region view of a form, then province, city and county on the CitySelectorDialogActivity it starts; hands its result back. */
    static void pickRegion(Activity form, int id, int province, int city, int county) {
        click(form, id);
        ShadowActivity.IntentForResult started = startedForResult(form);
        CitySelectorDialogActivity selector = open(CitySelectorDialogActivity.class, started.intent);
        ListView cities = selector.findViewById(R.id.lv_cities);
        for (int position : new int[]{province, city, county}) row(cities, position).findViewById(R.id.rl_item).performClick();
        assertTrue(selector.isFinishing());
        shadowOf(form).receiveResult(started.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        idle();
    }

    /** Ticks items of the latest multi-choice dialog, types the other text when given, and confirms. */
    static void tick(String other, int... positions) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView items = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        for (int position : positions) items.performItemClick(row(items, position), position, position);
        if (other != null) ((EditText) d.findViewById(R.id.et_others)).setText(other);
        dialogButton(YES);
    }

    /** Taps the add-photo cell of a photo row, picks 从相册选择 and returns a picture from the album; waits for it to show. */
    static void pickPhoto(Activity form, int listId) throws Exception {
        int before = Bimp.tempSelectBitmap.size();
        AdapterView<?> photos = form.findViewById(listId);
        row(photos, before).findViewById(R.id.item_releaseQuestion).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_choosePhoto).performClick();
        ShadowActivity.IntentForResult pick = startedForResult(form);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> Bimp.tempSelectBitmap.size() == before + 1);
    }

    /** The activity a screen has just started for a result (taken off both of Robolectric's lists). */
    static ShadowActivity.IntentForResult startedForResult(Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertTrue(started.intent.filterEquals(shadowOf(from).getNextStartedActivity()));
        return started;
    }

    /** The row view at position of a laid-out list (scrolled to it), once the list shows that many rows. */
    static View row(AdapterView<?> list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        idle();
        if (list instanceof AbsListView) {
            for (int i = 0; i < 100 && position > list.getLastVisiblePosition(); i++) ((AbsListView) list).scrollListBy(100);
            for (int i = 0; i < 100 && position < list.getFirstVisiblePosition(); i++) ((AbsListView) list).scrollListBy(-100);
            settle();
        }
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not laid out", v);
        return v;
    }

    /** How many items a list shows, not counting its header and footer views. */
    static int items(ListView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
