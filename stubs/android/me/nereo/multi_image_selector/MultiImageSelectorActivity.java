// Stand-in for multi-image-selector's MultiImageSelectorActivity: a plain list of the images in Pictures and DCIM (and a camera row); the chosen paths come back as "select_result".
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiImageSelectorActivity extends Activity {

    private static final String EXTRA_SELECT_COUNT = "max_select_count";
    private static final String EXTRA_SELECT_MODE = "select_count_mode";
    private static final String EXTRA_SHOW_CAMERA = "show_camera";
    private static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    private static final String EXTRA_RESULT = "select_result";
    private static final int MODE_SINGLE = 0;
    private static final int MODE_MULTI = 1;
    private static final int REQUEST_CAMERA = 100;

    private int maxCount;
    private int mode;
    private boolean showCamera;
    private ArrayList<String> resultList;
    private final List<String> images = new ArrayList<String>();
    private File cameraFile;
    private Button btnDone;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        mode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        resultList = new ArrayList<String>();
        if (intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST) != null) {
            resultList.addAll(intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST));
        }
        // Walks only the public Pictures and DCIM folders on disk, whereas the library queries the
        // MediaStore for images, so pictures stored elsewhere show up there but not here.
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));

        List<String> labels = new ArrayList<String>();
        if (showCamera) {
            labels.add("拍照");
        }
        for (String path : images) {
            labels.add(new File(path).getName());
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        btnDone = new Button(this);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        root.addView(btnDone, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Shows a plain checklist of file names, whereas the library shows a thumbnail grid that
        // can switch between image folders.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < images.size(); i++) {
            listView.setItemChecked(i + offset(), resultList.contains(images.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClick(position);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        updateDoneButton();
    }

    private int offset() {
        return showCamera ? 1 : 0;
    }

    /** Image files (jpg, jpeg, png, gif, webp) anywhere under dir. */
    private void findImages(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                findImages(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".webp")) {
                images.add(file.getAbsolutePath());
            }
        }
    }

    /** The camera row takes a photo; an image row returns it at once in single mode, else toggles it up to the maximum. */
    private void onRowClick(int position) {
        if (showCamera && position == 0) {
            listView.setItemChecked(0, false);
            cameraFile = new File(getExternalCacheDir(), "multi_image_" + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(intent, REQUEST_CAMERA);
            return;
        }
        String path = images.get(position - offset());
        if (mode == MODE_SINGLE) {
            resultList.clear();
            resultList.add(path);
            finishWithResult();
            return;
        }
        if (resultList.contains(path)) {
            resultList.remove(path);
        } else if (resultList.size() < maxCount) {
            resultList.add(path);
        } else {
            Toast.makeText(this, "最多选择" + maxCount + "张", Toast.LENGTH_SHORT).show();
        }
        listView.setItemChecked(position, resultList.contains(path));
        updateDoneButton();
    }

    private void updateDoneButton() {
        btnDone.setText("完成(" + resultList.size() + "/" + maxCount + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            if (mode == MODE_SINGLE) {
                resultList.clear();
            }
            resultList.add(cameraFile.getAbsolutePath());
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, resultList);
        setResult(RESULT_OK, data);
        finish();
    }
}
