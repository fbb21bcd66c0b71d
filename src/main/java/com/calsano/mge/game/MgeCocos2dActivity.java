/*
 * Loading screen that makes sure a Cocos2d engine binary is in place before it launches the game
 * activity. It fetches engine info as JSON. If the engine name and MD5 saved in this activity's
 * preferences match, it launches at once. Otherwise it downloads the engine archive, checks the
 * archive's MD5, extracts a bundled asset archive and the download into the downloads folder, and
 * copies the engine file into private storage. Each stage is an AsyncTask started from the
 * previous one's onPostExecute, sharing the path fields set in onCreate and checkLocalEngine,
 * while the progress bar moves through 0–40, 40–80 and 80–100. Fetch errors and MD5 mismatches
 * finish the activity, and startCocos2dGame finishes it whether or not the game is launched.
 */
package com.calsano.mge.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calsano.mge.GameSettingsManager;
import com.calsano.mge.R;
import com.calsano.mge.json.Cocos2dEngineInfo;
import com.calsano.mge.utils.MDUtils;
import com.calsano.mge.utils.UrlHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.cocos2dx.javascript.Cocos2dxAppActivity;

public class MgeCocos2dActivity extends AppCompatActivity {

	private static final String ENGINE_NAME = "engine_name";
	private static final String ENGINE_MD5 = "engine_md5";
	private RequestQueue mRequestQueue;
	private String mOrientation;
	private String mGameAssetsPath;
	private String mSharePath;
	private String mJsbPath;
	private String mDownloadPath;
	private Cocos2dEngineInfo mEngineInfo;
	private String mEngineZipFileName;
	private String mEngineFileName;
	private String mLocalEngineFilePath;
	private String mUnzippedEngineFilePath;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mge_game_loading_view);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		Intent intent = getIntent();
		String gameName = intent.getStringExtra("game_name");
		mOrientation = intent.getStringExtra("orientation");
		mRequestQueue = GameSettingsManager.getRequestQueue(this);
		// All working paths live under the app's external Downloads directory: share/engines/jsb
		// holds scripts and share/games/<game>/assets holds the game, and both are passed to the
		// engine at launch.
		mDownloadPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ File.separator;
		mSharePath = mDownloadPath + "share" + File.separator;
		mJsbPath = mSharePath + "engines" + File.separator + "jsb";
		mGameAssetsPath = mSharePath + "games" + File.separator + gameName
				+ File.separator + "assets" + File.separator;
		getEngineInfoFromServer();
	}

	/**
	 * Fetches the Cocos2d engine info from the server.
	 */
	private void getEngineInfoFromServer() {
		String cocosEngineUrl = GameSettingsManager.getInstance()
				.getCocosEngineUrl(this);
		StringRequest request = new StringRequest(cocosEngineUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						// The parsed info supplies the download URL and the expected MD5, which
						// every later step relies on.
						mEngineInfo = gson.fromJson(response,
								Cocos2dEngineInfo.class);
						checkLocalEngine();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Without engine info nothing can be checked, so the loader closes.
						finish();
					}
				});
		// Volley policy of a 5000 ms initial timeout and up to 3 retries, each timeout scaled by
		// 1.1.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.1f));
		mRequestQueue.add(request);
	}

	private void checkLocalEngine() {
		String engineDownloadUrl = UrlHelper.decode(mEngineInfo
				.getDownload_url());
		// The last URL segment becomes the archive name, and stripping its extension gives the
		// engine name. For example, .../libgame.zip gives libgame.zip and libgame, so the
		// extracted copy is expected at share/engines/libgame and the installed copy at
		// filesDir/libgame.
		mEngineZipFileName = engineDownloadUrl.substring(engineDownloadUrl
				.lastIndexOf("/") + 1);
		mEngineFileName = mEngineZipFileName.substring(0,
				mEngineZipFileName.lastIndexOf("."));
		mUnzippedEngineFilePath = mSharePath + "engines" + File.separator
				+ mEngineFileName;
		mLocalEngineFilePath = getFilesDir().getAbsolutePath() + File.separator
				+ mEngineFileName;
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		String name = sharedPreferences.getString(ENGINE_NAME, "");
		String md5 = sharedPreferences.getString(ENGINE_MD5, "");
		// Both the saved name and the saved MD5 must match the server's values. They are written
		// only after a successful install, so a changed engine or an unfinished earlier run leads
		// to a fresh download.
		if (mEngineFileName.equals(name) && mEngineInfo.getMd5().equals(md5)) {
			startCocos2dGame(false);
		} else {
			downloadEngine(engineDownloadUrl);
		}
	}

	private void downloadEngine(String url) {
		DownloadTask downloadTask = new DownloadTask();
		downloadTask.execute(url);
	}

	private void startCocos2dGame(final boolean isInitSo) {
		File enginFile = new File(mLocalEngineFilePath);
		// Launches only if the private copy exists and can be marked executable; otherwise the
		// method just finishes.
		if (enginFile.exists() && enginFile.setExecutable(true)) {
			// Only a fresh install records the name and MD5, which lets checkLocalEngine skip the
			// download next time.
			if (isInitSo) {
				SharedPreferences.Editor editor = getPreferences(
						Context.MODE_PRIVATE).edit();
				editor.putString(ENGINE_NAME, mEngineFileName);
				editor.putString(ENGINE_MD5, mEngineInfo.getMd5());
				editor.apply();
			}
			Intent intent = new Intent(this, Cocos2dxAppActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArray("mxResPathArr", new String[] {
					mGameAssetsPath, mJsbPath });
			bundle.putString("orientation", mOrientation);
			bundle.putString("enginePath", mLocalEngineFilePath);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		// Runs on both branches, so this loader does not stay behind the game screen.
		finish();
	}

	private class DownloadTask extends AsyncTask<String, Integer, String> {

		/**
		 * Path of the downloaded archive, set in doInBackground and handed to UnzipTask when the
		 * hash matches.
		 */
		private String mEnginePath;

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mProgressBar.setProgress(values[0]);
		}

		@Override
		protected String doInBackground(String... urls) {
			String url = urls[0];
			try {
				URL u = new URL(url);
				HttpURLConnection urlConnection = null;
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				BufferedInputStream bufferedInputStream = null;
				try {
					urlConnection = (HttpURLConnection) u.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setReadTimeout(10000);
					urlConnection.setConnectTimeout(15000);
					urlConnection.connect();
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						inputStream = urlConnection.getInputStream();
						// getContentLength gives -1 when the server sends no length, and the
						// totalSize > 0 check then skips progress updates.
						long totalSize = urlConnection.getContentLength();
						bufferedInputStream = new BufferedInputStream(
								urlConnection.getInputStream());
						mEnginePath = mDownloadPath + mEngineZipFileName;
						File outputFile = new File(mEnginePath);
						// An existing archive is deleted and recreated before writing, so old
						// bytes do not mix with new ones.
						if (!outputFile.exists()
								|| (outputFile.exists() && outputFile.delete() && outputFile
										.createNewFile())) {
							fileOutputStream = new FileOutputStream(outputFile);
							byte[] buffer = new byte[1024];
							long writtenSize = 0;
							int len;
							while ((len = bufferedInputStream.read(buffer)) != -1) {
								fileOutputStream.write(buffer, 0, len);
								writtenSize += len;
								if (totalSize > 0) {
									// Maps bytes written onto 0..40; e.g. 512000 of 1024000 bytes
									// gives 512000*40/1024000 = 20.
									int progress = (int) (writtenSize * 40 / totalSize);
									publishProgress(progress);
								}
							}
							fileOutputStream.flush();
						}
						// The file's MD5 is the task result; a non-200 response or an IOException
						// yields null instead.
						return MDUtils.md5File(mEnginePath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					if (inputStream != null) {
						inputStream.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					if (bufferedInputStream != null) {
						bufferedInputStream.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressBar.setProgress(40);
			// The comparison ignores letter case, and a null result never matches, so a failed
			// download ends the activity.
			if (mEngineInfo.getMd5().equalsIgnoreCase(result)) {
				UnzipTask unzipTask = new UnzipTask();
				unzipTask.execute(mEnginePath);
			} else {
				finish();
			}
		}
	}

	private class UnzipTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The bundled game_assets archive is extracted first and the download second, both
				// into the downloads folder. Each unZipFile call catches its own IOException, so a
				// bad entry normally stops only the archive it belongs to.
				unZipFile(getResources().openRawResource(R.raw.game_assets));
				unZipFile(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressBar.setProgress(80);
			// The copy stage starts whether or not extraction succeeded; if the engine file is
			// missing, initSoFile deletes its partial copy.
			new InitSoFileTask().execute();
		}

		private void unZipFile(String path) throws IOException {
			ZipFile zipFile = null;
			InputStream is = null;
			OutputStream os = null;
			try {
				File pathFile = new File(path);
				zipFile = new ZipFile(pathFile);
				long zipTotalSize = zipFile.size();
				long zipProgress = 0;
				for (Enumeration<?> entries = zipFile.entries(); entries
						.hasMoreElements();) {
					ZipEntry zipEntry = (ZipEntry) entries.nextElement();
					if (zipEntry.isDirectory()) {
						String name = mDownloadPath + zipEntry.getName();
						// Re-reads the path's bytes as ISO-8859-1 and decodes them as GB2312, so
						// directory names whose bytes are GB2312 come out as readable text.
						name = new String(name.getBytes("8859_1"), "GB2312");
						File fileEntry = new File(name);
						ensureInsideDir(mDownloadPath, fileEntry);
						fileEntry.mkdir();
						continue;
					}
					// Checked both on the raw entry name and on the re-decoded path, since the
					// charset conversion can change the path that is actually written.
					ensureInsideDir(mDownloadPath, new File(mDownloadPath,
							zipEntry.getName()));
					File outFile = getRealFileName(mDownloadPath,
							zipEntry.getName());
					ensureInsideDir(mDownloadPath, outFile);
					os = new BufferedOutputStream(new FileOutputStream(outFile));
					is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
					int readLen = 0;
					byte[] buf = new byte[1024];
					while ((readLen = is.read(buf, 0, 1024)) != -1) {
						os.write(buf, 0, readLen);
					}
					os.flush();
					// zipTotalSize counts every entry; e.g. after the 2nd of 5 entries progress is
					// 40*2/5 = 16, published as 56.
					int progress = (int) (40 * ++zipProgress / zipTotalSize);
					publishProgress(progress + 40);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (zipFile != null) {
					zipFile.close();
				}
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
		}

		private void unZipFile(InputStream fis) throws IOException {
			OutputStream os = null;
			ZipInputStream zis = null;
			try {
				zis = new ZipInputStream(fis);
				final int BUFF_SIZE = 1024;
				byte[] data = new byte[BUFF_SIZE];
				ZipEntry entry;
				// Entries are read from the stream one by one, so no entry count or progress is
				// available; directories and files are handled as in the path-based version.
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						String name = mDownloadPath + entry.getName();
						name = new String(name.getBytes("8859_1"), "GB2312");
						File fileEntry = new File(name);
						ensureInsideDir(mDownloadPath, fileEntry);
						fileEntry.mkdir();
					} else {
						ensureInsideDir(mDownloadPath, new File(mDownloadPath,
								entry.getName()));
						File outFile = getRealFileName(mDownloadPath,
								entry.getName());
						ensureInsideDir(mDownloadPath, outFile);
						os = new BufferedOutputStream(new FileOutputStream(outFile));
						int count;
						while ((count = zis.read(data, 0, BUFF_SIZE)) != -1) {
							os.write(data, 0, count);
						}
						os.flush();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					os.close();
				}
				if (zis != null) {
					zis.close();
				}
			}
		}

		private void ensureInsideDir(String baseDir, File file)
				throws IOException {
			// Canonical paths resolve ".." and symbolic links. Requiring the base plus a separator
			// stops a sibling directory whose name merely starts with the base name from passing.
			String basePath = new File(baseDir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.equals(basePath)
					&& !filePath.startsWith(basePath + File.separator)) {
				throw new IOException("Zip entry is outside of the target directory: "
						+ file.getPath());
			}
		}

		private File getRealFileName(String baseDir, String absFileName) {
			// Splits on "/" and rebuilds the path under baseDir, re-decoding each segment. For
			// example, a/b/c.js creates baseDir/a/b and returns baseDir/a/b/c.js, while a name
			// without "/" is used unchanged.
			String[] dirs = absFileName.split("/");
			File ret = new File(baseDir);
			if (dirs.length > 1) {
				for (int i = 0; i < dirs.length - 1; i++) {
					String dir = dirs[i];
					try {
						dir = new String(dir.getBytes("8859_1"), "GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					ret = new File(ret, dir);
				}
				if (!ret.exists())
					ret.mkdirs();
				String last = dirs[dirs.length - 1];
				try {
					last = new String(last.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, last);
			} else {
				ret = new File(ret, absFileName);
			}
			return ret;
		}
	}

	private class InitSoFileTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mProgressBar.setProgress(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				initSoFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		private void initSoFile() throws IOException {
			FileOutputStream fos = null;
			BufferedInputStream bis = null;
			try {
				// Writes into the app's private files directory under mEngineFileName, which is
				// the same path as mLocalEngineFilePath checked by startCocos2dGame.
				fos = openFileOutput(mEngineFileName, MODE_PRIVATE);
				bis = new BufferedInputStream(new FileInputStream(new File(
						mUnzippedEngineFilePath)));
				// available() serves as the file size; e.g. halfway through, 20*progress/total
				// gives 10, published as 90.
				long totalSize = bis.available();
				long progress = 0;

				byte[] buf = new byte[1024];
				int len;
				while ((len = bis.read(buf)) != -1) {
					fos.write(buf, 0, len);
					progress += len;
					int p = (int) (20 * progress / totalSize) + 80;
					publishProgress(p);
				}
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure the partial copy is removed, so startCocos2dGame finds no file
				// and finishes without launching or saving preferences.
				deleteFile(mEngineFileName);
			} finally {
				if (fos != null) {
					fos.close();
				}
				if (bis != null) {
					bis.close();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressBar.setProgress(100);
			startCocos2dGame(true);
		}
	}
}
