/*
 * Lists the string form of every MaxstoneController.CameraBrand constant, in declaration order,
 * and finishes with the one tapped. The result is RESULT_OK with that string under
 * EXTRA_CAMERA_BRAND; the back view finishes with RESULT_CANCELED and no data.
 */
package com.quavevia.maxstone.ui.subview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.MaxstoneController;

import java.util.ArrayList;
import java.util.List;

public class CameraTypeSelectorActivity extends Activity {
    private static final String TAG = "CameraTypeSelectorActivity";

    /**
     * Key under which the chosen brand's string is put in the result Intent; callers read it from
     * the data of a RESULT_OK result.
     */
    public static final String EXTRA_CAMERA_BRAND = "camera_brand";

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_type_selector);
        bindSubView();
    }

    private void bindSubView() {
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Built from values(), so index i in this list is the i-th constant; the click handler
        // relies on the adapter showing this same list in the same order to turn a row position
        // into a brand.
        final List<String> data = new ArrayList<>();
        for (MaxstoneController.CameraBrand types : MaxstoneController.CameraBrand.values()) {
            data.add(types.toString());
        }
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setAdapter(new ArrayAdapter<>(this, R.layout.brand_name_char_item, data));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "on item click, position = " + position + ",id=" + id);
                Intent intent = new Intent();
                // position indexes data directly, e.g. a tap on the third row returns the third
                // constant's string.
                intent.putExtra(EXTRA_CAMERA_BRAND,data.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_camera_type_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings menu item is consumed here but triggers nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
