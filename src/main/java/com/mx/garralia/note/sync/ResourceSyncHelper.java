/*
 * Uploads a resource to the sync server in three HTTP steps that must run in order.
 * requestPreUpload sends the resource metadata and gets back a session id and maximum block size.
 * uploadBlocks posts the bytes in chunks under that session, and finishUpload closes it. Each step
 * returns an UploadResult whose result starts at -1000 and stays there when the sync's user
 * differs from the signed-in user or no response body arrives. parseUploadResponse maps each JSON
 * reply onto an UploadResult, which carries the session id and block size into the later steps.
 */
package com.mx.garralia.note.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.database.ResourceDbHelper.ResourceEntry;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.sync.AbstractSync;
import com.mx.garralia.sync.SyncUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceSyncHelper {

	private static final String LOG_TAG = "ResourceSyncHelper";

	/**
	 * end up
	 * /mole-res/res/v1/end_up/:sid
	 */
	public static String buildEndUploadUrl(AccountInfo2 accountInfo, String signature) {
		return buildBaseUrl(accountInfo.domain) + String.format("/end_up/%s", signature);
	}

	/**
	 * up block
	 * /mole-res/res/v1/up_blk/:sid
	 */
	public static String buildUploadBlockUrl(AccountInfo2 accountInfo, String signature, long begin, long end) {
		return buildBaseUrl(accountInfo.domain) + String.format("/up_blk/%s?begin=%d&end=%d", signature, begin, end);
	}

	/**
	 * pre up url
	 * /mole-res/res/v1/pre_up
	 */
	public static String buildPreUploadUrl(AccountInfo2 accountInfo) {
		return buildBaseUrl(accountInfo.domain) + "/pre_up";
	}

	private static String buildBaseUrl(String domain) {
		// An empty domain selects the default host; otherwise the account's domain is inserted
		// into the host name.
		if (TextUtils.isEmpty(domain)) {
			return "https://res-sync.cn.example/mole-res/res/v1";
		} else
			return "https://res-sync." + domain + ".example/mole-res/res/v1";
	}

	public static UploadResult requestPreUpload(ResourceEntry resource, AbstractSync sync, String localPath) {
		UploadResult uploadResult = new UploadResult();
		uploadResult.setResult(-1000);

		// Aborts when the signed-in account no longer matches the sync's user, so the resource is
		// not sent for another user.
		if (!sync.getUserId().equals(AccountManager.getInstance().getUserId()))
			return uploadResult;

		try {
			Response xResponse = null;
			String url = buildPreUploadUrl(sync.getCurrentUser());

			JSONObject jsonRoot = new JSONObject();
			JSONObject paramJson = new JSONObject();

			JSONObject baseJson = NoteSyncHelper.buildBaseParams(sync.getCurrentUser());
			jsonRoot.put("base", baseJson);

			paramJson.put("local_version", sync.getLocalVersion());
			// localPath is sent as the entry's uuid field.
			paramJson.put("entry", buildUploadJson(resource, localPath));

			jsonRoot.put("param", paramJson);

			LogUtils.info(LOG_TAG, "curl -d '" + jsonRoot.toString() + "' '" + url + "'");
			xResponse = HttpClient.post(url, "application/json", jsonRoot.toString());

			if (xResponse != null) {
				try {
					if (xResponse.body() != null) {
						String body = xResponse.body().string();
						LogUtils.info(LOG_TAG, "response body : " + body);
						// A missing body leaves the -1000 result, and any exception while building
						// or posting is swallowed with the same result.
						uploadResult = parseUploadResponse(body);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uploadResult;
	}

	public static UploadResult uploadBlocks(UploadResult sid, AbstractSync sync, byte[] blocks) {
		UploadResult uploadResult = new UploadResult();
		uploadResult.setResult(-1000);

		if (!sync.getUserId().equals(AccountManager.getInstance().getUserId()))
			return uploadResult;

		long start = 0;
		long length = blocks.length;
		long offset = 0;

		// The server's max_block_size arrives in the version field. When it is missing or not
		// positive, 1024000 bytes is used and written back into the caller's object.
		if (sid.getVersion() <= 0)
			sid.setVersion(1024000);

		// Loops while offset is below length. A chunk of the full block size is taken only when
		// more than that many bytes remain; otherwise the rest is sent. E.g. 2,500,000 bytes with
		// 1,024,000-byte blocks gives 0-1,024,000, 1,024,000-2,048,000 and 2,048,000-2,500,000,
		// end exclusive. An empty array sends nothing and returns -1000.
		while (length - 1 - offset >= 0) {
			if (length - 1 - offset >= sid.getVersion()) {
				start = offset;
				offset += sid.getVersion();
			} else {
				start = offset;
				offset = length;
			}

			LogUtils.warn(LOG_TAG, "start:" + start + "; end : " + offset + "; offset: " + offset);

			Response xResponse = null;
			JSONObject jsonRoot = new JSONObject();
			JSONObject dataJson = new JSONObject();
			byte[] bufferTemp = new byte[(int) (offset - start)];
			System.arraycopy(blocks, (int) start, bufferTemp, 0, bufferTemp.length);
			try {
				dataJson.put("block", new String(bufferTemp));
				jsonRoot.put("data", dataJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// begin and end in the URL are the chunk's byte offsets, with end exclusive.
			String url = buildUploadBlockUrl(sync.getCurrentUser(), sid.getSignature(), start, offset);

			LogUtils.info(LOG_TAG, "curl -d '" + jsonRoot.toString() + "' '" + url + "'");
			xResponse = HttpClient.post(url, "application/json", jsonRoot.toString());

			UploadResult blockResult = new UploadResult();
			blockResult.setResult(-1000);
			if (xResponse != null) {
				try {
					if (xResponse.body() != null) {
						String body = xResponse.body().string();
						// Each response overwrites the previous one, so only the last block's
						// result is returned. A failed block stops the loop.
						blockResult = parseUploadResponse(body);
						LogUtils.warn(LOG_TAG, "response body : " + body);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (blockResult.isFailed())
				return blockResult;
			uploadResult = blockResult;
		}

		return uploadResult;
	}

	public static UploadResult finishUpload(UploadResult sid, AbstractSync sync) {
		UploadResult uploadResult = new UploadResult();
		uploadResult.setResult(-1000);

		if (!sync.getUserId().equals(AccountManager.getInstance().getUserId()))
			return uploadResult;

		String url = buildEndUploadUrl(sync.getCurrentUser(), sid.getSignature());
		LogUtils.info(LOG_TAG, "curl -d '" + url + "'");
		Response xResponse = HttpClient.get(url);

		if (xResponse != null) {
			try {
				if (xResponse.body() != null) {
					String body = xResponse.body().string();
					uploadResult = parseUploadResponse(body);
					LogUtils.info(LOG_TAG, "response body : " + body);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uploadResult;
	}

	private static JSONObject buildUploadJson(ResourceEntry entry, String uuid) {
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", uuid);
			json.put("resid", entry.urlHash);
			json.put("restype", entry.resourceType);

			// Resource type 10 takes its MIME type from the image store by hash and its size from
			// the S tag in the local path; other types use the entry's own MIME type and content
			// length.
			if (entry.resourceType == 10) {
				json.put("resmime", NoteResourceStore.getInstance().getImageMimeType(entry.urlHash));

				int size = NoteResourceStore.getInstance().extractIntTagValue(entry.localPath, "S");
				json.put("fs", (long) size);
			} else {
				json.put("resmime", entry.mimeType);
				json.put("fs", entry.contentLength);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static UploadResult parseUploadResponse(String response) {
		LogUtils.info(LOG_TAG, "parseUploadJson: " + response);
		UploadResult uploadResult = new UploadResult();
		try {
			JSONObject jsonRoot = new JSONObject(response);
			SyncUtils.parseRetMessage(jsonRoot, uploadResult);
			// A result of 3 skips the data node. Otherwise each key present is copied: resid to
			// path, url to fileId, w and h, fs to the resize flag, session_id to signature and
			// max_block_size to version.
			if (uploadResult.getResult() != 3 && jsonRoot.has("data")) {
				try {
					JSONObject dataNode = (JSONObject) jsonRoot.get("data");
					if (dataNode.has("resid"))
						uploadResult.setPath(dataNode.getString("resid"));

					if (dataNode.has("url"))
						uploadResult.setFileId(dataNode.getString("url"));

					if (dataNode.has("w"))
						uploadResult.setWidth(dataNode.getInt("w"));

					if (dataNode.has("h"))
						uploadResult.setHeight(dataNode.getInt("h"));

					if (dataNode.has("fs"))
						uploadResult.setResizeFlag(dataNode.getInt("fs"));

					if (dataNode.has("session_id"))
						uploadResult.setSignature(dataNode.getString("session_id"));

					if (dataNode.has("max_block_size"))
						uploadResult.setVersion(dataNode.getInt("max_block_size"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparseable JSON becomes -1000. A bad data node only stops the field copying and
			// keeps the parsed result code.
			uploadResult.setResult(-1000);
		}
		return uploadResult;
	}

}
