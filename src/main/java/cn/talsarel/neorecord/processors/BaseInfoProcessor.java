/*
 * Talks to the record server over HTTP for account and child-profile work: logging in,
 * registering, changing the password, sending feedback, syncing height and weight readings, and
 * downloading or uploading the child's avatar. Results are mirrored into the content provider
 * tables and shared preferences. Each network method first checks Utils.isConnected and otherwise
 * returns StatusCode.NET_UNUSABLE. It then maps network exceptions onto StatusCode values and
 * returns either one of those or the raw HTTP status. login and register build their own
 * DefaultHttpClient and shut it down afterwards; the other methods use the shared
 * CustomHttpClient. Those that address the user's resources start from getUserUri and return
 * UNKNOW_EXCEPTION when it yields null, while login stores the user-id and userName that later
 * calls read back from preferences.
 */
package cn.talsarel.neorecord.processors;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import cn.talsarel.neorecord.beans.Children;
import cn.talsarel.neorecord.beans.User;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.measure.MeasureActivity;
import cn.talsarel.neorecord.net.Base64Coder;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.GZipHttpRequestInterceptor;
import cn.talsarel.neorecord.net.GZipHttpResponseInterceptor;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.utils.CipherUtil;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getResolver, getSharedPreferences, getUserUri and mContext are not declared here, so they come
 * from UserTaskProcessor.
 */
public class BaseInfoProcessor extends UserTaskProcessor {

    /**
     * Keeps the context in mContext, which is used for connectivity checks, content resolver
     * access and Config lookups.
     */
    public BaseInfoProcessor(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Authenticates with a GET to /protected/users, using Digest credentials for name and pswd
     * scoped to Config.hostIp on any port and realm "realm", with gzip interceptors on request and
     * response. On status 200 the JSON body goes to saveInfo; any other status is returned as is.
     * Because saveInfo runs inside the try, a malformed uri or a missing field there turns a 200
     * into UNKNOW_EXCEPTION. The starting NET_UNUSABLE is only returned when there is no
     * connection, since every connected path overwrites it.
     */
    public int login(final String name, final String pswd) {
        int statuCode = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            final DefaultHttpClient client = new DefaultHttpClient();
            final CredentialsProvider credsProvider = new BasicCredentialsProvider();
            try {
                credsProvider.setCredentials(new AuthScope(Config.hostIp, AuthScope.ANY_PORT, "realm"),
                        new UsernamePasswordCredentials(name, pswd));
                client.setCredentialsProvider(credsProvider);
                final List<String> authPrefs = new ArrayList<String>();
                authPrefs.add("Digest");
                client.getParams().setParameter("Digest", authPrefs);
                client.addRequestInterceptor(new GZipHttpRequestInterceptor());
                client.addResponseInterceptor(new GZipHttpResponseInterceptor());
                final HttpGet httpGet = new HttpGet(Config.rootPath + "/protected/users");
                HttpResponse response = client.execute(httpGet);
                statuCode = response.getStatusLine().getStatusCode();
                if (statuCode == 200) {
                    final JSONObject user = new JSONObject(EntityUtils.toString(response.getEntity()));
                    saveInfo(user, name, pswd);
                }
            } catch (HttpHostConnectException e) {
                statuCode = StatusCode.SERVER_NOT_OPEN;
                e.printStackTrace();
            } catch (SocketException e) {
                statuCode = StatusCode.NET_SERVER_UNUSABLE;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                statuCode = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                statuCode = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                statuCode = StatusCode.UNKNOW_EXCEPTION;
                e.printStackTrace();
            } finally {
                // The client is created for this call alone, so its connection manager is shut
                // down here on every path, success or failure.
                client.getConnectionManager().shutdown();
            }
        }
        return statuCode;
    }

