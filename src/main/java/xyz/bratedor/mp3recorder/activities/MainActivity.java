/*
 * Builds the list screen over the recordings table. onCreate binds the views, then sets up a
 * DBManager, a RecorderAdapter over the shared mList, and the click handlers. Every onResume
 * refills mList from the database and tells the adapter. Tapping a row opens PlayerActivity with
 * that row's id, the floating button opens RecorderActivity, and the menu item opens
 * SettingsActivity. The DBManager lives from onCreate until onDestroy closes it.
 */
package xyz.bratedor.mp3recorder.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import xyz.bratedor.mp3recorder.R;
import xyz.bratedor.mp3recorder.adapters.RecorderAdapter;
import xyz.bratedor.mp3recorder.db.DBManager;
import xyz.bratedor.mp3recorder.db.Recorder;
import xyz.bratedor.mp3recorder.interfaces.ItemClickListener;

/**
 * The launcher: lists the saved recordings, newest first, and opens the recorder, the player and
 * the settings.
 */
public class MainActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFabAdd;
    /**
     * This list is final and is handed to the adapter once, so reloads change its contents in
     * place rather than replacing it. The adapter and the row click handler always read the same
     * list.
     */
    private final List<Recorder> mList = new ArrayList<>();
    private RecorderAdapter mAdapter;

    private DBManager mDB;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // findView must run first, because init sets the layout manager, adapter and listeners on
        // the views it looks up.
        findView();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded each time so that a new recording or an edit shows.
        mList.clear();
        // QUERY_ALL sorts by datetime descending. mDB and mAdapter already exist here, because
        // init ran in onCreate and onResume always follows onCreate.
        mList.addAll(mDB.query(DBManager.QUERY_ALL));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The database is closed before super.onDestroy, and the activity makes no query after
        // this.
        mDB.closeDB();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings_menu) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        mDB = new DBManager(this);
        mAdapter = new RecorderAdapter(this, mList);
        mAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A row that is being removed or is not yet laid out reports NO_POSITION, which
                // cannot index mList.
                if (position == RecyclerView.NO_POSITION) return;
                Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                // The "id" extra carries the row's database _id, not its position in the list.
                intent.putExtra("id", mList.get(position)._id);
                startActivity(intent);
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RecorderActivity.class));
            }
        });
    }

    private void findView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_main_recyclerView);
        mFabAdd = (FloatingActionButton) findViewById(R.id.activity_main_fab_add);
    }
}
