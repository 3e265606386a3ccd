/*
 * Shows a list of players filtered by server, rank, level and sex, with four pickers built from
 * ScrollView grids and a list that loads more on pull-up. Each query runs on Client.threadPool as
 * a SearchThread, which calls RequestManager.search. Its SearchHandler collects the returned ids
 * into user_ids, advances offset and posts UPDATE_ADAPTER messages to the fragment's Handler,
 * which binds or refreshes the UserInfoAdapter. The filters of the latest fresh search are kept in
 * the static fields of Search, so load() can query again from the running offset. A fresh search
 * from confirm or defaultSearch resets offset and research, so the first non-empty response
 * replaces the id list instead of adding to it.
 */
package com.ixdera.fragments;

import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.managers.RequestManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.Util.LOLUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.PickerUtil;
import com.ixdera.adapter.UserInfoAdapter;
import com.ixdera.application.UsersInformation;
import com.ixdera.customView.RefreshLinearLaout;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPage1 extends Fragment implements View.OnClickListener {
    /**
     * Value of Message.what meaning the list data changed; arg1 then picks between no results (0)
     * and ids added (1).
     */
    private static final int UPDATE_ADAPTER=0;
    private View root;
    private RefreshLinearLaout ll_refresh;
    private LinearLayout ll_loading;
    private TextView tv_loading;
    private TextView tv_sex;
    private TextView tv_server;
    private TextView tv_level;
    private TextView tv_rank;
    private TextView tv_search_setting;
    private ProgressBar pb_login;
    private ScrollView sv_lolserver;
    private ScrollView sv_lollevel;
    private ScrollView sv_lolrank;
    private ScrollView sv_lolsex;
    private UserInfoAdapter userInfoAdapter;
    /**
     * Static, so the list view inflated last by any instance can be reached from outside; init
     * reassigns it on each onCreateView.
     */
    public static ListView lv_content=null;
    /**
     * Ids shown so far and the same array handed to the adapter; a fresh search's first non-empty
     * response replaces it, and load-more responses add to it.
     */
    private JSONArray user_ids;
    /**
     * Number of ids received since the last fresh search, sent as the paging start by load(); for
     * example, after two pages of 20 ids the next load asks from 40.
     */
    private int offset=0;
    /**
     * True while results come from a fresh search; only then does an empty response show the
     * no-players text. load() clears it.
     */
    private boolean research=true;
    /**
     * Every option TextView from all four picker grids, filled by initAllLOLServerTextView;
     * setListener attaches a handler to each entry.
     */
    private List<TextView> allLolServers =new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root=inflater.inflate(R.layout.main_page1,container,false);
        // Runs first because every later step uses the views it looks up.
        init();
        ll_refresh.setUp(true ,true);
        ll_refresh.disableUpDown(true,false);
        ll_refresh.setEnableCustomUpDown(true);
        try {
            // Sets the header labels and submits the first query; the JSONException comes from
            // reading the current user's info.
            defaultSearch();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setRefreshListener();
        // Must come before setListener, or allLolServers is still empty and no option gets a click
        // handler.
        initAllLOlScroview();
        setListener();
        return root;
    }

    private void init(){
        tv_sex=(TextView)root.findViewById(R.id.tv_sex);
        tv_server=(TextView)root.findViewById(R.id.tv_server);
        tv_search_setting=(TextView)root.findViewById(R.id.tv_search_setting);
        tv_level=(TextView) root.findViewById(R.id.tv_level);
        tv_rank=(TextView)root.findViewById(R.id.tv_rank);
        ll_refresh=(RefreshLinearLaout)root.findViewById(R.id.ll_refresh);
        ll_loading=(LinearLayout)root.findViewById(R.id.ll_loading);
        tv_loading=(TextView)root.findViewById(R.id.tv_loading);
        pb_login=(ProgressBar)root.findViewById(R.id.pb_login);
        lv_content=(ListView)root.findViewById(R.id.lv_content);
        sv_lolserver=(ScrollView)root.findViewById(R.id.sv_lolserver);
        sv_lolrank=(ScrollView)root.findViewById(R.id.sv_lolrank);
        sv_lollevel=(ScrollView)root.findViewById(R.id.sv_lollevel);
        sv_lolsex=(ScrollView)root.findViewById(R.id.sv_lolsex);
    }
    private void setListener(){
        tv_search_setting.setOnClickListener(this);
        tv_server.setOnClickListener(this);
        tv_level.setOnClickListener(this);
        tv_rank.setOnClickListener(this);
        tv_sex.setOnClickListener(this);
        for (int i=0;i<allLolServers.size();i++){
            // A final copy so that each anonymous listener reads its own TextView.
            final  int index=i;
            allLolServers.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lolAllInvisible();
                    ll_refresh.setVisibility(View.VISIBLE);
                    // The option's text alone decides which header label it updates, by membership
                    // in the lists from LOLUtil and PickerUtil.
                    String text=allLolServers.get(index).getText().toString().trim();
                    LogUtil.logi("click:"+text);
                    boolean server=false;
                    boolean level=false;
                    boolean rank=false;
                    boolean sex=false;
                    try {
                        server= GenericUtil.isExist(LOLUtil.getAllLOLServer(),text);
                        level=GenericUtil.isExist(LOLUtil.getAllLevel(),text);
                        rank=GenericUtil.isExist(LOLUtil.getAllRanks(),text);
                        sex=GenericUtil.isExist(PickerUtil.getSex(),text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Checked in the order server, level, sex, rank; a text found in more than one
                    // list goes to the first match.
                    if(server){
                        tv_server.setText(text);
                    }else if(level){
                        tv_level.setText(text);
                        // Any level other than "30级" sets the rank label to "无", so a real rank is
                        // kept only with that level.
                        if(!text.equals("30级")){
                            tv_rank.setText("无");
                        }
                    }else if(sex){
                        tv_sex.setText(text);
                    }else if(rank){
                        tv_rank.setText(text);
                    }
                }
            });
        }
    }
    /**
     * Picks the first filters. With a non-empty UserData.server it uses the user's server and sex
     * at level "30级", with the user's own rank if their level is "30" and rank is non-empty, else
     * "白银". Without a server it uses fixed values. The thread gets its own copies, so filling
     * Search after submitting is fine.
     */
    private void defaultSearch() throws JSONException {
        if(UserData.server!=null&&!UserData.server.equals("")){
            // Expects user_infos to already hold an entry for UserData.user_id; getString throws
            // JSONException if "level" is missing.
            JSONObject jsonObject=UsersInformation.user_infos.get(UserData.user_id);
            String level=jsonObject.getString("level");
            LogUtil.logi("level233:"+level+"  "+jsonObject.getString("rank"));
            SearchThread searchThread;
            // Example: level "30" with rank non-empty searches that rank; level "25" falls to the
            // else branch and searches "白银".
            if(level.equals("30")&&!jsonObject.isNull("rank")&&!jsonObject.getString("rank").equals("")){
                searchThread=new SearchThread(UserData.server,jsonObject.getString("rank"),"30级",UserData.user_sex,0,new SearchHandler(true));
                Search.rank=jsonObject.getString("rank");
            }else{
                searchThread=new SearchThread(UserData.server,"白银","30级",UserData.user_sex,0,new SearchHandler(true));
                Search.rank="白银";
            }
            Client.threadPool.submit(searchThread);
            Search.server=UserData.server;
            Search.sex=UserData.user_sex;
            Search.level="30级";
        }else{
            SearchThread searchThread=new SearchThread("艾欧尼亚","白银","30级","男",0,new SearchHandler(true));
            Client.threadPool.submit(searchThread);
            Search.server="艾欧尼亚";
            Search.sex="男";
            Search.rank="白银";
            Search.level="30级";
        }
        tv_rank.setText(Search.rank);
        tv_sex.setText(Search.sex);
        tv_server.setText(Search.server);
    }


    /**
     * Starts a fresh search. It updates the labels and Search, shows the loading panel and hides
     * the list. It also resets research and offset, so the first response replaces the shown ids.
     * The search button calls it with the current label texts.
     */
    public void confirm(String server,String rank,String level,String sex){
        tv_server.setText(server);
        tv_rank.setText(rank);
        tv_level.setText(level);
        tv_sex.setText(sex);
        Search.server=server;
        Search.sex=sex;
        Search.rank=rank;
        Search.level=level;

        pb_login.setVisibility(View.VISIBLE);
        tv_loading.setText("搜索中...");
        ll_loading.setVisibility(View.VISIBLE);
        ll_refresh.setVisibility(View.INVISIBLE);
        research=true;
        offset=0;
        SearchThread searchThread=new SearchThread(server,rank,level,sex,0,new SearchHandler(true));
        Client.threadPool.submit(searchThread);
    }

    /**
     * Bound to the looper of the thread that builds the fragment, so adapter updates posted from
     * search responses are applied there.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case UPDATE_ADAPTER:
                    switch (msg.arg1){
                        // Empty response: the no-players text appears only for a fresh search; on
                        // load-more the list stays as it is.
                        case 0:
                            if(research){
                                ll_loading.setVisibility(View.VISIBLE);
                                pb_login.setVisibility(View.INVISIBLE);
                                tv_loading.setText("该条件下还未有玩家");
                            }
                            break;
                        case 1:
                            ll_loading.setVisibility(View.GONE);
                            ll_refresh.setVisibility(View.VISIBLE);
                            // A recreated view has a new list view without an adapter.
                            if(userInfoAdapter==null||lv_content.getAdapter()==null){
                                userInfoAdapter=new UserInfoAdapter(getActivity(),lv_content);
                                userInfoAdapter.setData(user_ids);
                                lv_content.setAdapter(userInfoAdapter);
                            }else{
                                // The adapter gets the same array the response handler keeps
                                // adding to, so notifyDataSetChanged shows the new ids.
                                userInfoAdapter.setData(user_ids);
                                userInfoAdapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    break;
            }
        }
    };

    private void initAllLOlScroview(){
        initAllLOLServerTextView(sv_lollevel);
        initAllLOLServerTextView(sv_lolrank);
        initAllLOLServerTextView(sv_lolserver);
        initAllLOLServerTextView(sv_lolsex);
    }
    /**
     * Expects the ScrollView's first child to be a LinearLayout of row LinearLayouts; each row's
     * children from index 1 on must be LinearLayouts holding only TextViews, or the casts throw
     * ClassCastException.
     */
    private void initAllLOLServerTextView(ScrollView scrollView){
        LinearLayout ll_root=(LinearLayout)scrollView.getChildAt(0);
        int rowCount=ll_root.getChildCount();
        for (int h=0;h<rowCount;h++){
            LinearLayout row=(LinearLayout) ll_root.getChildAt(h);
            int childCount=row.getChildCount();
            // Starting at 1 leaves each row's first child out of allLolServers.
            for (int i=1;i<childCount;i++){
                LinearLayout textViewGroup=(LinearLayout)row.getChildAt(i);
                int textViewCount=textViewGroup.getChildCount();
                for (int j=0;j<textViewCount;j++){
                    TextView textView=(TextView)textViewGroup.getChildAt(j);
                    LogUtil.loge(textView.getText().toString());
                    allLolServers.add(textView);
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_rank:
                if(sv_lolrank.getVisibility()==View.VISIBLE){
                    ll_refresh.setVisibility(View.VISIBLE);
                    lolAllInvisible();
                }else{
                    lolAllInvisible();
                    ll_refresh.setVisibility(View.INVISIBLE);
                    sv_lolrank.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_server:
                if(sv_lolserver.getVisibility()==View.VISIBLE){
                    ll_refresh.setVisibility(View.VISIBLE);
                    lolAllInvisible();
                }else{
                    lolAllInvisible();
                    ll_refresh.setVisibility(View.INVISIBLE);
                    sv_lolserver.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_sex:
                if(sv_lolsex.getVisibility()==View.VISIBLE){
                    ll_refresh.setVisibility(View.VISIBLE);
                    lolAllInvisible();
                }else{
                    lolAllInvisible();
                    ll_refresh.setVisibility(View.INVISIBLE);
                    sv_lolsex.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_level:
                if(sv_lollevel.getVisibility()==View.VISIBLE){
                    ll_refresh.setVisibility(View.VISIBLE);
                    lolAllInvisible();
                }else{
                    lolAllInvisible();
                    ll_refresh.setVisibility(View.INVISIBLE);
                    sv_lollevel.setVisibility(View.VISIBLE);
                }
                break;
            // Closes any picker and searches with whatever the four labels currently read.
            case R.id.tv_search_setting:
                lolAllInvisible();
                ll_refresh.setVisibility(View.VISIBLE);
                String server=tv_server.getText().toString().trim();
                String rank=tv_rank.getText().toString().trim();
                String level=tv_level.getText().toString().trim();
                String sex=tv_sex.getText().toString().trim();
                confirm(server,rank,level,sex);
                break;
        }
    }

    private void lolAllInvisible(){
        // Also hides the loading panel, so opening a picker hides a no-players message.
        ll_loading.setVisibility(View.GONE);
        sv_lolserver.setVisibility(View.INVISIBLE);
        sv_lollevel.setVisibility(View.INVISIBLE);
        sv_lolsex.setVisibility(View.INVISIBLE);
        sv_lolrank.setVisibility(View.INVISIBLE);
    }

    private void setRefreshListener(){
        ll_refresh.setRefreshListener(new RefreshLinearLaout.RefreshListener() {
            @Override
            public void refresh() {

            }

            @Override
            public void load() {
                // Clearing research makes the fragment's empty-response branch skip the no-players
                // text; the new SearchHandler(false) adds to the list instead of replacing it.
                research=false;
                // Uses the filters of the last fresh search, not the current label texts, together
                // with the running offset.
                SearchThread searchThread=new SearchThread(Search.server,Search.rank,Search.level,Search.sex,offset,new SearchHandler(false));
                Client.threadPool.submit(searchThread);
            }
        });
    }
    /**
     * Extends Thread but is only submitted to the pool; run makes one request with the values
     * fixed at construction.
     */
    private class SearchThread extends Thread{
        private String server;
        private String rank;
        private String level;
        private String sex;
        private int offset;
        private IMClient.UserHandler.Handler handler;

        public SearchThread(String server, String rank, String level, String sex,int offset,IMClient.UserHandler.Handler handler) {
            this.server = server;
            this.rank = rank;
            this.level = level;
            this.sex = sex;
            this.handler=handler;
            this.offset=offset;
        }


        @Override
        public void run() {
            try {
                // offset is sent as a string; the reply comes back through the given handler.
                RequestManager.search(server, rank, level, sex,String.valueOf(offset),this.handler);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Callback for search responses. Its research field hides the fragment's field and is fixed
     * per request: true replaces the id list, false adds to it.
     */
    private  class SearchHandler implements IMClient.UserHandler.Handler{
        private boolean research=false;

        public SearchHandler(boolean research) {
            this.research = research;
        }

        @Override
        public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
            try {
                // The response holds a "user_ids" array plus, for each id, an object under that
                // id's key.
                JSONArray user_ids=jsonObject.getJSONArray("user_ids");
                LogUtil.logi("user_ids'length:"+user_ids.length());
                // Counts every returned id, including ones already shown, so the next page starts
                // after all of them.
                offset=offset+user_ids.length();
                if(user_ids.length()>0){
                    if(research){
                        // Replaced only inside the non-empty branch, so an empty fresh result
                        // leaves the earlier ids in the array.
                        MainPage1.this.user_ids=new JSONArray();
                    }
                    boolean found=false;
                    for(int i=0;i<user_ids.length();i++){
                        String id=user_ids.getString(i);
                        // Skips ids already in the list, so overlapping pages add no duplicate
                        // rows.
                        if(!GenericUtil.isExist(MainPage1.this.user_ids,id)){
                            found=true;
                            JSONObject infoJson=jsonObject.getJSONObject(id);
                            GetGameInfoUtil.initUserInfoNoThread(id,infoJson,null);

                            Message message=Message.obtain();
                            message.obj=MainPage1.this.user_ids;
                            message.arg1=1;
                            message.what=UPDATE_ADAPTER;
                            MainPage1.this.user_ids.put(id);
                            // One message per new id, each pointing at the shared array; the UI
                            // side reads the field itself.
                            handler.sendMessage(message);
                        }
                    }
                    // If every returned id was already shown, the list is marked as having nothing
                    // more to load.
                    if(!found){
                        ll_refresh.noMoreToLoad();
                    }else{
                        ll_refresh.shouhui(false,true);
                    }
                }else{
                    // Empty page: sends arg1 0 so the UI can show the no-players text, then marks
                    // the list as exhausted.
                    Message message=Message.obtain();
                    message.arg1=0;
                    message.what=UPDATE_ADAPTER;
                    handler.sendMessage(message);
                    ll_refresh.noMoreToLoad();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Static filters of the latest fresh search, shared by all instances; defaultSearch and
     * confirm write them and load() reads them.
     */
    private static class Search{
        public static String server;
        public static String sex;
        public static String rank;
        public static String level;
    }
}