    /**
     * Derives the token and the user id from the uri field of the login response, then writes the
     * user row, the preferences and the child rows in that order. The id is Long.valueOf of what
     * UriUtils.getLastSegement returns, so that segment must be numeric. A uri with no query makes
     * getQuery return null and throws, which login reports as UNKNOW_EXCEPTION.
     */
    private void saveInfo(JSONObject user, String name, String pswd) throws JSONException, URISyntaxException {
        String userUri = user.getString("uri");
        URI uri = new URI(userUri);
        // Keeps the piece after the first '=': "tocken=abc" gives "abc", while "a=1&b=2" splits
        // into "a", "1&b", "2" and gives "1&b".
        final String tocken = uri.getQuery().split("=")[1];
        final User mUser = new User();
        mUser.setId(Long.valueOf(UriUtils.getLastSegement(userUri)));
        mUser.setUserName(name);
        mUser.setPassword(pswd);
        mUser.setTocken(tocken);
        // The password is stored here exactly as passed in, unlike saveRegistInfo, which stores
        // the CipherUtil hash.
        saveOrUpdateUser(mUser);
        final SharedPreferences.Editor e = getSharedPreferences().edit();
        e.putLong("user-id", mUser.getId());
        e.putString("userName", name);
        e.putString("password", mUser.getPassword());
        e.putString("tocken", tocken);
        // commit writes synchronously, so user-id, userName and tocken are in preferences before
        // the child rows are reconciled and before login returns.
        e.commit();
        saveOrUpdate(user, mUser.getId());
    }

    /**
     * Reconciles the local child row of user pId with the "children" object of the login response.
     * Utils.setInitInfo records whether the server already holds a birthday. When a row exists
     * with info_synced 0, the local copy is read back and nothing is written. When it is marked
     * synced, server values overwrite it. When there is none, a row keyed by childID is inserted.
     */
    private void saveOrUpdate(JSONObject objStr, long pId) throws JSONException {
        Cursor cursor = null;
        final String projection[] = new String[] {"_id", "info_synced"};
        cursor = getResolver().query(DBContentprovider.URI_CHILDREN, projection, "user_id=?",
                new String[] { String.valueOf(pId) }, null);
        Children child = new Children();
        ContentValues values;
        try {
            // A missing children object or childID throws into the catch below, so login still
            // reports its 200 even when no child row was written.
            JSONObject obj = objStr.getJSONObject("children");
            if (!obj.has("birthday")) {
                // no birthday yet: only make sure a local child row exists
                if (cursor != null && cursor.moveToNext()) {
                    // Both branches clear the init flag; only the missing-row case inserts, and
                    // then with just user_id and _id set.
                    Utils.setInitInfo(false);
                } else {
                    Utils.setInitInfo(false);
                    values = new ContentValues();
                    values.put("user_id", pId);
                    values.put("_id", obj.getLong("childID"));
                    getResolver().insert(DBContentprovider.URI_CHILDREN, values);
                }
            } else {
                Utils.setInitInfo(true);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        int synInfo = cursor.getInt(cursor.getColumnIndex("info_synced"));
                        // info_synced 0 marks profile edits not yet uploaded, so the local values
                        // are kept instead of being overwritten by the server's.
                        if (synInfo == 0) {
                            child = initChild(pId);
                        } else {
                            child = initChild(obj);
                            values = initContentValues(child);
                            // Matched by the _id read from the first row, so only that one row of
                            // the user is changed.
                            getResolver().update(DBContentprovider.URI_CHILDREN, values, "_id=" + id, null);
                        }
                    }
                } else {
                    child = initChild(obj);
                    values = initContentValues(child);
                    // A fresh row built from server data counts as synced for both icon and info.
                    // It needs user_id and _id added because initContentValues sets neither.
                    values.put("icon_synced", 1);
                    values.put("user_id", pId);
                    values.put("_id", obj.getLong("childID"));
                    getResolver().insert(DBContentprovider.URI_CHILDREN, values);
                }
            }
            child.setId(obj.getLong("childID"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("NeoBaby", e.getMessage());
        } finally {
            // Closed in finally so the cursor is released on every branch, including after a JSON
            // error.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps a Children bean onto the profile columns and sets info_synced to 1, meaning the row
     * matches the server; identity columns are left for the caller to add.
     */
    private ContentValues initContentValues(Children child) {
        ContentValues values = new ContentValues();
        values.put("child_name", child.getChildrenName());
        values.put("sex", child.getSex());
        values.put("birthday", child.getBirthday());
        values.put("address", child.getAddress());
        values.put("neck_name", child.getNeckName());
        values.put("icon_path", child.getHeadPath());
        values.put("info_synced", 1);
        return values;
    }

    /**
     * Rebuilds a Children bean from the first local child row of user pId. Column indexes follow
     * the projection order, so birthday is 4 and neck_name is 6. With no row the bean comes back
     * empty.
     */
    private Children initChild(long pId) {
        Children child = new Children();
        String projection[] = new String[] {"_id", "icon_path", "child_name", "sex", "birthday", "address", "neck_name"};
        Cursor cursor = getResolver().query(DBContentprovider.URI_CHILDREN, projection, "user_id=?",
                new String[] { String.valueOf(pId) }, null);
        if (cursor.moveToNext()) {
            child.setId(cursor.getLong(0));
            String path = cursor.getString(1);
            String name = cursor.getString(2);
            byte sex = (byte) cursor.getInt(3);
            String address = cursor.getString(5);
            String neckName = cursor.getString(6);
            child.setSex(sex);
            child.setBirthday(cursor.getLong(4));
            child.setMonthOfAge(Utils.getMonthOfAge(cursor.getLong(4), 0));
            child.setNeckName(neckName);
            // A null path leaves the head path unset, while a path whose file has gone becomes "",
            // so a stale file is never reported.
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    child.setHeadPath(path);
                } else {
                    child.setHeadPath("");
                }
            }
            // Null name and address become "" so callers get non-null strings for both.
            if (name != null) {
                child.setChildrenName(name);
            } else {
                child.setChildrenName("");
            }
            if (address != null) {
                child.setAddress(address);
            } else {
                child.setAddress("");
            }
        }
        cursor.close();
        return child;
    }

