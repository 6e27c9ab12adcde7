/*
 * Fills a plain ListView with the R.array.modes labels and, on a tap, starts the activity at the
 * same index in MODES, so the resource and the array must list the modes in the same order and
 * number.
 */
package quarozo.splitcamera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the modes and opens the chosen one.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    // In the order of R.array.modes.
    private static final Class<?>[] MODES = {CameraActivity.class, HeartActivity.class,
            ButterflyActivity.class, CircleActivity.class, DiamondActivity.class, DropActivity.class,
            FlowerActivity.class, LeafActivity.class, StarActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is built in code and becomes the whole content view; no layout is inflated.
        ListView modeList = new ListView(this);
        modeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.modes)));
        modeList.setOnItemClickListener(this);
        setContentView(modeList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes MODES directly, so tapping row 1 starts HeartActivity.
        startActivity(new Intent(this, MODES[position]));
    }
}
