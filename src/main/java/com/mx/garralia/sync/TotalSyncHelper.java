/*
 * Each public method chains request calls over one SyncResponse, and each later step runs only
 * while that response still reports success. Transport and JSON errors surface as exceptions,
 * caught at the top of each method, and failed turns them into result -1000 with the message.
 * download and uploadData check syncer.isCancelled before every block and stop with the response
 * marked interrupted, sending no end step.
 */
package com.mx.garralia.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The block sync protocol used by the whole-data syncers (quick dial, news channels, the password
 * master stores). Every request is a JSON POST of {"base": account block, ...} to a
 * {@link SyncUtils#buildSyncUrl} address of the syncer's host; every reply carries
 * {"retmsg":{"ret":n}} with 0 for success.
 * <ul>
 * <li>ver: {"version", "update_time"}</li>
 * <li>download: pre_dl {"session", "size", "version"}; dl_blk {"session", "begin", "end"} returns
 * the block base64 in "data"; end_dl {"session"}. The data is written to the syncer's sync key
 * file.</li>
 * <li>upload: pre_up {"size", "md5"} gives "session"; up_blk {"session", "begin", "end", "data"};
 * end_up {"session"} gives the new "version".</li>
 * </ul>
 */
public class TotalSyncHelper {
    private static final String LOGTAG = "TotalSyncHelper";
    /**
     * Also the value request presets on the result before each reply is read.
     */
    public static final int RESULT_REQUEST_FAILED = -1000;

    private TotalSyncHelper() {
    }

    /**
     * The syncer's own user when it has one, else the signed-in user; this user fills the base
     * block of every request.
     */
    private static AccountInfo2 userOf(AbstractSync syncer) {
        AccountInfo2 user = syncer.getCurrentUser();
        return user != null ? user : AccountManager.getInstance().getOnlineUser();
    }

    /** Posts {"base": account, ...extra} and returns the reply; ret goes into response. */
    private static JSONObject request(AbstractSync syncer, int urlEnum, JSONObject extra, SyncResponse response)
            throws IOException, JSONException {
        // A given extra is changed in place: base is added to the caller's object.
        JSONObject body = extra == null ? new JSONObject() : extra;
        body.put("base", SyncUtils.buildAccountJson(userOf(syncer)));
        String url = SyncUtils.buildSyncUrl(syncer, urlEnum);
        Response httpResponse = HttpClient.post(url, "application/json", body.toString().getBytes("UTF-8"));
        // For a missing or non-2xx response the body is closed to free the connection, then an
        // IOException carries the URL and status code to failed.
        if (httpResponse == null || !httpResponse.isSuccessful()) {
            if (httpResponse != null) {
                httpResponse.body().close();
            }
            throw new IOException("sync request failed: " + url + " "
                    + (httpResponse == null ? "no response" : String.valueOf(httpResponse.code())));
        }
        String text = httpResponse.body().string();
        JSONObject reply = new JSONObject(TextUtils.isEmpty(text) ? "{}" : text);
        // Because of this preset, the result stays -1000 unless SyncUtils.parseRetMessage sets it
        // from the reply; an empty body is read as {}.
        response.setResult(RESULT_REQUEST_FAILED);
        SyncUtils.parseRetMessage(reply, response);
        response.setMessage(reply.optString("msg"));
        if (!response.isSuccess()) {
            // For example ret=5 with msg "busy" gives the text "ret=5 busy".
            response.setErrorMessage("ret=" + response.getResult() + " " + reply.optString("msg"));
        }
        return reply;
    }

    /**
     * Marks the result -1000 while keeping any version already set; a null exception message
     * becomes the text "null".
     */
    private static SyncResponse failed(SyncResponse response, Exception e) {
        LogUtils.warn(LOGTAG, "sync failed: " + e);
        response.setResult(RESULT_REQUEST_FAILED);
        response.setErrorMessage(String.valueOf(e.getMessage()));
        return response;
    }

    /** The version of the syncer's data on the server (and when it changed). */
    public static SyncResponse getServerVersion(AbstractSync syncer) {
        SyncResponse response = new SyncResponse();
        try {
            // 0 is the ver step; version and update_time are read only on success and otherwise
            // stay 0.
            JSONObject reply = request(syncer, 0, null, response);
            if (response.isSuccess()) {
                response.setVersion(reply.optInt("version"));
                response.setUpdateTime(reply.optLong("update_time"));
            }
            return response;
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** Downloads the syncer's data into its sync key file; the version comes with it. */
    public static SyncResponse download(AbstractSync syncer) {
        SyncResponse response = new SyncResponse();
        try {
            JSONObject reply = request(syncer, 4, null, response);
            if (!response.isSuccess()) {
                return response;
            }
            // A missing session makes getString throw, which reaches failed.
            String session = reply.getString("session");
            long size = reply.optLong("size");
            int version = reply.optInt("version");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // With BLOCK_SIZE 65536 and size 150000, the blocks are [0,65536), [65536,131072) and
            // [131072,150000): three dl_blk requests. A size of 0 goes straight to end_dl and
            // writes an empty file.
            for (long begin = 0; begin < size; begin += SyncConstants.BLOCK_SIZE) {
                if (syncer.isCancelled()) {
                    response.setInterrupted(true);
                    return response;
                }
                long end = Math.min(size, begin + SyncConstants.BLOCK_SIZE);
                JSONObject block = new JSONObject();
                block.put("session", session);
                block.put("begin", begin);
                block.put("end", end);
                JSONObject blockReply = request(syncer, 5, block, response);
                if (!response.isSuccess()) {
                    return response;
                }
                // Blocks are appended in order in memory, and the whole payload is held until
                // end_dl succeeds.
                data.write(CryptoUtils.base64DecodeString(blockReply.getString("data")));
            }
            JSONObject end = new JSONObject();
            end.put("session", session);
            // The end_dl reply body is unused; only its ret decides whether the file is written.
            request(syncer, 6, end, response);
            if (response.isSuccess()) {
                File file = new File(syncer.getSyncFilePath());
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                // The file is replaced whole, and only after every block and end_dl have
                // succeeded.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(data.toByteArray());
                } finally {
                    out.close();
                }
                // The version is the one from the pre_dl reply, set only once the file is written.
                response.setVersion(version);
            }
            return response;
        } catch (Exception e) {
            return failed(response, e);
        }
    }

    /** Uploads data as the syncer's new server data; the new version comes back. */
    public static SyncResponse uploadData(AbstractSync syncer, String data) {
        SyncResponse response = new SyncResponse();
        try {
            // Null data uploads as zero bytes; size and md5 describe exactly the UTF-8 bytes the
            // blocks carry.
            byte[] bytes = (data == null ? "" : data).getBytes("UTF-8");
            JSONObject pre = new JSONObject();
            pre.put("size", bytes.length);
            pre.put("md5", CryptoUtils.md5HexBytes(bytes));
            JSONObject reply = request(syncer, 1, pre, response);
            if (!response.isSuccess()) {
                return response;
            }
            String session = reply.getString("session");
            // 100 bytes give one block [0,100); empty data sends no block and goes straight to
            // end_up.
            for (int begin = 0; begin < bytes.length; begin += SyncConstants.BLOCK_SIZE) {
                if (syncer.isCancelled()) {
                    response.setInterrupted(true);
                    return response;
                }
                int end = Math.min(bytes.length, begin + SyncConstants.BLOCK_SIZE);
                byte[] part = new byte[end - begin];
                System.arraycopy(bytes, begin, part, 0, part.length);
                JSONObject block = new JSONObject();
                block.put("session", session);
                block.put("begin", begin);
                block.put("end", end);
                block.put("data", CryptoUtils.base64EncodeToString(part));
                request(syncer, 2, block, response);
                if (!response.isSuccess()) {
                    return response;
                }
            }
            JSONObject end = new JSONObject();
            end.put("session", session);
            // The new version and update_time are read from the end_up reply, only on success.
            JSONObject endReply = request(syncer, 3, end, response);
            if (response.isSuccess()) {
                response.setVersion(endReply.optInt("version"));
                response.setUpdateTime(endReply.optLong("update_time"));
            }
            return response;
        } catch (Exception e) {
            return failed(response, e);
        }
    }
}