    /**
     * Upserts the user row keyed by user_name. An existing name gets only its tocken and password
     * refreshed and keeps its _id; a new name is inserted with the server id. Returns true unless
     * a provider call throws, and closes the cursor in finally either way.
     */
    private boolean saveOrUpdateUser(User user) {
        boolean isSuccess = false;
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            cursor = getResolver().query(DBContentprovider.URI_USER, new String[] { "_id" }, "user_name=?",
                    new String[] { user.getUserName() }, null);
            if (cursor != null && cursor.getCount() > 0) {
                values.put("tocken", user.getTocken());
                values.put("password", user.getPassword());
                getResolver().update(DBContentprovider.URI_USER, values, "user_name=?",
                        new String[] { user.getUserName() });
            } else {
                values.put("_id", user.getId());
                values.put("user_name", user.getUserName());
                values.put("tocken", user.getTocken());
                values.put("password", user.getPassword());
                getResolver().insert(DBContentprovider.URI_USER, values);
            }
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isSuccess;
    }

    /**
     * Sends the child profile JSON in obj as the form field "children" in a PUT to the user uri
     * with query type=msg, and returns the server's status unchanged. Parsing obj first means
     * malformed JSON fails as UNKNOW_EXCEPTION before any request is made.
     */
    public int updateBasicMsg(final String obj) {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            // This preset is what the empty HttpHostConnectException catch below returns.
            type = StatusCode.SERVER_NOT_OPEN;
            try {
                final String userUri = getUserUri();
                if (userUri == null) {
                    return StatusCode.UNKNOW_EXCEPTION;
                }
                final String itemUri = UriUtils.addQuery("type=msg", userUri);
                JSONObject objStr = new JSONObject(obj);
                HttpPut httpPut = new HttpPut(itemUri);
                final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("children", objStr.toString()));
                httpPut.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                final HttpResponse response = CustomHttpClient.getHttpClient().execute(httpPut);
                type = response.getStatusLine().getStatusCode();
            } catch (HttpHostConnectException e) {
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                type = StatusCode.UNKNOW_EXCEPTION;
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Builds a Children bean from the server's children object. birthday, sex and neckName are
     * required, since getLong, getInt and getString throw when the key is absent; childName,
     * address and avatar are optional. Only a path is computed for the avatar; the file itself is
     * not fetched here.
     */
    private Children initChild(JSONObject obj) throws JSONException {
        long birthday = obj.getLong("birthday");
        final Children child = new Children();
        if (obj.has("childName")) {
            child.setChildrenName(obj.getString("childName"));
        }
        if (obj.has("address")) {
            child.setAddress(obj.getString("address"));
        }
        child.setSex((byte) obj.getInt("sex"));
        child.setBirthday(birthday);
        child.setNeckName(obj.getString("neckName"));
        child.setMonthOfAge(Utils.getMonthOfAge(birthday, 0));
        if (obj.has("avatar")) {
            Log.i("NeoBaby", obj.getString("avatar"));
            // With userName "u" and avatar "a.jpg", the head path becomes the image dir followed
            // by "/u/avatars/a.jpg", the same directory getHeadphoto writes into.
            final String userdir = Utils.getImageDir() + "/"
                    + Config.getString(mContext, "userName", "guest") + "/avatars";
            String path = userdir + "/" + obj.getString("avatar");
            child.setHeadPath(path);
        }
        return child;
    }

    /**
     * Changes the password with a PUT to the user uri (type=msg) carrying the
     * CipherUtil.generatePassword value rather than the plain text. On 202 with a body, that body
     * replaces tocken in shared preferences; the local user table is not updated. Socket and
     * timeout failures are mapped without logging.
     */
    public int alertPwd(String pwd) {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            // Preset so that the empty HttpHostConnectException catch yields SERVER_NOT_OPEN.
            type = StatusCode.SERVER_NOT_OPEN;
            try {
                String userUri = getUserUri();
                if (userUri == null) {
                    return StatusCode.UNKNOW_EXCEPTION;
                }
                String itemsUri = UriUtils.addQuery("type=msg", userUri);
                final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("password", CipherUtil.generatePassword(pwd)));
                final HttpPut httpPut = new HttpPut(itemsUri);
                httpPut.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                final HttpResponse response = CustomHttpClient.getHttpClient().execute(httpPut);
                type = response.getStatusLine().getStatusCode();
                if ((type == 202) && (response.getEntity() != null)) {
                    String tocken = EntityUtils.toString(response.getEntity());
                    final SharedPreferences.Editor e = getSharedPreferences().edit();
                    e.putString("tocken", tocken);
                    e.commit();
                }
            } catch (HttpHostConnectException e) {
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
            } catch (Exception e) {
                type = StatusCode.UNKNOW_EXCEPTION;
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Uploads one height or weight reading for the current child and, on 202, links the local row
     * to its server copy. The path is userUri/childs/<child server id>/heights, or weights for any
     * other mDataType. On 202 the body is parsed as the server id and stored in server_side_id of
     * the row whose _id is localId, and SUCCESS_ACCEPT is returned. Other statuses leave the
     * result at NET_UNUSABLE.
     */
    public int saveMeasureValue(int mDataType, Integer value, int localId, String recordTime) {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            // value is unboxed before the try, so a null value throws out of the method instead of
            // becoming a status. The float form turns 170 into "170.0" in the posted field.
            float v = value.intValue();
            try {
                final String userUri = getUserUri();
                if (userUri == null) {
                    return StatusCode.UNKNOW_EXCEPTION;
                }
                String itemsUri = UriUtils.addSegement("childs", userUri);
                itemsUri = UriUtils.addSegement(String.valueOf(Config.getChildServerID(mContext)),
                        itemsUri);
                if (mDataType == MeasureActivity.DATA_TYPE_HEIGHT) {
                    itemsUri = UriUtils.addSegement("heights", itemsUri);
                } else {
                    itemsUri = UriUtils.addSegement("weights", itemsUri);
                }

                final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("value", String.valueOf(v)));
                // recordTime is optional; without it only value is posted.
                if (recordTime != null) {
                    nvps.add(new BasicNameValuePair("recordTime", recordTime));
                }
                final HttpPost httpPost = new HttpPost(itemsUri);
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                final HttpResponse response = CustomHttpClient.getHttpClient().execute(httpPost);
                if (response.getStatusLine().getStatusCode() == 202) {
                    // A body that is not a plain integer throws NumberFormatException and is
                    // reported as UNKNOW_EXCEPTION, with no local update.
                    final long id = Long.valueOf(EntityUtils.toString(response.getEntity()));
                    final ContentValues values = new ContentValues();
                    values.put("server_side_id", id);
                    // The table is chosen by the same data-type test as the path, so a height id
                    // never lands in the weight table.
                    mContext.getContentResolver().update(
                            (mDataType == MeasureActivity.DATA_TYPE_HEIGHT) ? DBContentprovider.URI_HEIGHT
                                    : DBContentprovider.URI_WEIGHT, values, "_id=" + localId,
                            null);
                    type = StatusCode.SUCCESS_ACCEPT;
                }
            } catch (HttpHostConnectException e) {
                type = StatusCode.SERVER_NOT_OPEN;
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                type = StatusCode.UNKNOW_EXCEPTION;
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Downloads readings newer than lastTime for the current child from the same heights or
     * weights path that saveMeasureValue posts to. It stores them with saveMeasure and returns
     * 200. A status other than 200 leaves the try and reaches the final NET_UNUSABLE return, the
     * same value used when there is no connection.
     */
    public int getMeasureValue(int lastTime, int mDataType) {
        if (Utils.isConnected(mContext)) {
            try {
                String userUri = getUserUri();
                if (userUri == null) {
                    return StatusCode.UNKNOW_EXCEPTION;
                }
                String itemsUri = UriUtils.addSegement("childs", userUri);
                itemsUri = UriUtils.addSegement(String.valueOf(Config.getChildServerID(mContext)),
                        itemsUri);
                if (mDataType == MeasureActivity.DATA_TYPE_HEIGHT) {
                    itemsUri = UriUtils.addSegement("heights", itemsUri);
                } else {
                    itemsUri = UriUtils.addSegement("weights", itemsUri);
                }
                String measureUri = UriUtils.addQuery("lastTime", String.valueOf(lastTime), itemsUri);
                HttpGet httpEet = new HttpGet(measureUri);
                HttpResponse response = CustomHttpClient.getHttpClient().execute(httpEet);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    final JSONArray array = new JSONArray(EntityUtils.toString(response.getEntity()));
                    saveMeasure(array, mDataType);
                    return statusCode;
                }
            } catch (HttpHostConnectException e) {
                e.printStackTrace();
                return StatusCode.SERVER_NOT_OPEN;
            } catch (SocketException e) {
                e.printStackTrace();
                return StatusCode.NET_SERVER_UNUSABLE;
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                return StatusCode.CONNECT_TIMEOUT;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return StatusCode.CONNECT_TIMEOUT;
            } catch (Exception e) {
                e.printStackTrace();
                return StatusCode.UNKNOW_EXCEPTION;
            }
        }
        return StatusCode.NET_UNUSABLE;
    }

    /**
     * JSON keys of a downloaded reading; HEIGHT or WEIGHT is picked by data type in
     * saveMeasureToDB.
     */
    private static final String RECORDTIME = "recordTime";
    private static final String HEIGHT = "height";
    private static final String WEIGHT = "weight";

    /**
     * Stores each element of a downloaded array in order and needs no connection. A bad field
     * inside an element is logged and skipped by saveMeasureToDB, so the loop goes on. An element
     * that is not an object throws here and ends the loop, leaving the earlier ones saved.
     */
    public void saveMeasure(JSONArray array, int mDataType) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject measure = array.getJSONObject(i);
                saveMeasureToDB(measure, mDataType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts one reading into the record table, scoped to the child from Config.getChildId and to
     * type height or weight. The reading's id is the server id. When isMeasure finds it, only
     * record_time and value are updated; otherwise a new row also gets server id, user, type,
     * child and seal. Example: {"id":7,"height":72,...} with the height type writes value 72 to
     * the row with server_side_id 7.
     */
    private void saveMeasureToDB(JSONObject measure, int mDataType) {
        try {
            int value;
            String type;
            if (mDataType == MeasureActivity.DATA_TYPE_HEIGHT) {
                // getInt truncates a fractional number, so a reading of 72.5 is stored as 72.
                value = measure.getInt(HEIGHT);
                type = "height";
            } else {
                value = measure.getInt(WEIGHT);
                type = "weight";
            }
            long recordTime = measure.getLong(RECORDTIME);
            long id = measure.getLong("id");
            ContentValues values = new ContentValues();
            values.put("record_time", recordTime);
            values.put("value", value);
            if (isMeasure(id, type)) {
                String where = "server_side_id=? AND child_id=? AND type=? ";
                String[] selectionArgs = new String[] { String.valueOf(id),
                        String.valueOf(Config.getChildId(mContext)), type };
                mContext.getContentResolver().update(Database.Record.CONTENT_URI, values, where,
                        selectionArgs);
            } else {
                values.put("server_side_id", id);
                values.put("user_id", Config.getUserId(mContext));
                values.put("type", type);
                // Every inserted row gets seal "height" whatever its type, which is the value
                // isMeasure filters on when checking for an existing row.
                values.put("seal", "height");
                values.put("child_id", Config.getChildId(mContext));
                mContext.getContentResolver().insert(Database.Record.CONTENT_URI, values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the record table already holds a row with seal "height" for this server id,
     * the current child and the given type. Only existence matters, so all columns are fetched and
     * a first row is enough. The cursor is closed before returning.
     */
    private boolean isMeasure(long id, String type) {
        boolean flag = false;
        String selection = "seal=? AND server_side_id=? AND child_id=? AND type=? ";
        String[] selectionArgs = new String[] { "height",
                String.valueOf(id), String.valueOf(Config.getChildId(mContext)), type };
        Cursor recordCursor = mContext.getContentResolver().query(Database.Record.CONTENT_URI,
                null, selection, selectionArgs, null);
        if ((recordCursor != null) && recordCursor.moveToFirst()) {
            flag = true;
        }
        if ((recordCursor != null) && !recordCursor.isClosed()) {
            recordCursor.close();
        }
        return flag;
    }

    /**
     * Sends a GET to rootPath/users with an email query parameter and returns the server's status
     * as received. Nothing is stored locally, and getUserUri is not used.
     */
    public int getPwd(String email) {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            // Preset so the empty HttpHostConnectException catch reports SERVER_NOT_OPEN.
            type = StatusCode.SERVER_NOT_OPEN;
            try {
                String uri = UriUtils.addSegement("users", Config.rootPath);
                uri = UriUtils.addQuery("email", email, uri);
                HttpGet httpGet = new HttpGet(uri);
                HttpResponse response = CustomHttpClient.getHttpClient().execute(httpGet);
                type = response.getStatusLine().getStatusCode();
            } catch (HttpHostConnectException e) {
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
            } catch (Exception e) {
                e.printStackTrace();
                type = StatusCode.UNKNOW_EXCEPTION;
            }
        }
        return type;
    }

    /**
     * Sends a PUT with no body to the user uri with query type=img and returns the status as
     * received.
     */
    public int uploadPhotoWall() {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            type = StatusCode.SERVER_NOT_OPEN;
            try {
                String userUri = getUserUri();
                if (userUri == null) {
                    return StatusCode.UNKNOW_EXCEPTION;
                }
                String uri = UriUtils.addQuery("type=img", userUri);
                HttpPut httpPut = new HttpPut(uri);
                HttpResponse response = CustomHttpClient.getHttpClient().execute(httpPut);
                type = response.getStatusLine().getStatusCode();
            } catch (HttpHostConnectException e) {
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                type = StatusCode.UNKNOW_EXCEPTION;
            }
        }
        return type;
    }

    /**
     * Creates an account by POSTing to rootPath/users with a Basic Authorization header carrying
     * base64 of "name:password", so "u" and "p" encode "u:p". The client is built per call with
     * HTTP/1.1, UTF-8, no Expect: 100-continue, a 5 s connect and 10 s read timeout, and only
     * plain http on port 80. On 200 the response is saved through saveRegistInfo, and a parse
     * failure there turns the result into UNKNOW_EXCEPTION.
     */
    public int register(String ursname, String pswd) {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            final HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            final SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            DefaultHttpClient customHttpClient = new DefaultHttpClient(conMgr, params);
            customHttpClient.addRequestInterceptor(new GZipHttpRequestInterceptor());
            customHttpClient.addResponseInterceptor(new GZipHttpResponseInterceptor());
            try {
                String uri = UriUtils.addSegement("users", Config.rootPath);
                HttpPost httpPost = new HttpPost(uri);
                String encoding = Base64Coder.encodeString(ursname + ":" + pswd);
                httpPost.setHeader("Authorization", "Basic " + encoding);
                HttpResponse response = customHttpClient.execute(httpPost);
                type = response.getStatusLine().getStatusCode();
                if (type == 200) {
                    JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
                    saveRegistInfo(obj, ursname, pswd);
                }
            } catch (HttpHostConnectException e) {
                type = StatusCode.SERVER_NOT_OPEN;
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                type = StatusCode.UNKNOW_EXCEPTION;
            } finally {
                // Shut down on every path because this connection manager belongs to this call
                // alone.
                customHttpClient.getConnectionManager().shutdown();
            }
        }
        return type;
    }

    /**
     * Stores the new account locally, parsing token and id from the response uri the same way
     * saveInfo does. Unlike saveInfo, it stores the CipherUtil hash of the password, always
     * inserts rather than upserting, and writes no shared preferences. It also creates a bare
     * child row holding only user_id and childID.
     */
    private void saveRegistInfo(JSONObject obj, String ursname, String pswd)
            throws JSONException, URISyntaxException {
        String userUri = obj.getString("uri");
        URI uri = new URI(userUri);
        String tocken = uri.getQuery().split("=")[1];
        long userId = Long.valueOf(UriUtils.getLastSegement(userUri));
        ContentValues values = new ContentValues();
        values.put("user_name", ursname);
        values.put("password", CipherUtil.generatePassword(pswd));
        values.put("tocken", tocken);
        values.put("_id", userId);
        mContext.getContentResolver().insert(DBContentprovider.URI_USER, values);
        ContentValues childValues = new ContentValues();
        childValues.put("user_id", userId);
        childValues.put("_id", obj.getLong("childID"));
        mContext.getContentResolver().insert(DBContentprovider.URI_CHILDREN, childValues);
    }

    /**
     * Posts {"content": content} as a UTF-8 string body to rootPath/feedbacks. A 202 is reported
     * as SUCCESS_ACCEPT; any other status is returned raw.
     */
    public int sendFeedback(String content) {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            try {
                String uri = Config.rootPath + "/feedbacks";
                JSONObject obj = new JSONObject();
                obj.put("content", content);
                StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
                HttpPost httpPost = new HttpPost(uri);
                httpPost.setEntity(entity);
                HttpResponse resp = CustomHttpClient.getHttpClient().execute(httpPost);
                type = resp.getStatusLine().getStatusCode();
                if (resp.getStatusLine().getStatusCode() == 202) {
                    type = StatusCode.SUCCESS_ACCEPT;
                }
            } catch (HttpHostConnectException e) {
                type = StatusCode.SERVER_NOT_OPEN;
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                type = StatusCode.UNKNOW_EXCEPTION;
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Downloads the child's avatar from the user uri with query type=child into <image
     * dir>/<userName>/avatars and records its path with saveIcon. A non-200 status is returned
     * without touching the disk. Every success path ends with type 200.
     */
    public int getHeadphoto() {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            try {
                String userUri = getUserUri();
                if (userUri == null) {
                    return StatusCode.UNKNOW_EXCEPTION;
                }
                userUri = UriUtils.addQuery("type=child", userUri);
                HttpGet httpGet = new HttpGet(userUri);
                HttpResponse response = CustomHttpClient.getHttpClient().execute(httpGet);
                type = response.getStatusLine().getStatusCode();
                if (type == 200) {
                    long userId = getSharedPreferences().getLong("user-id", -1);
                    // The default name comes from the stored user-id, so with no stored id it is
                    // avatar_-1.jpg.
                    String fileName = "avatar_" + userId + ".jpg";
                    Header[] headers = response.getHeaders("Content-Disposition");
                    if (headers.length > 0) {
                        // The filename parameter of the first Content-Disposition header wins, so
                        // "attachment; filename=a.jpg" gives a.jpg. A header without that
                        // parameter yields null here, which throws and is reported as
                        // UNKNOW_EXCEPTION.
                        fileName = headers[0].getElements()[0].getParameterByName("filename")
                                .getValue();
                    }
                    final String userdir = Utils.getImageDir() + "/"
                            + getSharedPreferences().getString("userName", "guest")
                            + "/avatars";
                    File file = new File(userdir);
                    file.mkdirs();
                    File file1 = new File(userdir + "/" + fileName);
                    // The server-supplied name must resolve inside the avatars directory. A name
                    // like ../x.jpg throws IOException, mapped to UNKNOW_EXCEPTION, before any
                    // file is opened.
                    requireInside(file, file1);
                    // An existing non-empty file is reused without downloading. The entity is
                    // still consumed so the shared client's connection is released.
                    if (file1.exists() && file1.length() > 0) {
                        saveIcon(file1.getPath());
                        response.getEntity().consumeContent();
                        type = 200;
                        return type;
                    }
                    FileOutputStream output = new FileOutputStream(file1);
                    InputStream input = null;
                    // done is set only after the whole body is written, so the finally deletes a
                    // partial file when reading or writing fails. The exception still reaches the
                    // catches below.
                    boolean done = false;
                    try {
                        input = response.getEntity().getContent();
                        int len;
                        byte[] b = new byte[1024];
                        while ((len = input.read(b)) != -1) {
                            output.write(b, 0, len);
                        }
                        output.flush();
                        output.close();
                        done = true;
                    } finally {
                        try {
                            output.close();
                            if (input != null) {
                                input.close();
                            }
                        } finally {
                            if (!done) {
                                file1.delete();
                            }
                        }
                    }
                    saveIcon(file1.getPath());
                }
            } catch (HttpHostConnectException e) {
                type = StatusCode.SERVER_NOT_OPEN;
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                type = StatusCode.UNKNOW_EXCEPTION;
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Throws IOException unless target's canonical path lies strictly under dir. Canonical paths
     * fold away .. segments, so /d/avatars/../x becomes /d/x and is rejected. The appended
     * separator stops a sibling such as /d/avatars2/x from passing a check against /d/avatars, and
     * rejects dir itself.
     */
    private static void requireInside(File dir, File target) throws IOException {
        final String base = dir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + target.getName());
        }
    }

    /*
     * 保存头像路径至数据库
     */
    private void saveIcon(String path) {
        // Updates every child row of the user-id stored in preferences; with no stored id the
        // selection value is -1.
        final ContentValues values = new ContentValues();
        values.put("icon_path", path);
        mContext.getContentResolver().update(DBContentprovider.URI_CHILDREN, values, "user_id=?",
                new String[] { String.valueOf(getSharedPreferences().getLong("user-id", -1)) });
    }

    public int uploadPhoto(String path) {
        int type = StatusCode.NET_UNUSABLE;
        if (Utils.isConnected(mContext)) {
            try {
                File file = new File(path);
                if (!file.exists() || (file.length() <= 0)) {
                    return StatusCode.FILE_NOT_EXIT;
                }
                String userUri = getUserUri();
                if (userUri == null) {
                    return StatusCode.UNKNOW_EXCEPTION;
                }
                String neturi = UriUtils.addQuery("type", "child", userUri);
                final HttpPut httpPut = new HttpPut(neturi);

                FileEntity fileEntity = new FileEntity(file, "image/*");
                httpPut.setEntity(fileEntity);
                final HttpResponse resrep = CustomHttpClient.getHttpClient().execute(httpPut);
                type = resrep.getStatusLine().getStatusCode();
                if (type == 202) {
                    String pPath = file.getParent();
                    File newFile = new File(pPath + "/"
                            + EntityUtils.toString(resrep.getEntity()));
                    // The server-chosen name must stay in the file's own directory. A body of
                    // ../y.jpg throws here and yields UNKNOW_EXCEPTION, leaving the file and the
                    // database as they were.
                    requireInside(file.getAbsoluteFile().getParentFile(), newFile.getAbsoluteFile());
                    file.renameTo(newFile);
                    // The scan broadcast names the new file so the media store picks up the
                    // renamed image.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(newFile);
                    intent.setData(uri);
                    mContext.sendBroadcast(intent);
                    ContentValues values = new ContentValues();
                    values.put("icon_path", newFile.getPath());
                    values.put("icon_synced", 1);
                    long userId = getSharedPreferences().getLong("user-id", -1);
                    mContext.getContentResolver().update(DBContentprovider.URI_CHILDREN, values,
                            "user_id=" + userId, null);
                }
            } catch (HttpHostConnectException e) {
                type = StatusCode.SERVER_NOT_OPEN;
            } catch (SocketException e) {
                type = StatusCode.NET_SERVER_UNUSABLE;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                type = StatusCode.CONNECT_TIMEOUT;
                e.printStackTrace();
            } catch (Exception e) {
                type = StatusCode.UNKNOW_EXCEPTION;
                e.printStackTrace();
            }
        }
        return type;
    }
}
