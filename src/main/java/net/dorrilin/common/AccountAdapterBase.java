/*
 * Backs an Android list of accounts grouped under section headers. The rows form a flat list in
 * which a String starts a section and each ContentValues after it is one account. getView draws
 * headers and two-line account rows, showing a cached thumbnail or starting a background
 * LoadProfilePic that saves the image and then asks the list to redraw. With server filtering on,
 * getFilter hands out a ServerAccountFilter that queries the directory API and rebuilds that
 * header-and-rows list from the JSON reply. Tapping an account row opens AccountWebView with the
 * row's id.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.widget.SquareImageView;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AccountAdapterBase<H, I extends PLFilter.PLFilterable> extends PLArrayAdapter implements AdapterView.OnItemClickListener, Serializable {

    /**
     * Cleared whenever filter results are published; read through isCurrentlyFiltering.
     */
    protected Boolean currentlyFiltering = false;
    protected String category;
    /**
     * Activity used to post work back to the UI thread and to start AccountWebView.
     */
    protected Activity context;
    protected Boolean useServerFiltering = false;
    protected Boolean publicDirectory = false;

    public AccountAdapterBase(Activity activity, String category, int useServerFiltering){
        this(activity, category, useServerFiltering, false);
    }

    /**
     * Defaults headers to String and items to Account and turns server-side filtering on, so
     * getFilter returns a ServerAccountFilter.
     */
    public AccountAdapterBase(Activity activity, String category, int useServerFiltering, boolean publicDirectory) {
        super(String.class, Account.class);
        this.category = category;
        this.context = activity;
        this.useServerFiltering = true;
        this.publicDirectory = publicDirectory;
    }

    /**
     * Uses the caller's header and item classes with server filtering on; publicDirectory keeps
     * its default of false, so the filter runs the category search.
     */
    public AccountAdapterBase(Activity activity, String category, Class<H> headerClass, Class<I> itemClass, int useServerFiltering){
        super(headerClass, itemClass);
        this.category = category;
        this.context = activity;
        this.useServerFiltering = true;
    }

    /**
     * Adapter over a given list, which is also kept in base; server filtering stays off, so
     * getFilter defers to PLArrayAdapter.
     */
    public AccountAdapterBase(Activity activity, List rows, String category){
        super(rows, String.class, Account.class);
        base = rows;
        this.category = category;
        this.context = activity;
    }

    public AccountAdapterBase(Activity activity, List rows, String category, Class<H> headerClass, Class<I> itemClass){
        super(rows, headerClass, itemClass);
        base = rows;
        this.category = category;
        this.context = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);
        ViewHolder holder;

        // Inflation happens only when convertView is null; the code relies on a recycled view
        // matching this position's type and, for account rows, already carrying its ViewHolder
        // tag.
        if (view == null) {
            // view type 0 is a section header
            if (type == 0) {
                view = PLUtil.inflate(R.layout.simple_list_header, parent);
            } else {
                view = PLUtil.inflate(R.layout.two_line_image_row, parent);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.line1);
                holder.line2 = (TextView) view.findViewById(R.id.line2);
                holder.image = (SquareImageView) view.findViewById(R.id.image);
                view.setTag(holder);
            }
        }
        if (type == 0) {
            TextView section = (TextView) view;
            section.setText((String) getItem(position));
        } else {
            ContentValues cv = (ContentValues) getItem(position);
            holder = (ViewHolder)view.getTag();
            holder.name.setText(cv.getAsString("name"));
            // With title "Teacher" and orgName "North High" the second line reads "Teacher (North
            // High)"; with an empty title it is just "North High".
            String secondLine;
            if(PLUtil.validateString(cv.getAsString("title"))){
                secondLine = cv.getAsString("title") +" ("+cv.getAsString("orgName")+")";
            }
            else {
                secondLine = cv.getAsString("orgName");
            }
            holder.line2.setText(secondLine);

            String imgPath = cv.getAsString("thumbnail");
            if(PLUtil.validateString(imgPath)){
                File file = PLUtil.getCachedFile(imgPath);
                // A cached file is drawn directly. Otherwise the default picture is shown while
                // LoadProfilePic downloads into that same file, and the later redraw finds it
                // here.
                if(file.exists()) {
                    holder.image.setSquareImage(file);
                }
                else {
                    holder.image.setImageResource(R.drawable.account_default);
                    loadingImages.add(imgPath);
                    PLUtil.execute(new LoadProfilePic(imgPath, file));
                }
            }
            else {
                holder.image.setImageResource(R.drawable.account_default);
            }
        }
        return view;
    }

    private class ViewHolder {
        TextView name;
        TextView line2;
        SquareImageView image;
    }

    /**
     * Paths whose download has been started; an entry is removed only after its image has been
     * written to disk.
     */
    protected Set<String> loadingImages = Sets.newHashSet();

    /**
     * Downloads one thumbnail off the UI thread and writes it as PNG to the cache file that
     * getView checks. It then has the adapter redraw so the rows pick it up.
     */
    protected class LoadProfilePic implements Runnable {
        private String path;
        private File storage;
        private static final int MAX_RETRIES = 2;

        public LoadProfilePic(String path, File storage){
            this.path = path;
            this.storage = storage;
        }

        @Override
        public void run(){
            Bitmap bmp = null;
            // Makes up to MAX_RETRIES (2) calls to Api.GetImage, stopping at the first non-null
            // bitmap; if every call returns null, nothing is written and the default image stays.
            for(int i = 0; i < MAX_RETRIES; i++){
                bmp = Api.GetImage(path);
                if(bmp != null)
                    break;
            }
            if(bmp != null){
                try (FileOutputStream out = new FileOutputStream(storage)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // notifyDataSetChanged must run on the UI thread; the redraw makes getView
                    // find the file that now exists.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                    loadingImages.remove(path);
                }
                catch (IOException e) {
                    PLLog.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Replaces local filtering with a directory search on the server. Its results become the
     * adapter's whole content, built in the same header-then-rows shape that getView expects.
     */
    public class ServerAccountFilter extends PLFilter {
        public ServerAccountFilter(PLArrayAdapter adapter){
            super(adapter, Lists.newArrayList(), String.class, null);
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Android runs performFiltering on the Filter's background thread, so the blocking Api
            // calls stay off the UI thread. The trimmed, lower-cased query is stored in
            // currentQuery, while both API calls below receive the original constraint.
            String query = constraint.toString().toLowerCase().trim();
            currentQuery = query;
            List results = Lists.newArrayList();

            // Queries of 0 or 1 characters search nothing and publish an empty list; for example,
            // " a " trims to "a" and yields no rows.
            if(PLUtil.validateString(query) && query.length() > 1){
                // The public directory reply is an array of roles. Each role's roleName becomes a
                // header followed by its accounts, whose ids come from accountID.
                if(publicDirectory) {
                    JSONArray ja = Api.DirectorySearchAccounts((String)constraint);
                    if(ja != null){
                        for(int j = 0; j < ja.length(); j++){
                            JSONObject jo = ja.optJSONObject(j);
                            if(jo != null) {
                                results.add(jo.optString("roleName"));
                                JSONArray ja2 = jo.optJSONArray("accounts");
                                for(int i = 0; i < ja2.length(); i++){
                                    JSONObject account = ja2.optJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    cv.put("id", account.optInt("accountID"));
                                    cv.put("name", account.optString("name"));
                                    cv.put("orgName", account.optString("orgName"));
                                    cv.put("title", account.optString("title"));
                                    cv.put("thumbnail", account.optString("thumbnail"));
                                    results.add(cv);
                                }
                            }
                        }
                    }
                }
                else {
                    // The category search returns an object listing organizationNames, where each
                    // name is also the key of that organization's account array; an organization
                    // with no accounts gets no header.
                    JSONObject data = Api.DirectorySearchAccounts(category, (String) constraint, true);
                    if (data != null) {
                        JSONArray orgNames = data.optJSONArray("organizationNames");
                        for (int i = 0; i < orgNames.length(); i++) {
                            String orgName = orgNames.optString(i);
                            JSONArray ja = data.optJSONArray(orgName);
                            if (ja.length() > 0) {
                                results.add(orgName);
                                for (int j = 0; j < ja.length(); j++) {
                                    JSONObject account = ja.optJSONObject(j);
                                    ContentValues cv = new ContentValues();
                                    cv.put("id", account.optInt("id"));
                                    cv.put("name", account.optString("name"));
                                    cv.put("orgName", account.optString("orgName"));
                                    cv.put("title", account.optString("title"));
                                    cv.put("thumbnail", account.optString("thumbnail"));
                                    results.add(cv);
                                }
                            }
                        }
                    }
                }
            }

            // count and values describe the same list, which is empty when nothing matched or the
            // query was too short.
            Filter.FilterResults fr = new Filter.FilterResults();
            fr.count = results.size();
            fr.values = results;
            return fr;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            // Empties the adapter and clears the filtering flag before PLFilter publishes the new
            // results.
            adapter.clear();
            currentlyFiltering = false;
            super.publishResults(charSequence, filterResults);
        }
    }

    @Override
    public PLFilter getFilter(){
        PLFilter result;
        // The server filter is created once and cached in filter; later calls, and adapters
        // without server filtering, return PLArrayAdapter's getFilter.
        if(filter == null && useServerFiltering){
            result = new ServerAccountFilter(this);
            filter = result;
        }
        else {
            result = super.getFilter();
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // Headers (view type 0) report id 0; account rows report their "id" value, which
        // onItemClick passes on to AccountWebView.
        return getItemViewType(position) == 0 ? 0L : ((ContentValues) getItem(position)).getAsInteger("id").intValue();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only account rows (ContentValues) are clickable; section headers are not.
        return getItem(position) instanceof ContentValues;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getContext(), AccountWebView.class);
        // AccountWebView reads this extra to build the account page URL.
        i.putExtra("id", (int)id);
        context.startActivity(i);
    }

    public boolean isCurrentlyFiltering() {
        return currentlyFiltering;
    }

}
