/*
 * Sends note-sync requests as JSON POSTs (and a few GETs) to a per-account library endpoint and
 * turns the JSON replies into result objects. Each request method that takes an AbstractSync
 * starts its result at -1000 and returns it at once when the engine is enabled but its user id
 * differs from the AccountManager user. Otherwise it posts a body of the form {"base": account
 * JSON, "param": ...} and hands the reply to a parser. File content moves in three steps that
 * share one SyncBlock: a pre-step returns the session id and max block size, the block loop
 * transfers gzipped, base64 blocks, and an end call closes the session. buildNoteJson and
 * parseNote map Note fields to and from the short JSON keys the server uses.
 */
package com.mx.garralia.note.sync;

import android.text.TextUtils;

import com.mx.garralia.account.AccountInfo2;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.utils.NoteCacheManager;
import com.mx.garralia.note.utils.NoteResourceStore;
import com.mx.garralia.sync.AbstractSync;
import com.mx.garralia.sync.SyncResult;
import com.mx.garralia.sync.SyncUtils;
import com.mx.brisarex.codec.CryptoUtils;
import com.mx.brisarex.codec.IoUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.network.HttpClient;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteSyncHelper {
	private static final String LOG_TAG = "NoteSyncHelper";

	/**
	 * Each URL getter appends a fixed path to buildBaseUrl(info.domain), so all endpoints of one
	 * account share a host.
	 */
	public static String getVersionUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/get_version";
	}

	public static String getMetasUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/metas";
	}

	public static String getMetaUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/meta";
	}

	public static String getCreateUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/create";
	}

	public static String getModifyUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/modify";
	}

	public static String getDeleteUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/delete";
	}

	public static String getPreUploadUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/pre_up";
	}

	public static String getUploadBlockUrl(
			AccountInfo2 info, String sessionId, long start, long end) {
		// The range is written into the query string. Session "s1" with start 0 and end 4096 gives
		// "/up_blk/s1?begin=0&end=4096".
		return buildBaseUrl(info.domain) + String.format("/up_blk/%s?begin=%d&end=%d", sessionId, start, end);
	}

	public static String getEndUploadUrl(AccountInfo2 info, String sessionId) {
		return buildBaseUrl(info.domain) + String.format("/end_up/%s", sessionId);
	}

	public static String getPreDownloadUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/pre_dl";
	}

	public static String getDownloadBlockUrl(
			AccountInfo2 info, String sessionId, long start, long end) {
		return buildBaseUrl(info.domain) + String.format("/dl_blk/%s?begin=%d&end=%d", sessionId, start, end);
	}

	public static String getEndDownloadUrl(AccountInfo2 info, String sessionId) {
		return buildBaseUrl(info.domain) + String.format("/end_dl/%s", sessionId);
	}

	/**
	 * Private, and used only by searchNotes.
	 */
	private static String getSearchUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/search";
	}

	public static String getShareUrl(AccountInfo2 info) {
		return buildBaseUrl(info.domain) + "/share";
	}

	/**
	 * A non-empty domain becomes the host label after "mole.", so "us" gives a host starting
	 * "mole.us.". A null or empty domain falls back to the "cn" label.
	 */
	private static String buildBaseUrl(String domain) {
		if (!TextUtils.isEmpty(domain))
			return "https://mole." + domain
					+ ".notes.example/mole/library/v1";
		else
			return "https://mole.cn.notes.example/mole/library/v1";
	}

	/**
	 * Posts the engine's local version. parseVersionResponse then copies the server's "rv" or
	 * "version" into the result. Every error path leaves or sets -1000.
	 */
	public static NoteResult fetchVersion(AbstractSync syncEngine) {
		NoteResult result = new NoteResult();
		result.setResult(-1000);
		// The early return happens only when the engine is enabled and its user id differs from
		// the AccountManager user. A disabled engine still goes on to send the request.
		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("local_version", syncEngine.getLocalVersion());
			postObject.put("param", param);
			// Builds the same URL that getVersionUrl returns, but inline.
			String versionUrl = buildBaseUrl(syncEngine.getCurrentUser().domain) + "/get_version";
			LogUtils.info(LOG_TAG, "post: " + versionUrl);
			Response response = HttpClient.post(versionUrl, "application/json", postObject.toString());

			try {
				// A missing response or body keeps the result at -1000, so callers cannot tell it
				// apart from a parse failure.
				if (response == null || response.body() == null) {
					result.setResult(-1000);
				} else {
					String responseBody = response.body().string();
					parseVersionResponse(responseBody, result);
					LogUtils.info(LOG_TAG, "getServerVersion result : " + result.toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
				result.setResult(-1000);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result.setResult(-1000);
		}
		return result;
	}

	/**
	 * Asks for at most 100 metas newer than the local version. parseMetaList fills in the notes,
	 * the "more" flag and "cur_ver" (stored as count), so the caller can page while hasMore is
	 * set.
	 */
	public static SyncNoteResult fetchMetas(AbstractSync syncEngine) {
		SyncNoteResult result = new SyncNoteResult();
		result.setResult(-1000);
		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("local_version", syncEngine.getLocalVersion());
			// A local version of 0 asks for metas without deleted entries. Any other version
			// includes them, so a device that already holds notes also learns about deletions.
			if (syncEngine.getLocalVersion() == 0) {
				param.put("include_del", false);
			} else {
				param.put("include_del", true);
			}
			param.put("include_summary", true);
			param.put("count", 100);
			postObject.put("param", param);
			String metasUrl = getMetasUrl(syncEngine.getCurrentUser());
			LogUtils.info(LOG_TAG, "post: " + metasUrl);
			Response response = HttpClient.post(metasUrl, "application/json", postObject.toString());
			try {
				if (response == null || response.body() == null) {
					result.setResult(-1000);
				} else {
					String responseBody = response.body().string();
					// parseMetaList throws JSONException on a malformed body. The outer catch only
					// prints it, so the result keeps whatever parseRetMessage had set before the
					// throw, or -1000.
					parseMetaList(responseBody, result);
				}
			} catch (IOException e) {
				// A read failure is only printed, and the result keeps the -1000 default.
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches one note's meta by uuid. Here the note's orderIndex, rather than the engine's
	 * version, is sent as local_version.
	 */
	public static SyncNoteResult fetchMeta(AbstractSync syncEngine, Note note) {
		SyncNoteResult result = new SyncNoteResult();
		result.setResult(-1000);
		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("local_version", note.orderIndex);
			param.put("uuid", note.noteId);
			postObject.put("param", param);
			String metaUrl = getMetaUrl(syncEngine.getCurrentUser());
			LogUtils.info(LOG_TAG, "post: " + metaUrl);
			Response response = HttpClient.post(metaUrl, "application/json", postObject.toString());
			try {
				if (response == null || response.body() == null) {
					result.setResult(-1000);
				} else {
					String responseBody = response.body().string();
					parseSingleMeta(responseBody, result);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts the full note entry to the create endpoint. The reply's uuid and "rv"/"version" are
	 * copied into the result by parseVersionResponse.
	 */
	public static NoteResult createMeta(Note note, AbstractSync syncEngine) {
		NoteResult result = new NoteResult();
		result.setResult(-1000);
		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("local_version", syncEngine.getLocalVersion());
			// Building the entry can clear the note's file fields (see buildNoteJson), so the
			// Note passed in may change.
			param.put("entry", buildNoteJson(note, syncEngine.getUserId()));
			postObject.put("param", param);
			String createUrl = getCreateUrl(syncEngine.getCurrentUser());
			LogUtils.info(LOG_TAG, "post: " + createUrl);
			Response response = HttpClient.post(createUrl, "application/json", postObject.toString());
			try {
				if (response == null || response.body() == null) {
					result.setResult(-1000);
				} else {
					String responseBody = response.body().string();
					parseVersionResponse(responseBody, result);
					LogUtils.info(LOG_TAG, "createMeta:" + result.toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same request shape as createMeta, sent to the modify endpoint. When there is no response or
	 * no body, the result stays at -1000.
	 */
	public static NoteResult modifyMeta(Note note, AbstractSync syncEngine) {
		NoteResult result = new NoteResult();
		result.setResult(-1000);
		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("local_version", syncEngine.getLocalVersion());
			// buildNoteJson may clear digest, remindTime and syncTime on the passed Note, just as
			// it does in createMeta.
			param.put("entry", buildNoteJson(note, syncEngine.getUserId()));
			postObject.put("param", param);
			String modifyUrl = getModifyUrl(syncEngine.getCurrentUser());
			LogUtils.info(LOG_TAG, "post: " + modifyUrl);
			Response response = HttpClient.post(modifyUrl, "application/json", postObject.toString());
			if (response == null) {

			} else {
				try {
					if (response.body() != null) {
						String responseBody = response.body().string();
						parseVersionResponse(responseBody, result);
						LogUtils.info(LOG_TAG, "modifyMeta:" + result.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletion sends only uuid and the note's orderIndex as "rv", not the full entry.
	 */
	public static NoteResult deleteMeta(Note note, AbstractSync syncEngine) {
		NoteResult result = new NoteResult();
		result.setResult(-1000);
		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("local_version", syncEngine.getLocalVersion());
			param.put("uuid", note.noteId);
			param.put("rv", note.orderIndex);
			postObject.put("param", param);
			String deleteUrl = getDeleteUrl(syncEngine.getCurrentUser());
			LogUtils.info(LOG_TAG, "post: " + deleteUrl);
			Response response = HttpClient.post(deleteUrl, "application/json", postObject.toString());
			if (response == null) {

			} else {
				try {
					if (response.body() != null) {
						String responseBody = response.body().string();
						parseVersionResponse(responseBody, result);
						LogUtils.info(LOG_TAG, "delete:" + result.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Resource process
	// /////////////////////////////////////////////////////////////////////////////
	public static SyncBlock requestPreUpload(Note note, AbstractSync syncEngine) {
		SyncBlock result = new SyncBlock();
		result.setResult(-1000);

		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		try {
			String preUpUrl = getPreUploadUrl(syncEngine.getCurrentUser());
			JSONObject postObject = new JSONObject();
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("local_version", syncEngine.getLocalVersion());
			// A note with status 1 opens the session in "add" mode. Any other status, such as 2,
			// uses "update".
			if (note.status == 1) {
				param.put("mode", "add");
			} else {
				param.put("mode", "update");
			}
			param.put("entry", buildNoteJson(note, syncEngine.getUserId()));
			postObject.put("param", param);
			LogUtils.info(LOG_TAG, "post: " + preUpUrl);
			Response response = HttpClient.post(preUpUrl, "application/json", postObject.toString());

			if (response == null) {

			} else {
				try {
					if (response.body() != null) {
						String responseBody = response.body().string();
						// The parsed SyncBlock replaces the default object, so -1000 survives only
						// when no body was read.
						result = parseUploadResult(responseBody);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends data in blocks using the session from requestPreUpload. Empty data sends nothing and
	 * returns -1000. The returned result is the first failed block's, else the last block's.
	 */
	public static SyncBlock uploadBlocks(SyncBlock preUpResult,
			AbstractSync syncEngine, byte[] data) {
		SyncBlock result = new SyncBlock();
		result.setResult(-1000);

		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		// Blocks are half-open ranges [start, end) over data. The loop runs while offset is less
		// than data.length, and a zero-length array skips the loop.
		long actual = data.length;
		long offset = 0;
		while (actual - 1 - offset >= 0) {
			long start, end;
			start = offset;
			// Trace with 10 bytes and a max block size of 4. Block 1: 9 >= 4, so the range is 0 to
			// 4. Block 2: 5 >= 4, so the range is 4 to 8. Block 3: only 1 byte index remains past
			// offset, so end becomes 10. The blocks hold 4, 4 and 2 bytes.
			if (actual - 1 - offset >= preUpResult.getMaxBlockSize()) {
				end = offset + preUpResult.getMaxBlockSize();
			} else {
				end = actual;
			}
			offset = end;
			LogUtils.warn(LOG_TAG, "start:" + start + "; end : " + end + "; offset: " + offset);
			JSONObject postObject = new JSONObject();
			JSONObject param = new JSONObject();
			// The int casts hold because the range lies inside a Java array, whose length is an
			// int.
			byte[] blockData = new byte[(int) (end - start)];
			System.arraycopy(data, (int) start, blockData, 0, (int) (end - start));
			try {
				// Each block is gzipped on its own, and downloadToFile gunzips per block in the
				// same way. The begin and end values in the URL still refer to offsets in the
				// uncompressed data.
				blockData = IoUtils.gzip(blockData);
			} catch (Exception e) {
				e.printStackTrace();
				result.setResult(-1000);
				return result;
			}
			blockData = CryptoUtils.base64Encode(blockData);
			try {
				param.put("block", new String(blockData));
				// The logged MD5 is taken over the base64 bytes, which are what the server
				// receives.
				LogUtils.info(LOG_TAG, "md5:" + CryptoUtils.md5HexBytes(blockData));
				postObject.put("data", param);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String upBlockUrl = getUploadBlockUrl(syncEngine.getCurrentUser(), preUpResult.getSession(), start, end);
			LogUtils.info(LOG_TAG, "post: " + upBlockUrl);
			// Block posts carry only "data" and no "base" account object. The session id in the
			// URL ties each block to the pre-upload.
			Response response = HttpClient.post(upBlockUrl, "application/json", postObject.toString());

			// The result is reset before each block, so a block with no response or no body counts
			// as failed rather than reusing the previous block's result.
			result.setResult(-1000);
			if (response == null) {

			} else {
				try {
					if (response.body() != null) {
						String responseBody = response.body().string();
						result = parseUploadResult(responseBody);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The loop stops at the first failed block, so later blocks are never sent after a
			// failure.
			if (result.isFailed())
				return result;
		}
		return result;
	}

	/**
	 * Closes the upload session with a GET to the end URL. It needs preUpResult's session id, so
	 * it belongs after uploadBlocks.
	 */
	public static SyncBlock endUpload(SyncBlock preUpResult,
	                                  AbstractSync syncEngine) {
		SyncBlock result = new SyncBlock();
		result.setResult(-1000);

		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		String url = getEndUploadUrl(syncEngine.getCurrentUser(),
				preUpResult.getSession());
		LogUtils.info(LOG_TAG, "curl -d '" + url + "'");
		Response response = HttpClient.get(url);
		if (response == null) {

		} else {
			try {
				if (response.body() != null) {
					String responseBody = response.body().string();
					result = parseUploadResult(responseBody);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A read failure sets -1000 again, because the earlier assignment may already have
				// been replaced.
				result.setResult(-1000);
			}
		}
		return result;
	}

	/**
	 * Opens a download session for the note's uuid and orderIndex. The returned SyncBlock's entry
	 * supplies the file size (its "fs", read into remindTime by parseNote), along with the session
	 * id and max block size that downloadToFile uses.
	 */
	public static SyncBlock requestPreDownload(Note note,
	                                           AbstractSync syncEngine) {
		SyncBlock result = new SyncBlock();
		result.setResult(-1000);

		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		String preDlUrl = getPreDownloadUrl(syncEngine.getCurrentUser());
		try {
			JSONObject postObject = new JSONObject();
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("local_version", syncEngine.getLocalVersion());
			param.put("uuid", note.noteId);
			param.put("rv", note.orderIndex);
			postObject.put("param", param);
			LogUtils.info(LOG_TAG, "post: " + preDlUrl);
			// 獲取PreDownloadID
			Response response = HttpClient.post(preDlUrl, "application/json", postObject.toString());

			if (response == null) {

			} else {
				try {
					if (response.body() != null) {
						String responseBody = response.body().string();
						result = parseUploadResult(responseBody);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Writes the downloaded content to filePath, fetching ranges where both start and end are
	 * included. The return value is the last block's parsed result, or -1000 on the first error.
	 */
	public static SyncBlock downloadToFile(SyncBlock preDownloadResult,
	                                       AbstractSync syncEngine, String filePath) {
		LogUtils.info(LOG_TAG, "download:" + filePath);
		SyncBlock result = new SyncBlock();
		result.setResult(-1000);

		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		OutputStream output = null;
		try {
			// Any existing file is deleted and recreated, so the output starts empty even when the
			// download fails early.
			File rfile = new File(filePath);
			if (rfile.exists())
				rfile.delete();
			rfile.createNewFile();
			output = new FileOutputStream(rfile);

			// The total size comes from the entry returned by requestPreDownload. A size of 0
			// skips the loop, leaving an empty file and a -1000 result.
			long actual = preDownloadResult.getNote().remindTime;
			long offset = 0;
			while (actual - 1 - offset >= 0) {
				long start, end;
				start = offset;
				// Trace with size 10 and a max block size of 4. Request 1: 9 >= 4, so begin=0 and
				// end=4, then offset becomes 5. Request 2: 4 >= 4, so begin=5 and end=9, then
				// offset becomes 10 and the loop ends.
				if (actual - 1 - offset >= preDownloadResult.getMaxBlockSize()) {
					end = offset + preDownloadResult.getMaxBlockSize();
				} else {
					end = actual - 1;
				}
				offset = end + 1;
				LogUtils.warn(LOG_TAG, "start:" + start + "; end : " + end + "; offset: " + offset);
				String dlBlockUrl = getDownloadBlockUrl(syncEngine
						.getCurrentUser(), preDownloadResult.getSession(), start, end);
				LogUtils.info(LOG_TAG, "curl -d '" + dlBlockUrl + "'");
				// 下载文件
				Response response = HttpClient.get(dlBlockUrl);

				if (response == null) {
					// A missing response stops the download with -1000; an empty block is
					// skipped without writing, and the loop moves on to the next range.
					result.setResult(-1000);
					return result;
				} else {
					try {
						if (response.body() != null) {
							String responseBody = response.body().string();

							// Each block's parse replaces result, so the loop's final value
							// reflects the last block handled.
							result = parseUploadResult(responseBody);

							// A block with an empty "block" string writes nothing for its range,
							// and the loop goes on to the next range.
							if (TextUtils.isEmpty(result.getBlock()))
								continue;
							byte[] data = CryptoUtils.base64Decode(result
									.getBlock().getBytes());
							try {
								// Each block is gunzipped separately, matching uploadBlocks, which
								// gzips every block on its own.
								data = IoUtils.gunzip(data);
							} catch (Exception e) {
								e.printStackTrace();
								result.setResult(-1000);
								return result;
							}

							// Blocks are written in request order, so the file bytes follow the
							// range order.
							output.write(data);

							LogUtils.warn(LOG_TAG, "response message : " + response.message());
						}
					} catch (IOException e) {
						e.printStackTrace();
						LogUtils.warn(LOG_TAG, "response body : " + null);
						result.setResult(-1000);
						return result;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result.setResult(-1000);
		} finally {
			// The finally block closes the stream on every path, including the early returns
			// inside the loop.
			IoUtils.closeQuietly(output);
		}
		return result;
	}

	/**
	 * Closes the download session by session id. As with endUpload, it depends on the pre-step's
	 * SyncBlock.
	 */
	public static SyncBlock endDownload(SyncBlock preDownloadResult,
			AbstractSync syncEngine) {
		SyncBlock result = new SyncBlock();
		result.setResult(-1000);

		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		String url = getEndDownloadUrl(syncEngine.getCurrentUser(),
				preDownloadResult.getSession());
		LogUtils.info(LOG_TAG, "curl -d '" + url + "'");

		Response response = HttpClient.get(url);
		if (response == null) {

		} else {
			try {
				if (response.body() != null) {
					String responseBody = response.body().string();
					result = parseUploadResult(responseBody);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Takes an account directly instead of an engine, so there is no user check. The query goes
	 * out as "q", and matches come back through parseMetaList into a SyncNoteResult.
	 */
	public static SyncResult searchNotes(String targetWords,
			AccountInfo2 syncEngine) {
		SyncNoteResult result = new SyncNoteResult();
		result.setResult(-1000);
		JSONObject postObject = new JSONObject();
		String searchUrl = "";
		try {
			postObject.put("base", buildBaseParams(syncEngine));
			JSONObject param = new JSONObject();
			param.put("q", targetWords);
			postObject.put("param", param);
			searchUrl = getSearchUrl(syncEngine);
			LogUtils.info(LOG_TAG, "post: " + searchUrl);
			Response response = HttpClient.post(searchUrl, "application/json", postObject.toString());
			if (response == null) {

			} else {
				try {
					if (response.body() != null) {
						String responseBody = response.body().string();
						parseMetaList(responseBody, result);
						LogUtils.info(LOG_TAG, "search result : " + result.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Parser module
	// ///////////////////////////////////////////////////////////////////////////////

	private static SyncBlock parseUploadResult(String json) {
		SyncBlock result = new SyncBlock();
		try {
			JSONObject responseJson = new JSONObject(json);
			SyncUtils.parseRetMessage(responseJson, result);
			if (responseJson.has("data")) {
				try {
					JSONObject retJson = (JSONObject) responseJson.get("data");
					if (retJson.has("uuid")) {
						result.setUuid(retJson.getString("uuid"));
					}
					if (retJson.has("rv")) {
						result.setVersion(retJson.getInt("rv"));
					}
					if (retJson.has("session_id")) {
						result.setSession(retJson.getString("session_id"));
					}
					if (retJson.has("max_block_size")) {
						result.setMaxBlockSize(retJson.getInt("max_block_size"));
					}
					if (retJson.has("entry")) {
						result.setNote(parseNote(retJson.getJSONObject("entry")));
					}
					if (retJson.has("block")) {
						result.setBlock(retJson.getString("block"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result.setResult(-1000);
		}
		return result;
	}

	/**
	 * Fills the caller's result in place and returns it. "version" is read after "rv", so when
	 * both are present, e.g. rv 5 and version 7, the stored version is 7.
	 */
	private static NoteResult parseVersionResponse(String json,
	                                               NoteResult result) {
		try {
			JSONObject responseJson = new JSONObject(json);
			SyncUtils.parseRetMessage(responseJson, result);

			if (responseJson.has("data")) {
				JSONObject retJson = (JSONObject) responseJson.get("data");
				if (retJson.has("uuid")) {
					result.setUuid(retJson.getString("uuid"));
				}
				if (retJson.has("rv")) {
					result.setVersion(retJson.getInt("rv"));
				}
				if (retJson.has("version")) {
					result.setVersion(retJson.getInt("version"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			result.setResult(-1000);
		}
		return result;
	}

	/**
	 * Always returns true; malformed outer JSON is thrown to the caller instead. "cur_ver" is
	 * stored through setCount.
	 */
	private static boolean parseMetaList(String json, SyncNoteResult result)
			throws JSONException {
		JSONObject responseJson = new JSONObject(json);
		SyncUtils.parseRetMessage(responseJson, result);
		if (responseJson.has("more")) {
			result.setHasMore(responseJson.getBoolean("more"));
		}
		if (responseJson.has("cur_ver")) {
			result.setCount(responseJson.getInt("cur_ver"));
		}

		List<Note> notes = new ArrayList<Note>(100);
		if (responseJson.has("data")) {
			JSONArray noteArray = responseJson.getJSONArray("data");
			Note tempNote;
			for (int i = 0; i < noteArray.length(); i++) {
				try {
					// parseNote never returns null. Only getJSONObject(i) can fail here, and that
					// happens for elements that are not objects, which are then skipped.
					tempNote = parseNote(noteArray.getJSONObject(i));
					if (tempNote != null)
						notes.add(tempNote);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			LogUtils.info(LOG_TAG, "note size:" + notes.size() + " meta size:" + noteArray.length());
			// Notes are set only if every element parsed. For example, with 3 elements of which
			// one is not an object, 2 notes are parsed and the result's notes are left unset.
			if (notes.size() == noteArray.length())
				result.setNotes(notes);
		}
		return true;
	}

	/**
	 * Reads one note from "data". Its return value is always true, and malformed outer JSON is
	 * thrown.
	 */
	private static boolean parseSingleMeta(String json, SyncNoteResult result)
			throws JSONException {
		JSONObject responseJson = new JSONObject(json);
		SyncUtils.parseRetMessage(responseJson, result);

		if (responseJson.has("data")) {
			try {
				Note tempNote = parseNote(responseJson.getJSONObject("data"));
				result.setNote(tempNote);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return true;
	}

	/**
	 * Maps a Note to the server's short keys. Any JSONException is printed and rethrown, so
	 * callers see the failure.
	 */
	public static JSONObject buildNoteJson(Note note, String userId)
			throws JSONException {
		JSONObject noteJson = new JSONObject();
		try {
			noteJson.put("rv", note.orderIndex);
			noteJson.put("uuid", note.noteId);
			noteJson.put("pid", note.parentId);
			noteJson.put("fn", note.title);

			// 本地文件不存在时只推送元数据，并清空文件信息。
			if (note.filterType == 1 &&
					(note.modifyCol & 1) > 0 &&
					!NoteCacheManager.getInstance().noteFileExists(userId, note.noteId)) {
				// Both conditions use the note itself: a modifyCol of 3 has bit 0 set and takes
				// this branch when the file is missing, while 2 does not and keeps the stored
				// sizes.
				noteJson.put("fh", "");
				noteJson.put("fs", 0);
				noteJson.put("ns", 0);
				// These writes change the caller's Note, so later code using the same object sees
				// an empty digest and zero sizes.
				note.digest = "";
				note.remindTime = 0;
				note.syncTime = 0;
			} else {
				noteJson.put("fh", note.digest);
				noteJson.put("fs", note.remindTime);
				noteJson.put("ns", note.syncTime);
			}
			noteJson.put("ft", note.filterType);
			noteJson.put("et", note.entryType);
			noteJson.put("op", note.status);
			noteJson.put("sum", note.content);
			noteJson.put("ct", note.createTime);
			noteJson.put("mt", note.updateTime);
			noteJson.put("pltc", note.completeFlag);
			noteJson.put("pltm", note.mergeFlag);
			// The resource list is built only for filterType 1 with entryType other than 9. Every
			// other note gets an empty array, so "rl" is always present.
			if (note.filterType == 1 &&
					note.entryType != 9)
				noteJson.put("rl", buildResourceList(note.noteId, userId));
			else
				noteJson.put("rl", new JSONArray());
			noteJson.put("share", note.noteShare);
			noteJson.put("extend", buildExtendJson(note));
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return noteJson;
	}

	/**
	 * Only keys present in the JSON are copied, and the rest keep the Note defaults. A
	 * JSONException stops parsing at that field and returns the partly filled note rather than
	 * null.
	 */
	public static Note parseNote(JSONObject jsonObject) {
		Note note = new Note();
		try {
			if (jsonObject.has("rv"))
				note.orderIndex = jsonObject.getInt("rv");
			if (jsonObject.has("uuid"))
				note.noteId = jsonObject.getString("uuid");
			if (jsonObject.has("op"))
				note.status = jsonObject.getInt("op");
			if (jsonObject.has("pid"))
				note.parentId = jsonObject.getString("pid");
			if (jsonObject.has("fn"))
				note.title = jsonObject.getString("fn");
			if (jsonObject.has("fh")) {
				if (jsonObject.isNull("fh"))
					note.digest = "";
				else
					note.digest = jsonObject.getString("fh");
			}
			if (jsonObject.has("ft"))
				note.filterType = jsonObject.getInt("ft");
			if (jsonObject.has("et"))
				note.entryType = jsonObject.getInt("et");
			if (jsonObject.has("fs"))
				note.remindTime = jsonObject.getLong("fs");
			if (jsonObject.has("ns"))
				note.syncTime = jsonObject.getLong("ns");
			if (jsonObject.has("sum")) {
				if (jsonObject.isNull("sum"))
					note.content = "";
				else
					note.content = jsonObject.getString("sum");
			}
			if (jsonObject.has("ct"))
				note.createTime = jsonObject.getLong("ct");
			// This falls back to createTime when "mt" is 0, which works because "ct" is read
			// earlier. A JSON with ct 100 and mt 0 gives an updateTime of 100.
			if (jsonObject.has("mt")) {
				note.updateTime = jsonObject.getLong("mt");
				// 无最后修改时间时使用创建时间
				if (note.updateTime == 0)
					note.updateTime = note.createTime;
			}
			if (jsonObject.has("pltc"))
				note.completeFlag = jsonObject.getInt("pltc");
			if (jsonObject.has("pltm"))
				note.mergeFlag = jsonObject.getInt("pltm");
			if (jsonObject.has("share"))
				note.noteShare = jsonObject.getInt("share");
			// JSONObject.isNull is true for absent keys as well as JSON null, so each missing
			// extend key gets its default. "vt" falls back to updateTime, which is why "mt" is
			// read first.
			if (jsonObject.has("extend")) {
				JSONObject extJson = jsonObject.getJSONObject("extend");
				if (extJson.isNull("lid"))
					note.linkId = "";
				else
					note.linkId = extJson.getString("lid");
				if (extJson.isNull("url"))
					note.summary = "";
				else
					note.summary = extJson.getString("url");
				if (extJson.isNull("tu"))
					note.tags = "";
				else
					note.tags = extJson.getString("tu");
				if (extJson.isNull("ot"))
					note.attachmentCount = 0;
				else
					note.attachmentCount = extJson.getInt("ot");
				if (extJson.isNull("vt"))
					note.localTime = note.updateTime;
				else
					note.localTime = extJson.getLong("vt");
				if (extJson.isNull("vc"))
					note.visible = 0;
				else
					note.visible = extJson.getInt("vc");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return note;
	}

	/**
	 * Writes lid, ot, url and tu plus a fixed ver of 1. parseNote also reads vt and vc, which are
	 * not written here.
	 */
	private static JSONObject buildExtendJson(Note note) throws JSONException {
		JSONObject extendJson = new JSONObject();
		extendJson.put("lid", note.linkId);
		extendJson.put("ot", note.attachmentCount);
		extendJson.put("url", note.summary);
		extendJson.put("tu", note.tags);
		extendJson.put("ver", 1);
		return extendJson;
	}

	/**
	 * Delegates to SyncUtils.buildAccountJson; the result becomes the "base" object of every
	 * request body.
	 */
	public static JSONObject buildBaseParams(AccountInfo2 syncEngine)
			throws JSONException {
		return SyncUtils.buildAccountJson(syncEngine);
	}

	/**
	 * Reads the note's cached content, pulls its image URLs, and removes duplicates through a
	 * HashSet, so the output order is not the text order. Each kept URL adds one {"id": ...}
	 * entry.
	 */
	public static JSONArray buildResourceList(String noteId, String userId)
			throws JSONException {
		String fileText = NoteCacheManager.getInstance().getContentText(userId, noteId);
		List<String> resIndex = NoteResourceStore.getInstance().extractImageUrls(fileText);
		Set<String> resSet = new HashSet<String>();
		resSet.addAll(resIndex);
		JSONArray list = new JSONArray();
		String id;
		for (String url : resSet) {
			// A URL is kept if "MXRES" appears after position 0 or if it starts with "http". A URL
			// that begins with "MXRES" has index 0, and if it does not also start with "http" it
			// is skipped.
			if ((url.indexOf("MXRES") > 0) || (url.indexOf("http") == 0)) {
				id = NoteResourceStore.getInstance().extractTagValue(url, "MXRES");
			} else {
				continue;
			}
			list.put(new JSONObject().put("id", id));
		}
		return list;
	}

	/**
	 * 仅仅是获取Share ID 并不去下载
	 */
	public static AttachmentResult createShare(Note note, AbstractSync syncEngine) {
		AttachmentResult result = new AttachmentResult();
		result.setResult(-1000);
		if (syncEngine.isEnabled()
				&& !syncEngine.getUserId().equals(
				AccountManager.getInstance().getUserId())) {
			return result;
		}
		// Posts uuid, local version and rv to the share endpoint. parseShareResponse fills uuid,
		// version and the share fields.
		JSONObject postObject = new JSONObject();
		try {
			postObject.put("base", buildBaseParams(syncEngine.getCurrentUser()));
			JSONObject param = new JSONObject();
			param.put("uuid", note.noteId);
			param.put("local_version", syncEngine.getLocalVersion());
			param.put("rv", note.orderIndex);
			postObject.put("param", param);
			String shareUrl = getShareUrl(syncEngine.getCurrentUser());
			LogUtils.info(LOG_TAG, "post: " + shareUrl);
			Response response = HttpClient.post(shareUrl, "application/json", postObject.toString());
			try {
				if (response == null || response.body() == null) {
					result.setResult(-1000);
				} else {
					String responseBody = response.body().string();
					parseShareResponse(responseBody, result);
					LogUtils.info(LOG_TAG, "createMeta:" + result.toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The returned "sid" is stored through setLocalFile and "surl" through setRemoteUrl, with JSON
	 * null stored as "". A body that is not JSON sets -1000, while a bad field inside "data" keeps
	 * what was already set.
	 */
	private static AttachmentResult parseShareResponse(String json, AttachmentResult result) {
		try {
			JSONObject responseJson = new JSONObject(json);
			SyncUtils.parseRetMessage(responseJson, result);

			if (responseJson.has("data")) {
				try {
					JSONObject retJson = (JSONObject) responseJson.get("data");
					if (retJson.has("uuid")) {
						result.setUuid(retJson.getString("uuid"));
					}
					if (retJson.has("rv")) {
						result.setVersion(retJson.getInt("rv"));
					}
					if (retJson.has("sid")) {
						if (!retJson.isNull("sid"))
							result.setLocalFile(retJson.getString("sid"));
						else
							result.setLocalFile("");
					}
					if (retJson.has("surl")) {
						if (!retJson.isNull("surl"))
							result.setRemoteUrl(retJson.getString("surl"));
						else
							result.setRemoteUrl("");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			result.setResult(-1000);
		}
		return result;
	}
}
