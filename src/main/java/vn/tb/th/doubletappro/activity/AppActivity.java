/*
 * Lets the user pick one installed launcher app and stores its package name as the target for the
 * gesture chosen by the "from" extra. Each resume runs GetListBG, which loads and sorts the apps
 * off the main thread and fills two lists: listSearch keeps every app, and list holds the rows the
 * ListView shows. Typing in the toolbar search box runs DataFilter, which matches against
 * listSearch and refills list in place. A tap saves the choice through Utils and closes the
 * screen.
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
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.db.AppAdapter;
import vn.tb.th.doubletappro.db.AppItem;

public class AppActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,Filterable,View.OnClickListener{
    /**
     * Rows currently shown. GetListBG and DataFilter clear and refill this same instance instead
     * of replacing it, and onItemClick indexes it by on-screen position.
     */
    private ArrayList list;
    private ListView listView;
    private AppAdapter adapter;
    /**
     * Every loaded app, the source that each filter pass reads from. Only GetListBG changes its
     * contents.
     */
    private ArrayList<AppItem> listSearch=new ArrayList<>();
    private ProgressBar progressBar;
    private ConvertString mConvertString;
    private  TextView searchText;
    private DataFilter dataFilter;
    /**
     * Selects which gesture the pick is for: 0 writes the TOUCH keys, 1 writes the SWIPE_UP keys,
     * and any other value saves nothing. It stays 0 when the extra is absent.
     */
    private int from=0;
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
        // A failure while reading the extra is ignored, and from keeps its default of 0.
        try {
            from=getIntent().getIntExtra("from",0);
        }catch (Exception ex){}

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new load task starts on every resume, so apps installed or removed while the screen
        // was hidden show up on return.
        new GetListBG().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
    }
    /**
     * Returns launcher activities other than this app's own, sorted by label, or null if anything
     * throws. Ids are first given in query order and then overwritten with sorted positions. For
     * example, the query gives [B id 0, A id 1], the sort gives [A, B], and the ids become A=0 and
     * B=1. An app with several launcher activities yields several items.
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
                // This app's own entries are skipped, so it cannot be picked as its own target.
                if(!packageName.equals(getPackageName())){
                    AppItem appItem = new AppItem(i, label, packageName);
                    list.add(appItem);
                    i++;
                }
            }
            Comparator<AppItem> alphaComparator=new AlphaComparator();
            Collections.sort(list,alphaComparator);
            for(int ii=0;ii<list.size();ii++){
                ((AppItem) list.get(ii)).setId(ii);
            }
        }catch (Exception ex){
            // Any exception drops the partial list, and onPostExecute treats the null as nothing
            // to show.
            list=null;
        }
        return list;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item closes the screen, the Up arrow included.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i is a position in the possibly filtered rows, so list is indexed here and listSearch is
        // not.
        AppItem appItem= (AppItem) list.get(i);
        Utils.log("from = "+from);
        if(from==0) {
            // The package name and the value 7 are written together, so the gesture setting and
            // its target app change as a pair before the screen closes.
            Utils.setData(this, "TOUCH_APP", appItem.getPackageName());
            Utils.setInt(this, "TOUCH", 7);
        }else  if(from==1){
            Utils.setData(this, "SWIPE_UP_APP", appItem.getPackageName());
            Utils.setInt(this, "SWIPE_UP", 7);
        }
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_app, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The inner text field of the support SearchView is found by its appcompat id so a watcher
        // can be attached. If the lookup gives null, typing in the search box filters nothing.
        searchText=(TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (searchText != null) {
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (getFilter() != null) {
                        // Each keystroke starts a filter pass with the full current text. Filter
                        // runs performFiltering off the main thread and publishResults on it.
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
    /**
     * The filter is created on first use and reused after that.
     */
    @Override
    public Filter getFilter() {
        if (dataFilter == null) {
            dataFilter = new DataFilter();
        }
        return dataFilter;
    }
    /**
     * Orders items by label with a Collator for the default locale, so the order follows the
     * device language rather than raw char codes. A null item or a null label sorts before the
     * other item.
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
     * The app query runs in doInBackground. Views are touched only in onPreExecute and
     * onPostExecute, which run on the main thread.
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
            // Both lists are emptied before they are refilled, so a reload on resume does not add
            // duplicate rows.
            if (listSearch != null && !listSearch.isEmpty()) {
                listSearch.clear();
            }
            if(list!=null&&!list.isEmpty()){
                list.clear();
            }

            // With a null result both lists stay empty and no new adapter is set. The progress bar
            // is still hidden below.
            if(result!=null) {
                for (AppItem appItem : result) {
                    listSearch.add(appItem);
                    list.add(appItem);
                }
                // A new adapter is built over list on every load.
                adapter=new AppAdapter(AppActivity.this,list);
                listView.setAdapter(adapter);
            }
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Matches the typed text against the labels of every app in listSearch and copies the matches
     * into list.
     */
    private class DataFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<AppItem> filters=new ArrayList<>();
            // Null or empty text restores every app.
            if (constraint != null && constraint.length() != 0) {
                for (AppItem row : listSearch) {
                    // Only the label passes through ConvertStringImp. The typed text is compared
                    // as typed, with a plain case-sensitive contains.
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
            // Both branches clear list and notify the adapter. A zero count only skips the copy,
            // so the view empties.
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
}
