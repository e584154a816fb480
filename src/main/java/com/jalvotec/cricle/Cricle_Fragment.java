/*
 * Shows a feed of published posts that is kept in a local SQLite store and refreshed from a
 * server. On the first onCreateView it inflates the layout, wires three buttons and the list, and
 * posts the stored rows to mHandler. It then starts a background fetch of page 0.
 * okHttp_Get_Cricle posts request parameters on a new thread and passes the reply to
 * Process_Cricle_Index, which writes each entry to the database. That method then sends mHandler
 * either the full stored list or an end-of-data message. handleMessage makes the list and adapter
 * changes for those messages, and Publish_Error reaches the user through the same handler.
 */
package com.jalvotec.cricle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalvotec.mall.R;
import com.jalvotec.util.AutoListView;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.jalvotec.util.select_more_imgs.imageloader.SelectedImgsActivity;
import com.sqlite.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the pull-to-refresh listener and the load-more listener of its AutoListView.
 */
public class Cricle_Fragment extends Fragment
    implements
    AutoListView.OnRefreshListener, AutoListView.OnLoadListener
{
    protected static final String TAG = "Cricle_Fragment";

    /**
     * Kept across onCreateView calls, so the inflated view and its wiring are built only once per
     * fragment instance.
     */
    private View rootView = null;
    /**
     * Set to the most recently created fragment when its view is first inflated.
     */
    public static Cricle_Fragment _instance = null;

    private AutoListView listview;
    private ArrayList<CricleItemEntity> itemEntities;
    private ListItemAdapter adapter;

    /**
     * Message codes for mHandler; handleMessage acts only on Load_From_SQLite, Publish_Error and
     * Load_Data_Over.
     */
    private static final int Load_From_SQLite = 0;
    private static final int Publish_Error = -1;
    private static final int Init_Start = 2;
    private static final int Init_Down = 3;
    private static final int Load_More_Finish = 4;
    private static final int Load_Data_Over = 5;
    private static final int Detailed_Pic = 6;

    private ImageButton ImgBtn_Publish;
    private ImageButton ImgBtn_Clear;
    private ImageButton BtnReload;

    private DBManager dbManager;
    /**
     * Page index for load-more requests; onLoad increments it before each request.
     */
    private int myPage = 0;

    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and messages sent from fetch threads are handled there.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Load_From_SQLite:
                    {
                        // The object is the list returned by DBManager.Get_Publish, set by every
                        // sender of this code.
                        List<CricleItemEntity> result = (List<CricleItemEntity>) msg.obj;
                        Log.i(TAG, "Load_From_SQLite:" + result.size() + "条记录");

                        itemEntities.clear();
                        adapter.notifyDataSetChanged();

                        // Replaces the whole list with every stored row rather than appending, so
                        // both refresh and load-more show the full database contents.
                        itemEntities.addAll(result);
                        // Both spinners are ended because this message answers a refresh and a
                        // load-more alike.
                        listview.onRefreshComplete();
                        listview.onLoadComplete();
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case Publish_Error:
                    Bundle msgBundle = msg.getData();
                    // Err_Code is read but only Err_Msg reaches the user.
                    int Err_Code = msgBundle.getInt("Err_Code");
                    String Err_Msg = msgBundle.getString("Err_Msg");

                    Toast.makeText(getActivity(), Err_Msg, Toast.LENGTH_SHORT).show();
                    break;

                case Load_Data_Over:
                    Log.i(TAG, "收到消息：Load_Data_Over，已经读取服务器全部数据");
                    listview.onLoadComplete();
                    listview.setResultSize(0);        //关闭自动加载更多功能
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // A reused view must be detached from its old parent first, because a View with a parent
        // cannot be attached again and the framework would throw IllegalStateException.
        if (rootView != null)
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }
        else
        {
            _instance = this;

            rootView = inflater.inflate(R.layout.cricle_activity, container, false);

            ImgBtn_Publish = (ImageButton) rootView.findViewById(R.id.imgBtn_publish);
            ImgBtn_Publish.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The stored UnionID is read again on each click, so a login completed after
                    // the fragment was created is picked up.
                    Keys.WeiXin_UnionID = Keys.Get_Preference(getActivity(), "UnionID");
                    Log.e(TAG, "Keys.WeiXin_UnionID = " + Keys.WeiXin_UnionID);
                    // A null or empty id counts as not logged in, so a login dialog opens instead
                    // of the image picker.
                    if (Keys.WeiXin_UnionID == null || Keys.WeiXin_UnionID.equals(""))
                    {
                        AlertDialog.Builder Builder_Finish = new AlertDialog.Builder(getActivity());

                        Builder_Finish.setIcon(R.drawable.weixin_icon_48);
                        Builder_Finish.setTitle("提示");
                        Builder_Finish.setMessage("首次发表，请先登录微信~~");
                        Builder_Finish.setPositiveButton("登录微信", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // A false return from Keys.SendAuth is taken to mean WeChat is not
                                // installed, and the user is told so.
                                if(!Keys.SendAuth(getActivity()))
                                    Toast.makeText(getActivity(), "您的手机还没有安装微信", Toast.LENGTH_SHORT).show();
                            }
                        });

                        Builder_Finish.setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getActivity(), "未登录微信，暂时不能发茶友圈", Toast.LENGTH_SHORT).show();
                            }
                        });

                        Builder_Finish.show();
                        // Stops the click here, so the picker never opens without a login.
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SelectedImgsActivity.class);

                    // The bundle is empty, so the picker starts with no extras of its own.
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            ImgBtn_Clear = (ImageButton) rootView.findViewById(R.id.imgBtn_clear);
            ImgBtn_Clear.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.i(TAG, "调起微信登录授权");
                    // This button starts the WeChat authorization and does not clear any data.
                    Keys.SendAuth(getActivity());
                }
            });

            BtnReload = (ImageButton) rootView.findViewById(R.id.imgBtn_reload);
            BtnReload.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Log.i(TAG, "刷新数据");
                    Toast.makeText(getActivity(), "刷新数据，请稍后...", Toast.LENGTH_SHORT).show();

                    // Reload always asks for page 0 and leaves myPage unchanged.
                    okHttp_Get_Cricle("Login", URLs.Master_Server, 0);
                }
            });

            listview = (AutoListView) rootView.findViewById(R.id.listview);
            itemEntities = new ArrayList<CricleItemEntity>();
            adapter = new ListItemAdapter(getActivity(), itemEntities);
            listview.setAdapter(adapter);
            listview.setOnRefreshListener(this);
            listview.setOnLoadListener(this);

            // Stored rows are queued for display before the network reply arrives, so the list
            // fills even when offline. The message is handled after onCreateView returns, once the
            // list and adapter exist.
            dbManager = new DBManager(getActivity());
            Message msg = mHandler.obtainMessage();
            msg.what = Load_From_SQLite;
            msg.obj = dbManager.Get_Publish();
            mHandler.sendMessage(msg);

            okHttp_Get_Cricle("Login", URLs.Master_Server, 0);

        }

        return rootView;
    }

    /**
     * Empties the list at once, then fetches page 0. If the reply cannot be parsed, the catch in
     * Process_Cricle_Index refills the list from the database.
     */
    public void onRefresh() {
        Log.i(TAG, "下拉刷新，从本地读取数据");
        itemEntities.clear();
        adapter.notifyDataSetChanged();
        okHttp_Get_Cricle("Login", URLs.Master_Server, 0);

    }

    public void onLoad()
    {
        Log.i(TAG, "滑动到底部，从服务器读取数据");
        // Pre-increment: with myPage at 0, the first load-more requests page 1.
        okHttp_Get_Cricle("Login", URLs.Master_Server, ++myPage);
    }

    /**
     * Expects an object with "ImgSrv" and a "Publish" array whose entries carry every field read
     * below. A missing field or unparsable text ends parsing in the catch. Rows already stored
     * stay in the database and are shown again.
     */
    public void Process_Cricle_Index(String sCricle_Index)
    {
        try
        {
            JSONObject jsonobject = new JSONObject(sCricle_Index);
            // Updates the shared static image server before the array is read, so the new value
            // stays even if a later field fails to parse.
            URLs.Image_Server = jsonobject.getString("ImgSrv");

            Log.d(TAG, "关联的图片服务器：" + URLs.Image_Server);

            JSONArray Publish_Array = jsonobject.getJSONArray("Publish");

            int Publish_Count = Publish_Array.length();
            // Each entry is stored as soon as it is parsed. If a later entry throws, the earlier
            // ones are already in the database when the catch reloads it.
            for(int i=0; i < Publish_Array.length(); i++)
            {
                JSONObject Publish_jsonObject = Publish_Array.getJSONObject(i);
                int PublishID = Publish_jsonObject.getInt("PublishID");
                int Anonymous = Publish_jsonObject.getInt("Anonymous");
                String Head_Img = Publish_jsonObject.getString("HeadPortrait");
                String PublishType = Publish_jsonObject.getString("PublishType");
                String Phone = Publish_jsonObject.getString("Phone");
                String NickName =  Publish_jsonObject.getString("NickName");
                String Mood =  Publish_jsonObject.getString("Mood");
                String SubPath =  Publish_jsonObject.getString("SubPath");
                String PublishTime =  Publish_jsonObject.getString("PublishTime");
                String Media =  Publish_jsonObject.getString("Media");
                String Media_Type =  Publish_jsonObject.getString("Media_Type");
                String Province =  Publish_jsonObject.getString("Province");
                String City =  Publish_jsonObject.getString("City");
                String District =  Publish_jsonObject.getString("District");
                String Town =  Publish_jsonObject.getString("Town");
                int Say_Good =  Publish_jsonObject.getInt("Say_Good");
                int Say_Bad =  Publish_jsonObject.getInt("Say_Bad");

                dbManager.Add_Publish(PublishID, PublishType, Anonymous,
                        Head_Img, Phone, NickName, Mood, SubPath, Media, Media_Type,
                        Province, City, District, Town, PublishTime, Say_Good, Say_Bad);
            }


            // An empty page means the server has no more rows. For example, a load-more for page 3
            // that returns no entries sends Load_Data_Over and turns auto-loading off.
            if(Publish_Count > 0)
            {
                Log.i(TAG, "从服务器读取记录数:" + Publish_Array.length() + "，刷新ListView");

                Message msg = mHandler.obtainMessage();
                msg.what = Load_From_SQLite;
                // The database is read on the fetch thread, and only the resulting list is handed
                // to the handler.
                msg.obj = dbManager.Get_Publish();
                mHandler.sendMessage(msg);
            }
            else
            {
                Log.i(TAG, "从服务器读取记录数:" + Publish_Array.length() + "，已经读取全部记录");

                Message msg = mHandler.obtainMessage();
                msg.what = Load_Data_Over;
                mHandler.sendMessage(msg);
            }
        }
        catch (Exception e_Json)
        {
            Log.e(TAG,"解释文章 Json数据出错");
            e_Json.printStackTrace();
            // On any parse failure the stored rows are sent anyway, so the refresh and load-more
            // spinners still end.
            mHandler.obtainMessage(Load_From_SQLite, dbManager.Get_Publish()).sendToTarget();
        }
    }

    /**
     * Each call starts its own thread with no cancellation, so overlapping calls each write to the
     * database and post their own result. The page is sent as a decimal string, and MaxPublishID
     * is always "0".
     */
    public void okHttp_Get_Cricle(final String Option, final String Srv_URL, final int iPage)
    {
        new Thread(
            new Runnable()
            {
                public void run()
                {
                    HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("Option", Option);
                    paramsMap.put("Channel", URLs.Channel);
                    paramsMap.put("Page", String.valueOf(iPage));

                    paramsMap.put("DeviceID", Keys.DeviceID);
                    paramsMap.put("PK_Name", Keys.PK_Name );
                    paramsMap.put("PK_Version", Keys.PK_Version);
                    paramsMap.put("PK_Code", Keys.PK_Code);

                    paramsMap.put("MaxPublishID", "0");

                    // The blocking POST runs on this worker thread because Android forbids network
                    // access on the main thread.
                    String strResult = Utils.OkHttpPost(URLs.Master_Server + URLs.Tea_Cricle_URL, paramsMap);
                    Process_Cricle_Index(strResult);
                }
            }
        ).start();
    }

    /**
     * Empties the list and fetches page 0, so a newly published post shows once the reply has been
     * stored.
     */
    public void Publish_Finish()
    {    //发表茶友圈成功，刷新本地数据库和列表
        Log.i(TAG, "发布完毕，刷新茶友圈");

        itemEntities.clear();
        adapter.notifyDataSetChanged();
        okHttp_Get_Cricle("Login", URLs.Master_Server, 0);

    }

    /**
     * Packs the code and message into a handler Message, so the toast is shown on the handler's
     * thread whichever thread calls this.
     */
    public void Publish_Error(int Err_Code, String Err_Msg)
    {
        Log.i(TAG, "发布失败：" + Err_Msg);

        Message m = new Message();
        m.what = Publish_Error;

        Bundle bundle = new Bundle();
        bundle.putInt("Err_Code", Err_Code);
        bundle.putString("Err_Msg", Err_Msg);

        m.setData(bundle);
        mHandler.sendMessage(m);
    }
}
