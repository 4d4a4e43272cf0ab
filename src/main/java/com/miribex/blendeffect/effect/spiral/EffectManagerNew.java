/*
 * Keeps the app-wide catalogue of blend effects: two built-in drip effects plus effects from a
 * content server, shown as grouped and flat lists for the home gallery and the editor. getInstance
 * creates the single instance and seeds the built-ins. getOnlineRes or getData then loads the
 * server list through NetJsonCache or the network, and setupOnlineRes appends the accepted online
 * effects and rebuilds every derived list from the master list effectRes. Observers get an update
 * without an argument whenever the lists may have changed, and a "date_error..." string when a
 * load fails with nothing online loaded; a one-shot OnlineDataCallBack gets a single success or
 * error result. The lists are plain ArrayLists with no locking, and NetJsonCache delivers its
 * callbacks on the main thread.
 */
package com.miribex.blendeffect.effect.spiral;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import crypto.RsaEncryptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miribex.blendeffect.application.PicLayerApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;
import services.ConfigManager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class EffectManagerNew extends Observable {
    /**
     * Name of the first built-in effect seeded by initDefaultData.
     */
    public static final String DEFFAULT_EFFECT_SAMPLE_NAME = "D13";
    private static final String TAG = "EffectManagerT";
    /**
     * Created lazily, under the class lock, in getInstance().
     */
    private static EffectManagerNew mInstance;

    /**
     * Master list: the built-ins in seeding order, then each accepted online effect appended by
     * setupOnlineRes; getItem and getCount index it.
     */
    private List<EffectRes> effectRes = new ArrayList();
    /**
     * Online effects accepted by the last successful parse. Once it is non-empty, getOnlineRes and
     * setupOnlineRes treat the catalogue as loaded and stop re-parsing, which is what keeps online
     * items from being appended to the flat lists twice.
     */
    private List<EffectRes> effectResListForOnline = new ArrayList();
    /**
     * Server endpoint, which the effect.url system property can override; it is also the key under
     * which NetJsonCache stores the body and its max-age.
     */
    private String effectUrl = System.getProperty("effect.url", "https://api.example/Material_library/public/V2/PicLayer/getGroupEffects");
    /**
     * Editor items in display order: every item of effectGroupListForSimple, flattened group by
     * group, so index i here is what getSimpleItemIndexByName returns.
     */
    private List<EffectRes> effectResListForSimple = new ArrayList<>();
    private long startTime;
    /**
     * One-shot receiver for the next load result; dataResult clears it.
     */
    private OnlineDataCallBack dataCallBack;

    /**
     * Receives at most one result per getData call, delivered through dataResult.
     */
    public interface OnlineDataCallBack {
        void getDataSuc();

        void getDataError();
    }

    private EffectManagerNew() {
    }

    /**
     * The context is ignored; this is the same as getInstance().
     */
    public static EffectManagerNew getInstance(Context context) {
        return getInstance();
    }

    /**
     * Loads the online list (cache or network). A null callback is allowed; with one, a failure is
     * reported to observers as "date_error_click".
     */
    public void getData(Context context, OnlineDataCallBack callBack) {
        // Stored before loading starts, because getOnlineRes can report synchronously, for example
        // when the list is already loaded or a fresh cached copy parses.
        dataCallBack = callBack;
        getOnlineRes(callBack != null ? "_click" : "");
    }

    private void dataResult(boolean suc) {
        // The field is cleared before the call, so the callback fires at most once, and a callback
        // that calls getData again can register a new one without it being wiped.
        OnlineDataCallBack callBack = dataCallBack;
        dataCallBack = null;
        if (callBack != null) {
            if (suc) {
                callBack.getDataSuc();
            } else {
                callBack.getDataError();
            }
        }
    }

    /** [0] is the combined group of every home effect, then one group per groupname. */
    public List<EffectGroupRes> getGroupsForHome() {
        // Group 0 of the gallery list is the combined list of all gallery effects, which toGroups
        // would otherwise name after its first item's groupname.
        List<EffectGroupRes> groups = toGroups(getEffectGroupListForGallery());
        if (groups.size() > 0) {
            groups.set(0, new EffectGroupRes("All", groups.get(0).getEffectResList()));
        }
        return groups;
    }

    public List<EffectGroupRes> getGroupsForEditor() {
        return toGroups(getEffectGroupListForSimple());
    }

    public List<EffectRes> getEffectsForEditor() {
        return getEffectResListForSimple();
    }

    /**
     * Wraps each list as a group named after its first item's groupname, or "" when the list is
     * empty; the inner lists are shared with the manager, not copied.
     */
    private List<EffectGroupRes> toGroups(List<List<EffectRes>> lists) {
        List<EffectGroupRes> groups = new ArrayList<>();
        for (List<EffectRes> list : lists) {
            groups.add(new EffectGroupRes(list.isEmpty() ? "" : list.get(0).getGroupname(), list));
        }
        return groups;
    }

    /** The number of distinct groups among the built-in effects. */
    public int getLocalGroupsCount() {
        // Only effects whose isOnlineRes is false count, and a linear contains check skips
        // repeated names, so the two seeded effects in group Drip give 1.
        List<String> names = new ArrayList<>();
        for (EffectRes res : effectRes) {
            if (!res.isOnlineRes() && !names.contains(res.getGroupname())) {
                names.add(res.getGroupname());
            }
        }
        return names.size();
    }

    public int getEffectGroupByRes(EffectRes res) {
        // Matches by effect name, not by reference, and falls back to group 0 when no editor group
        // holds that name.
        return getGroupIndexByName(res.getName());
    }

    public int getEffectPosByRes(EffectRes res) {
        // Position in the flat editor list, matched by name.
        return getSimpleItemIndexByName(res.getName());
    }

    public static EffectManagerNew getInstance() {
        // Both the null check and initDefaultData run inside the lock, so concurrent first calls
        // create and seed exactly one instance and none gets it unseeded.
        synchronized (EffectManagerNew.class) {
            if (mInstance == null) {
                mInstance = new EffectManagerNew();
                mInstance.initDefaultData();
            }
        }
        return mInstance;
    }

    /**
     * Seeds the built-ins and builds the first derived lists; it runs once from getInstance, and
     * another call would append the built-ins again. Afterwards the editor groups are
     * [Transparent], [PhotoAlbum], [D13, D12], the flat editor list is Transparent, PhotoAlbum,
     * D13, D12, and the gallery groups are All followed by Drip.
     */
    public void initDefaultData() {
        effectRes.add(getEffectRes("D13", "Drip", "effect_de/drip_103/main_fg.png", "effect_de/drip_103/main_bg.png", "effect_de/drip_103/icon.png", "effect_de/drip_103/icon.png", EffectRes.Type.Drip));
        effectRes.add(getEffectRes("D12", "Drip", "effect_de/drip_102/main_fg.png", "effect_de/drip_102/main_bg.png", "effect_de/drip_102/icon.png", "effect_de/drip_102/icon.png", EffectRes.Type.Drip));
        for (EffectRes res : this.effectRes) {
            effectResForGallery.add(res);
        }
        // The editor list always begins with the two one-item pseudo-groups None and PhotoAlbum,
        // ahead of any real group.
        effectGroupListForSimple.add(getTransparentEffectRes());
        effectGroupListForSimple.add(getGalleryEffectRes());
        for (EffectRes res : effectRes) {
            // getList puts each effect into the group that shares its groupname and creates the
            // group the first time it sees that name, so group order follows first appearance;
            // unlike setupOnlineRes, this pass does not sort the editor groups.
            getList(res.getGroupname(), effectGroupListForSimple).add(res);
        }
        for (List<EffectRes> li : effectGroupListForSimple) {
            for (EffectRes res : li) {
                effectResListForSimple.add(res);
            }
        }

        for (EffectRes res : effectResForGallery) {
            getList(res.getGroupname(), effectGroupListForGallery).add(res);
        }
        // Sorting happens before All is inserted, so the combined group stays at index 0.
        sortGroupList(effectGroupListForGallery);
        List<EffectRes> allList = new ArrayList<>();
        effectGroupListForGallery.add(0, allList);
        // All keeps the unsorted effectResForGallery order, while the per-group lists were sorted
        // just above.
        for (EffectRes res : effectResForGallery) {
            allList.add(res);
        }
    }

    /**
     * Builds the one-item PhotoAlbum group of type Gallery; each call makes new objects, so
     * separate rebuilds never share them.
     */
    private ArrayList<EffectRes> getGalleryEffectRes() {
        EffectRes res = new EffectRes();
        res.setName("PhotoAlbum");
        res.setIconPath("effect_de/ic_gallery.png");
        res.setDisIconPath("effect_de/ic_gallery.png");
        res.setGroupname("PhotoAlbum");
        res.setType(EffectRes.Type.Gallery);
        ArrayList<EffectRes> list = new ArrayList<>();
        list.add(res);
        return list;
    }

    /**
     * Builds the one-item None group of type None, which both builders add first.
     */
    private ArrayList<EffectRes> getTransparentEffectRes() {
        EffectRes res = new EffectRes();
        res.setName("Transparent");
        res.setIconPath("effect_de/default_bg.png");
        res.setDisIconPath("effect_de/default_bg.png");
        res.setGroupname("None");
        res.setType(EffectRes.Type.None);
        ArrayList<EffectRes> list = new ArrayList<>();
        list.add(res);
        return list;
    }

    /**
     * Editor groups: None, PhotoAlbum, then one list per groupname; setupOnlineRes clears and
     * rebuilds it.
     */
    private List<List<EffectRes>> effectGroupListForSimple = new ArrayList<>();
    /**
     * Gallery effects: the built-ins, then the online ones. shuffleGalleryRes can reorder it, and
     * getItem(position, true) indexes it.
     */
    private List<EffectRes> effectResForGallery = new ArrayList<>();
    /**
     * Gallery groups, with the combined All list at index 0.
     */
    private List<List<EffectRes>> effectGroupListForGallery = new ArrayList<>();
    /**
     * True while a network fetch started by getOnlineRes is pending; both cache callbacks clear
     * it.
     */
    public boolean inPorcess = false;
    /**
     * Returns a new outer list without null entries, but the inner lists are the live ones, so
     * changing them changes the manager's state.
     */
    public List<List<EffectRes>> getEffectGroupListForGallery() {
        List<List<EffectRes>> list = new ArrayList<>();
        for (int i = 0; i < effectGroupListForGallery.size(); i++) {
            if (effectGroupListForGallery.get(i) != null) {
                list.add(effectGroupListForGallery.get(i));
            }
        }
        return list;
    }

    /**
     * Returns a new list, so adding or removing entries does not affect the manager; the effect
     * objects themselves are shared.
     */
    public List<EffectRes> getEffectResListForSimple() {
        List<EffectRes> list = new ArrayList<>();
        for (int i = 0; i < effectResListForSimple.size(); i++) {
            if (effectResListForSimple.get(i) != null) {
                list.add(effectResListForSimple.get(i));
            }
        }
        return list;
    }

    /**
     * As with the gallery getter, the outer list is new and the groups inside it are live.
     */
    public List<List<EffectRes>> getEffectGroupListForSimple() {
        List<List<EffectRes>> list = new ArrayList<>();
        for (int i = 0; i < effectGroupListForSimple.size(); i++) {
            if (effectGroupListForSimple.get(i) != null) {
                list.add(effectGroupListForSimple.get(i));
            }
        }
        return list;
    }

    /**
     * Returns the first match by name across the editor groups, or null; name must not be null
     * because it is the receiver of equals.
     */
    public EffectRes getGroupItemByName(String name) {
        for (int i = 0; i < effectGroupListForSimple.size(); i++) {
            for (int j = 0; j < effectGroupListForSimple.get(i).size(); j++) {
                if (name.equals(effectGroupListForSimple.get(i).get(j).getName())) {
                    return effectGroupListForSimple.get(i).get(j);
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when no group holds the name, which is also the index of the first group.
     */
    public int getGroupIndexByName(String name) {
        for (int i = 0; i < effectGroupListForSimple.size(); i++) {
            for (int j = 0; j < effectGroupListForSimple.get(i).size(); j++) {
                if (name.equals(effectGroupListForSimple.get(i).get(j).getName())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * A miss also returns 0, so it cannot be told apart from a match on the first item.
     */
    public int getSimpleItemIndexByName(String name) {
        for (int i = 0; i < effectResListForSimple.size(); i++) {
            if (name.equals(effectResListForSimple.get(i).getName())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the group whose items include groupName. If there is none, it appends a new empty
     * list and returns it, and callers fill it at once; this keeps every group non-empty, which
     * sortGroupList needs because it reads item 0. A null groupName throws.
     */
    private List<EffectRes> getList(String groupName, List<List<EffectRes>> groupLists) {
        for (List<EffectRes> list : groupLists) {
            for (EffectRes res : list) {
                if (groupName.equals(res.getGroupname())) {
                    return list;
                }
            }
        }
        List<EffectRes> newList = new ArrayList<>();
        groupLists.add(newList);
        return newList;
    }

    private void sortGroupList(List<List<EffectRes>> list) {
        // Groups are ordered by the groupsort of their first item, ascending: groupsort 3 against
        // 1 gives 3 - 1 = 2, so the group with 1 comes first. Collections.sort is stable, so
        // groups with equal keys keep their build order.
        Collections.sort(list, new Comparator<List<EffectRes>>() {
            @Override
            public int compare(List<EffectRes> list1, List<EffectRes> list2) {
                EffectRes res1 = list1.get(0);
                EffectRes res2 = list2.get(0);
                return res1.getGroupsort() - res2.getGroupsort();
            }
        });
        for (List<EffectRes> list1 : list) {
            // Each group's items are then ordered by sort, ascending and in place, so every holder
            // of these lists sees the new order.
            Collections.sort(list1, new Comparator<EffectRes>() {
                @Override
                public int compare(EffectRes effectRes, EffectRes effectRes2) {
                    return effectRes.getSort() - effectRes2.getSort();
                }
            });

        }
    }

    /**
     * Indexes the master list and returns null, not an exception, when the position is out of
     * range.
     */
    public EffectRes getItem(int position) {
        if (position >= 0 && position < effectRes.size()) {
            return effectRes.get(position);
        }
        return null;
    }

    /**
     * The gallery branch reads effectResForGallery, whose order differs from the master list once
     * shuffleGalleryRes has run.
     */
    public EffectRes getItem(int position, boolean isGallery) {
        if (!isGallery) {
            return getItem(position);
        } else {
            if (position >= 0 && position < effectResForGallery.size()) {
                return effectResForGallery.get(position);
            }
            return null;
        }
    }

    public Context getContext() {
        return PicLayerApplication.getAppContext();
    }

    public int getCount() {
        return effectRes.size();
    }

    /**
     * Loads without a source suffix, so a failure notifies plain "date_error".
     */
    public void getOnlineRes() {
        getOnlineRes("");
    }

    /**
     * Reorders only the flat gallery list; the All group is shuffled separately in setupOnlineRes,
     * and neither shuffle changes effectRes indexes.
     */
    public void shuffleGalleryRes(){
        if(effectResForGallery.size()>0) {
            // random order for the gallery list
            Collections.shuffle(effectResForGallery);
        }
    }
    /**
     * Observers always get an update without an argument first, whichever path follows.
     */
    public void getOnlineRes(final String from) {

        setChanged();
        notifyObservers();
        // Already loaded: reports success synchronously, without touching the cache or the
        // network.
        if (effectResListForOnline.size() > 0) {
            setChanged();
            notifyObservers();
            dataResult(true);
            return;
        }

        // A fetch is pending: the stored callback is answered with success now and dataResult
        // clears it, so the fetch's later result reaches only observers.
        if (inPorcess) {
            setChanged();
            notifyObservers();
            dataResult(true);
            return;
        }
        // A new cache object is made for each load; its callback is the only way network results
        // come back, and they arrive on the main thread.
        NetJsonCache netJsonCache = new NetJsonCache(getContext(), "effect");
        netJsonCache.setCacheCallback(new NetJsonCache.CacheCallback() {
            @Override
            public void jsonDown(String json) {
                inPorcess = false;
                boolean loaded = setupOnlineRes(json);
                // Every received body renews the freshness window to eight hours (8 × 60 × 60 ×
                // 1000 = 28,800,000 ms), even when setupOnlineRes rejects it.
                NetJsonCache.setNetApiMaxAge(getContext(), effectUrl, 8 * 60 * 60 * 1000l);
                dataResult(loaded);
            }

            @Override
            public void dataError() {
                inPorcess = false;
                // The error string is sent only when no online effects are loaded, so after a
                // stale copy has already been parsed, observers get no error.
                if (effectResListForOnline.size() <= 0) {
                    setChanged();
                    notifyObservers("date_error" + from);
                }
                dataResult(false);
            }
        });
        // No fresh copy: a fetch starts, and when an earlier fetch recorded a max-age, the stale
        // body is shown first.
        if (netJsonCache.isExpires(getContext(), effectUrl)) {
            inPorcess = true;
            if (netJsonCache.isMaxSet(getContext(), effectUrl)) {
                // Parsing the stale body fills effectResListForOnline, so when the new body
                // arrives, setupOnlineRes stops at its early check and only notifies; the new body
                // is still written to disk and read on a later load.
                boolean loaded = setupOnlineRes(netJsonCache.get(effectUrl));

                netJsonCache.getJsonFromNet(getCall(), effectUrl, 1);
            } else {
                netJsonCache.getJsonFromNet(getCall(), effectUrl, 0);
            }
        } else {
            // Fresh copy: it is parsed synchronously. If parsing fails, the code refetches and
            // leaves the report to the cache callback.
            String json = netJsonCache.get(effectUrl);
            boolean loaded = setupOnlineRes(json);
            if (!loaded) {
                netJsonCache.getJsonFromNet(getCall(), effectUrl, 1);
                return;
            }
            dataResult(true);
        }
    }

    /**
     * Shared early exit: when online effects are already loaded, it only notifies observers.
     */
    private boolean localResAnNotify() {
        if (effectResListForOnline.size() > 0) {
            setChanged();
            notifyObservers();
            return true;
        }
        return false;
    }

    /**
     * Encrypts the request JSON with RsaEncryptor and sends it as the form field data; if
     * encryption throws, the form is built without that field.
     */
    private RequestBody getRequestBody() {
        JSONObject jsonObject = getRequestParams();
        FormBody.Builder body = new FormBody.Builder();
        try {
            body.add("data", RsaEncryptor.encrypt(jsonObject.toString(),"" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.build();
    }

    /**
     * Fixed request parameters; none depends on device or app state.
     */
    private JSONObject getRequestParams() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("statue", 2);
        jsonObject.put("county", 1);
        jsonObject.put("type", 3);
        jsonObject.put("package", "com.backgrounderaser.cutout.photoeditor");
        return jsonObject;
    }

    /**
     * Builds a new client for every call, with a 15 s connect timeout and 20 s read and write
     * timeouts, and sends the encrypted form to effectUrl by POST.
     */
    private Call getCall() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        Request request = new Request.Builder()
                .url(effectUrl)
                .post(getRequestBody())
                .build();
        return client.newCall(request);
    }

    /**
     * Returns true when the list is usable; the full rebuild runs only while no online effects are
     * loaded.
     */
    private boolean setupOnlineRes(String json) {
        long start;
        start = System.currentTimeMillis();
        if (localResAnNotify()) {
            return true;
        }
        start = System.currentTimeMillis();
        effectResListForOnline.clear();
        try {
            // A null or malformed body, or one without data, throws here and lands in the catch.
            loadJsonData(JSON.parseObject(json, EffectOnlineJson.class).getData());
            if (effectResListForOnline.size() > 0){
                Analytics.sendEvent("HomeOnlineEffectShow");
            }
            for (EffectRes res : effectResListForOnline) {
                // Online effects go after the built-ins in both flat lists, so the built-ins keep
                // their indexes.
                effectRes.add(res);
                effectResForGallery.add(res);
            }
            // Every derived list is cleared and rebuilt from effectRes, so an online effect whose
            // groupname matches a built-in group, for example Drip, joins that group.
            effectGroupListForSimple.clear();
            effectResListForSimple.clear();
            effectGroupListForGallery.clear();
            start = System.currentTimeMillis();
            effectGroupListForSimple.add(getTransparentEffectRes());
            effectGroupListForSimple.add(getGalleryEffectRes());
            start = System.currentTimeMillis();
            for (EffectRes res : effectRes) {
                getList(res.getGroupname(), effectGroupListForSimple).add(res);
            }
            // Unlike initDefaultData, this pass sorts the editor groups, so where None and
            // PhotoAlbum end up depends on their groupsort.
            sortGroupList(effectGroupListForSimple);
            start = System.currentTimeMillis();
            for (List<EffectRes> li : effectGroupListForSimple) {
                for (EffectRes res : li) {
                    effectResListForSimple.add(res);
                }
            }
            start = System.currentTimeMillis();
            for (EffectRes res : effectResForGallery) {
                getList(res.getGroupname(), effectGroupListForGallery).add(res);
            }
            sortGroupList(effectGroupListForGallery);
            start = System.currentTimeMillis();
            List<EffectRes> allList = new ArrayList<>();
            // All is inserted after sorting so that it stays first, and it is then shuffled, so
            // its order changes with every load.
            effectGroupListForGallery.add(0, allList);
            for (EffectRes res : effectResForGallery) {
                allList.add(res);
            }
            start = System.currentTimeMillis();
            // random order for the combined gallery group
            Collections.shuffle(allList);
            loadEndTime = System.currentTimeMillis();
        } catch (Exception e) {
            effectResListForOnline.clear();
            // A list that failed before the rebuild keeps its groups; one that failed midway is
            // emptied, as its flat list already is.
            if (effectResListForSimple.isEmpty()) {
                effectGroupListForSimple.clear();
            }
            e.printStackTrace();
            return false;
        }
        // Observers are notified only after a successful rebuild; a failure returns false without
        // notifying.
        setChanged();
        notifyObservers();
        return true;
    }

    private long loadEndTime;
    private int totalSize;

    /**
     * Turns server groups into EffectOnlineRes objects and keeps only those whose version range
     * admits this app and whose type is allowed on this device; totalSize counts the entries
     * before filtering.
     */
    private void loadJsonData(List<EffectOnlineJson.DataBean> data) {
        totalSize = 0;
        for (EffectOnlineJson.DataBean dataBean : data) {
            List<EffectOnlineJson.DataBean.ConfBean> confs = dataBean.getConf();
            totalSize += confs.size();
            for (EffectOnlineJson.DataBean.ConfBean conf : confs) {
                EffectOnlineRes res = new EffectOnlineRes();
                res.setName(conf.getMaterial().getName());
                res.setDisIconPath(conf.getMaterial().getImage());
                res.setIconPath(conf.getMaterial().getIcon());
                res.setZipUri(conf.getMaterial().getData_zip());
                res.setGroupname(dataBean.getName());
                res.setGroupsort(dataBean.getSort_num());
                res.setSort(conf.getSort_num());
                // Any nonzero flag value counts as true.
                res.setHot(conf.getIs_hot() == 0 ? false : true);
                res.setNew(conf.getIs_new() == 0 ? false : true);
                res.setRec(conf.getIs_rec() == 0 ? false : true);

                res.setType(getType(dataBean));


                // Example: app version code 120 with min "100" and max "110" passes the minimum
                // check, but 120 > 110 fails the maximum, so the effect is dropped. Null or empty
                // bounds are not checked. A bound that does not parse as an integer throws into
                // the catch with both flags still true, so the effect is kept.
                boolean isMax_version = true, isMin_version = true;
                try {
                    int currentVersion =(int)getAppVersionCode(PicLayerApplication.getAppContext());
                    String minVersion = conf.getMin_version();
                    if (minVersion != null && minVersion.length() > 0
                            && currentVersion < Integer.parseInt(minVersion)) {
                        isMin_version = false;
                    }
                    if (isMin_version) {
                        String maxVersion = conf.getMax_version();
                        if (maxVersion != null && maxVersion.length() > 0
                                && currentVersion > Integer.parseInt(maxVersion)) {
                            isMax_version = false;
                        }
                    }
                } catch (Exception e) {
                    Analytics.logEvent("effectmanager_checkversion_error");
                    Log.d("xlbtest", "effectmanager_checkversion_error: ");
                    e.printStackTrace();
                }
                // drip video effects are hidden on the configured device models
                boolean deviceAllowed = true;
                // The model list comes from config key dripvideo_device and is matched exactly,
                // without trimming: "A1,B2" blocks model B2, but "A1, B2" does not. A null config
                // value throws into the catch, and the effect stays allowed.
                if (res.getType().equals(EffectRes.Type.DripVideo)) {
                    String devices = ConfigManager.getString("dripvideo_device");
                    try {
                        String[] blockedModels = devices.split(",");
                        String model = Build.MODEL;
                        for(int i = 0;i<blockedModels.length;i++){
                            if(blockedModels[i].equals(model))
                                deviceAllowed = false;
                        }
                    } catch (Exception  e) {
                        e.printStackTrace();
                    }
                }

                if (isMin_version && isMax_version && deviceAllowed)
                    effectResListForOnline.add(res);
            }
        }
        // Logs totalSize, the count before filtering.
        Log.i("xxy", "素材总量：" + totalSize);
    }

    /**
     * True for effects not marked rec; a rec effect passes only when config is_recperson is "1",
     * which also logs two ad events.
     */
    private boolean isCheckRecPersion(EffectOnlineRes res) {
        boolean isRecPerson = true;
        if (res.isRec()) {
            String recPerson = ConfigManager.getString("is_recperson");
            if (recPerson != null && recPerson.equals("1")) {
                Analytics.logEvent("AD_Video_user_all");
                Analytics.sendEvent("AD_Video_user");
            } else {
                isRecPerson = false;
            }
        }
        return isRecPerson;
    }

    /**
     * The group name sets a default type: DoubleExposure unless the name is Drip,
     * OneStrokePainting or Upside Down, which give Drip. A non-empty desc that is one of the four
     * listed values overrides it, and other desc values keep the name-based type. Example: name
     * Drip with desc DripVideo gives DripVideo.
     */
    private EffectRes.Type getType(EffectOnlineJson.DataBean dataBean) {
        EffectRes.Type type = EffectRes.Type.DoubleExposure;
        if (dataBean.getName().equals("DoubleExposure")){
            type = EffectRes.Type.DoubleExposure;
        }else if (dataBean.getName().equals("Drip")||dataBean.getName().equals("OneStrokePainting")||
                dataBean.getName().equals("Upside Down")){
            type = EffectRes.Type.Drip;
        }
        if (dataBean.getDesc() != null&&dataBean.getDesc().length()>0) {
            switch (dataBean.getDesc()) {
                case "DoubleExposure":
                    type = EffectRes.Type.DoubleExposure;
                    break;
                case "Drip":
                    type = EffectRes.Type.Drip;
                    break;
                case "DripVideo":
                    type = EffectRes.Type.DripVideo;
                    break;
                case "DripVideoTA":
                    type = EffectRes.Type.DripVideoTA;
                    break;
            }
        }
        return type;
    }
    /**
     * Sorts the milliseconds elapsed since startTime into two-second bands for an analytics event:
     * 4,500 ms gives "4-6", and 10,000 ms or more gives "10+".
     */
    private void cutTimeAyEvent(long startTime){
        long endTime = System.currentTimeMillis();
        long time = endTime - startTime;
        String eventValue = "10+";
        if(time<2000){
            eventValue = "0-2";
        }else if(time<4000){
            eventValue = "2-4";
        }else if(time<6000){
            eventValue = "4-6";
        }else if(time<8000){
            eventValue = "6-8";
        }else if(time<10000){
            eventValue = "8-10";
        }
        Analytics.logEventWithValue(PicLayerApplication.getAppContext(),"HomeOnlineEffectLoading","df",eventValue);
    }

    /**
     * Uses the long version code on Android P and later and the int versionCode before that;
     * returns 0 when the package lookup fails.
     */
    public static long getAppVersionCode(Context context) {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return appVersionCode;
    }

    /**
     * Builds a built-in effect with a group name and both image layers.
     */
    private EffectRes getEffectRes(String name, String groupName, String fgPath, String bgPath, String iconPath, String disIconPath, EffectRes.Type type) {
        EffectRes res = new EffectRes();
        res.setName(name);
        res.setGroupname(groupName);
        res.setFgPath(fgPath);
        res.setBgPath(bgPath);
        res.setIconPath(iconPath);
        res.setDisIconPath(disIconPath);
        res.setType(type);
        return res;
    }

    /**
     * Variant without a group name; it takes bgPath before fgPath and disIconPath last, so check
     * the argument order when calling it.
     */
    private EffectRes getEffectRes(String name, String bgPath, String fgPath, String iconPath, EffectRes.Type type, String disIconPath) {
        EffectRes res = new EffectRes();
        res.setName(name);
        res.setBgPath(bgPath);
        res.setFgPath(fgPath);
        res.setIconPath(iconPath);
        res.setDisIconPath(disIconPath);
        res.setType(type);
        return res;
    }
}
