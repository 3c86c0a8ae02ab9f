// Stand-in for the context framework (com.intel.context.service): the Historical interface, typed
// data stores of JSON items kept in memory for the life of the process (one instance, shared by
// every Accessor).
package com.intel.context.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Historical {

    private static final String KEY_DATASET = "dataSet";
    private static final String KEY_WHERE = "where";
    private static final String KEY_EQUAL = "=";
    private static final String KEY_LATESTOF = "latestOf";
    private static final String KEY_ITEM_IDENTIFIERS = "itemIdentifiers";
    private static final String KEY_SORT = "sort";
    private static final String KEY_CREATED_TIME = "createdTime_gmtTime";
    private static final String VALUE_DESC = "desc";
    private static final String KEY_LIMIT = "limit";
    private static final String KEY_COUNT = "count";
    private static final String KEY_MAX_ITEM_COUNT = "max_item_count";
    private static final String VALUE_PREFIX = "value_";

    private static class Stored {
        String mValue;
        JSONObject mJson;
        long mCreatedTime;
        long mSeq;
    }

    private static class Store {
        String mType;
        int mMaxItemCount;
        List<Stored> mItems = new ArrayList<Stored>();
    }

    /** Creation time, then storing order for items stamped in the same millisecond. */
    private static final Comparator<Stored> OLDEST_FIRST = new Comparator<Stored>() {
        @Override
        public int compare(Stored a, Stored b) {
            if (a.mCreatedTime != b.mCreatedTime) {
                return a.mCreatedTime < b.mCreatedTime ? -1 : 1;
            }
            return a.mSeq < b.mSeq ? -1 : (a.mSeq == b.mSeq ? 0 : 1);
        }
    };

    private final Map<String, Store> mStores = new LinkedHashMap<String, Store>();
    private int mStoreCount;
    private long mItemCount;

    Historical() {
    }

    public synchronized String createDataStore(DataStoreTuple tuple) throws CFException {
        if (tuple.mType == null || tuple.mType.isEmpty()) {
            throw new CFException(CFException.ErrorCode.CFERROR_INVALID_ARGUMENT,
                    "no data store type");
        }
        Store store = new Store();
        store.mType = tuple.mType;
        if (tuple.mOptions != null) {
            try {
                store.mMaxItemCount = new JSONObject(tuple.mOptions).optInt(KEY_MAX_ITEM_COUNT, 0);
            } catch (JSONException e) {
                throw new CFException(CFException.ErrorCode.CFERROR_INVALID_ARGUMENT,
                        "bad options: " + tuple.mOptions);
            }
        }
        String dataSet = "DataSet" + (++mStoreCount);
        mStores.put(dataSet, store);
        return dataSet;
    }

    /**
     * {"dataSet":[ids]} of the stores whose type is the tuple's identifier, "" when none. Callers
     * pass no filter.
     */
    public synchronized String getDataSet(RecordTuple tuple, String filter) throws CFException {
        JSONArray ids = new JSONArray();
        for (Map.Entry<String, Store> entry : mStores.entrySet()) {
            if (entry.getValue().mType.equals(tuple.mIdentifier)) {
                ids.put(entry.getKey());
            }
        }
        if (ids.length() == 0) {
            return "";
        }
        try {
            return new JSONObject().put(KEY_DATASET, ids).toString();
        } catch (JSONException e) {
            throw new CFException(CFException.ErrorCode.CFERROR_INVALID_ARGUMENT, e.getMessage());
        }
    }

    public synchronized boolean storeData(String dataSet, Item item) throws CFException {
        Store store = getStore(dataSet);
        Stored stored = new Stored();
        stored.mValue = item.getValue();
        try {
            stored.mJson = new JSONObject(stored.mValue);
        } catch (Exception e) {
            throw new CFException(CFException.ErrorCode.CFERROR_INVALID_ARGUMENT,
                    "value is not a JSON object");
        }
        stored.mCreatedTime = System.currentTimeMillis();
        stored.mSeq = ++mItemCount;
        store.mItems.add(stored);
        if (store.mMaxItemCount > 0 && store.mItems.size() > store.mMaxItemCount) {
            store.mItems.remove(0);
        }
        return true;
    }

    /** Applies latestOf, then where, then sort, then limit. */
    public synchronized ItemList getStoredData(String query) throws CFException {
        List<Stored> items;
        try {
            JSONObject jquery = new JSONObject(query);
            items = new ArrayList<Stored>(getStore(jquery.optString(KEY_DATASET, null)).mItems);
            Collections.sort(items, OLDEST_FIRST);

            JSONObject latestOf = jquery.optJSONObject(KEY_LATESTOF);
            JSONArray identifiers = latestOf == null ? null : latestOf.optJSONArray(KEY_ITEM_IDENTIFIERS);
            if (identifiers != null && identifiers.length() > 0) {
                items = latestOf(items, identifiers);
            }

            JSONObject where = jquery.optJSONObject(KEY_WHERE);
            if (where != null) {
                items = where(items, where);
            }

            JSONObject sort = jquery.optJSONObject(KEY_SORT);
            if (sort != null && VALUE_DESC.equals(sort.optString(KEY_CREATED_TIME))) {
                Collections.reverse(items);
            }

            JSONObject limit = jquery.optJSONObject(KEY_LIMIT);
            if (limit != null && limit.has(KEY_COUNT) && limit.getInt(KEY_COUNT) < items.size()) {
                items = items.subList(0, limit.getInt(KEY_COUNT));
            }
        } catch (JSONException e) {
            throw new CFException(CFException.ErrorCode.CFERROR_INVALID_ARGUMENT,
                    "bad query: " + query);
        }

        List<Item> result = new ArrayList<Item>();
        for (Stored stored : items) {
            Item item = new Item();
            item.setValue(stored.mValue);
            result.add(item);
        }
        return new ItemList(result);
    }

    private Store getStore(String dataSet) throws CFException {
        Store store = dataSet == null ? null : mStores.get(dataSet);
        if (store == null) {
            throw new CFException(CFException.ErrorCode.CFERROR_NOT_FOUND,
                    "no data set " + dataSet);
        }
        return store;
    }

    /** Keeps the newest item of each combination of the fields' values, oldest first. */
    private static List<Stored> latestOf(List<Stored> items, JSONArray identifiers) throws JSONException {
        Map<String, Stored> newest = new HashMap<String, Stored>();
        for (Stored stored : items) {
            JSONArray key = new JSONArray();
            for (int i = 0; i < identifiers.length(); i++) {
                key.put(stored.mJson.opt(field(identifiers.getString(i))));
            }
            newest.put(key.toString(), stored);
        }
        Set<Stored> kept = new HashSet<Stored>(newest.values());
        List<Stored> ret = new ArrayList<Stored>();
        for (Stored stored : items) {
            if (kept.contains(stored)) {
                ret.add(stored);
            }
        }
        return ret;
    }

    /** Keeps the items whose every named field equals the value given with "=". */
    private static List<Stored> where(List<Stored> items, JSONObject where) throws CFException {
        List<Stored> ret = new ArrayList<Stored>();
        for (Stored stored : items) {
            boolean match = true;
            Iterator<?> keys = where.keys();
            while (match && keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject condition = where.optJSONObject(key);
                if (condition == null || !condition.has(KEY_EQUAL)) {
                    throw new CFException(CFException.ErrorCode.CFERROR_INVALID_ARGUMENT,
                            "unsupported condition on " + key);
                }
                match = same(stored.mJson.opt(field(key)), condition.opt(KEY_EQUAL));
            }
            if (match) {
                ret.add(stored);
            }
        }
        return ret;
    }

    private static String field(String name) {
        return name.startsWith(VALUE_PREFIX) ? name.substring(VALUE_PREFIX.length()) : name;
    }

    private static boolean same(Object value, Object wanted) {
        if (value instanceof Number && wanted instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) wanted).doubleValue();
        }
        return value != null && value.equals(wanted);
    }
}
