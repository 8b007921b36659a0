/*
 * Lets the user tick any number of launcher apps and saves the ticked set to the DataBase each
 * time the screen pauses. GetListBG loads the apps and fills listSearch with every app and list
 * with the rows on screen. DataFilter refills list from listSearch as the user types. Taps toggle
 * selection in the BlacklistAdapter by item id, and onPause replaces every stored locked app with
 * the current selection.
 */
package vn.tb.th.doubletappro.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.common.ConvertString;
import vn.tb.th.doubletappro.db.AppItem;
import vn.tb.th.doubletappro.db.BlacklistAdapter;
import vn.tb.th.doubletappro.db.DataBase;

public class BlacklistActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,Filterable,View.OnClickListener{
    private ArrayList list;
    private ListView listView;
    private BlacklistAdapter adapter;
    private ArrayList<AppItem> listSearch=new ArrayList<>();
    private ProgressBar progressBar;
    private ConvertString mConvertString;
    private  TextView searchText;
    private DataFilter dataFilter;
    /**
     * Created in onCreate and set to null in onDestroy. Each use checks it for null first.
     */
    private DataBase db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list=new ArrayList<>();
        progressBar= (ProgressBar) findViewById(R.id.progressBar);
        mConvertString=new ConvertString();
        listView= (ListView) findViewById(R.id.addListNumber);
        listView.setOnItemClickListener(this);
        db=new DataBase(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow closes the screen. Other items go to the default handling.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads on every resume, including the return after an onPause save.
        new GetListBG().execute();
    }
    /**
     * The selection is written on every pause, so leaving by Up, by Back or by switching apps all
     * save it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is written to the database until a list has loaded and an adapter exists.
        if (adapter != null) {
            SparseBooleanArray checked = adapter.getSelectedIds();
            if(db!=null){
                // Every stored locked app is removed first and the ticked ones are inserted after,
                // so the table ends up holding exactly the current selection. For example, if {A,
                // C} is stored and {B, C} is ticked, A and C are deleted and then B and C are
                // inserted.
                List<AppItem> listLockedApp=db.getLockedApp();
                for(AppItem appItem:listLockedApp){
                    db.deleteItem(appItem);
                }
            }
            // Entries whose value is false are skipped. With keys {2: true, 5: false}, only
            // listSearch item 2 is inserted.
            for (int i = checked.size() - 1; i >= 0; i--) {
                if (checked.valueAt(i)) {
                    if(db!=null){
                        // Selection keys are item ids, i.e. positions in the full, unfiltered list
                        AppItem selectedItem = listSearch.get(checked.keyAt(i));
                        db.insert(selectedItem);
                    }
                }
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Only the reference is dropped here. onPause and isLockedApp both check db for null.
        if(db!=null){
            db=null;
        }
        super.onDestroy();
    }
    @Override
    public void onClick(View view) {
    }
    /**
     * Loads apps off the main thread and rebuilds the adapter on the main thread.
     */
    private class GetListBG extends AsyncTask<Void, String, ArrayList<AppItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected ArrayList<AppItem> doInBackground(Void... voids) {
            return getListApp();
        }

        @Override
        protected void onPostExecute(ArrayList<AppItem> result) {
            super.onPostExecute(result);
            // Both lists are cleared before they are refilled, so repeated resumes do not
            // duplicate rows.
            if (listSearch != null && !listSearch.isEmpty()) {
                listSearch.clear();
            }
            if(list!=null&&!list.isEmpty()){
                list.clear();
            }

            if(result!=null) {
                for (AppItem appItem : result) {
                    listSearch.add(appItem);
                    list.add(appItem);
                }
                // The adapter is rebuilt on each load, and onPause reads the selection from
                // whichever adapter is current.
                adapter=new BlacklistAdapter(BlacklistActivity.this,list);
                listView.setAdapter(adapter);
            }
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Copies into list every app from listSearch whose converted label contains the typed text, or
     * every app when the text is empty.
     */
    private class DataFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<AppItem> filters=new ArrayList<>();
            if (constraint != null && constraint.length() != 0) {
                for (AppItem row : listSearch) {
                    // Only the label is converted. The typed text is matched as typed, with a
                    // case-sensitive contains.
                    String text=mConvertString.ConvertStringImp(row.getAppLabel());
                    if(text.contains(constraint.toString())){
                        filters.add(row);
                    }
                }
                results.values = filters;
                results.count = filters.size();
            } else {
                for (AppItem row : listSearch) {
                    filters.add(row);
                }
                results.values = filters;
                results.count = filters.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches clear list and notify the adapter. A zero count only skips the copy.
            if (results.count == 0) {
                if (list != null&&!list.isEmpty()) {
                    list.clear();
                }
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (list != null&&!list.isEmpty()) {
                    list.clear();
                }
                ArrayList<AppItem> resultList= (ArrayList<AppItem>) results.values;
                for(AppItem row:resultList){
                    list.add(row);
                }
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Returns launcher apps other than this one, sorted by label, each with an id equal to its
     * sorted index, or null on any exception. Because listSearch is filled in this same order,
     * those ids are also positions in listSearch, and onPause relies on that to map selection keys
     * back to apps.
     */
    private ArrayList getListApp(){
        ArrayList list;
        try {
            list = new ArrayList();
            PackageManager mPm = this.getPackageManager();
            Intent launcherIntent = new Intent("android.intent.action.MAIN");
            launcherIntent.addCategory("android.intent.category.LAUNCHER");
            List<ResolveInfo> launcherApps = mPm.queryIntentActivities(launcherIntent, PackageManager.GET_META_DATA);
            int i = 0;
            for (ResolveInfo app : launcherApps) {
                String label = app.activityInfo.loadLabel(mPm).toString();
                String packageName = app.activityInfo.packageName;
                if(!packageName.equals(getPackageName())){
                    AppItem appItem = new AppItem(i, label, packageName);
                    list.add(appItem);
                    i++;
                }
            }
            Comparator<AppItem> alphaComparator=new AlphaComparator();
            Collections.sort(list,alphaComparator);
            // Reassigning ids after the sort keeps id equal to index. With ids left in query
            // order, onPause would insert the wrong apps.
            for(int ii=0;ii<list.size();ii++){
                ((AppItem) list.get(ii)).setId(ii);
            }
        }catch (Exception ex){
            list=null;
        }
        return list;
    }
    /**
     * Sorts by label with a Collator for the default locale. A null item or a null label sorts
     * first.
     */
    private static class AlphaComparator implements Comparator<AppItem> {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(AppItem object1, AppItem object2) {
            if (object1== null || object1.getAppLabel() == null) {
                return -1;
            } else if (object2 == null || object2.getAppLabel() == null) {
                return 1;
            }
            return sCollator.compare(object1.getAppLabel(), object2.getAppLabel());
        }
    }
    /**
     * Reads the stored locked apps again on each call and matches them by package name, not by id.
     * Returns false when db is null.
     */
    public boolean isLockedApp(AppItem app){
        if(db!=null){
            List<AppItem> listLockedApp=db.getLockedApp();
            for(AppItem appItem:listLockedApp){
                if(appItem.getPackageName().equals(app.getPackageName())){
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        AppItem appItem= (AppItem) list.get(i);
        // Toggles by id rather than by screen position, so a tick made while the list is filtered
        // still points to the same app in listSearch.
        adapter.toggleSelection(appItem.getId());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_app, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // If the text field is not found, no watcher is attached and search does nothing.
        searchText=(TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (searchText != null) {
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (getFilter() != null) {
                        // Each text change starts a new filter pass with the full current text.
                        getFilter().filter(s.toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return true;
    }
    @Override
    public Filter getFilter() {
        // Created on first use and reused after that.
        if (dataFilter == null) {
            dataFilter = new DataFilter();
        }
        return dataFilter;
    }
}
