/*
 * Hosts an Egret game: it reads the service id and options from the launching intent, goes
 * fullscreen, sets the orientation, shows a loading view and runs a launcher that downloads the
 * runtime. When the download succeeds, startGame creates an instance of the runtime class,
 * registers SDK plugins with EgretUtils and attaches a runtime view. gameEngine and
 * gameEngineClass are set by startGame and read by callGameEngineMethod, which forwards pause,
 * resume, stop and destroy to the engine by reflection. The back key and a new intent for a
 * different service id both stop the launcher and the engine; the new intent then relaunches.
 */
package com.calsano.mge.game.egret;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calsano.mge.ui.MgeGameLoadingView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.egret.egretruntimelauncher.utils.EgretUtils;
import org.egret.java.egretruntimelauncher.EgretRuntimeLauncher;

public class EgretGameActivity extends Activity {

    private static final String BUILDNAME = "49";

    public static final String EXTRA_GAME_LANDSCAPE = "org.egret.egretruntimelauncher.LANDSCAPE";
    public static final String EXTRA_GAME_ROOT = "org.egret.egretruntimelauncher.GAME_ROOT";
    public static final String EXTRA_GAME_URL = "org.egret.egretruntimelauncher.GAME_URL";

    private EgretRuntimeLauncher launcher;
    /**
     * Instance of the downloaded runtime class. It stays null until a download succeeds and is
     * cleared on stop, and callGameEngineMethod does nothing while it is null.
     */
    private Object gameEngine;
    private Class<?> gameEngineClass;

    private String egretRoot;
    /**
     * Created once in createRuntimeLauncher; the listener built in onNewIntent reuses this same
     * view for progress.
     */
    private MgeGameLoadingView loadingView = null;
    /**
     * Kept so onDestroy can unregister the broadcast receiver that its pay call registers.
     */
    private EgretNestPayImpl egretNestPay = null;
    private HashMap<String, Object> options;
    private View frameLayout = null;
    /**
     * onNewIntent compares against this value to decide whether to switch games.
     */
    private String service_id = "";
    private String language = "";
    private static final String TAG = "GamePlayActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, and the first
        // setContentView happens in createRuntimeLauncher.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                          WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        service_id = intent.getStringExtra("service_id");
        // Unchecked cast of the serializable extra; it is null when the extra is absent and is
        // passed as is to EgretUtils.setOption.
        options = (HashMap<String, Object>) intent.getSerializableExtra("Option");
        File baseRoot = getFilesDir();
        // Runtime files live under the app's internal files directory, in <filesDir>/egret.
        egretRoot = new File(baseRoot, "egret").getAbsolutePath();

        // Portrait is used when the landscape extra is missing or false.
        if (intent.getBooleanExtra(EXTRA_GAME_LANDSCAPE, false)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        createRuntimeLauncher();
    }

    private void createRuntimeLauncher() {
        loadingView = new MgeGameLoadingView(this);
        setContentView(loadingView);
        launcher = new EgretRuntimeLauncher(this, egretRoot, "YOUR_APP_ID", "YOUR_APP_KEY", 0);
        // The launcher reports through this listener, and onSuccess hands over the runtime class
        // to instantiate.
        launcher.run(new EgretRuntimeLauncher.EgretRuntimeDownloadListener() {
            @Override
            public void onSuccess(Class<?> runtime) {
                startGame(runtime);
            }

            @Override
            public void onProgress(String key, int value, int total) {
                Log.d(TAG,key + ":" + String.valueOf(value) + "/" + String.valueOf(total));
                loadingView.updateProgress(key, value, total);
            }

            @Override
            public void onError(String key) {
                // Errors are only logged, so the loading view stays on screen and no game starts.
                Log.e(TAG,key);
            }

            @Override
            public void onProgressTotal(int current, int total) {
                loadingView.updateProgressSum(current,total);
            }
        });
    }


    /**
     * runtime下载成功后，新建一个开始游戏
     */
    private void startGame(Class<?> runtime) {
        gameEngineClass = runtime;
        try {
            // Requires an accessible no-argument constructor. On failure gameEngine stays null, so
            // the later reflective lifecycle calls become no-ops.
            gameEngine = gameEngineClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The SDK must be initialised with the engine instance and its plugins registered before
        // the engine and its view are configured.
        callSetSdk();   // 初始化sdk（EgretUtils.init）以及注册插件（EgretUtils.registerPlugin）
        callSetGameEngine();    // 初始化游戏引擎设置，并且设置画布
    }

    private void callSetGameEngine() {
        EgretUtils.setOption(options);
        EgretUtils.setLoadingView(this);
        EgretUtils.initRuntime(this);
        frameLayout = new FrameLayout(this);
        // The empty FrameLayout is given to the runtime as its view container.
        EgretUtils.setRuntimeView(this, frameLayout);

        EgretUtils.setRuntimeInterface(this);
    }

    /**
     * 初始化平台SDK
     */
    private void callSetSdk() {
        EgretUtils.init(this.gameEngine);

        EgretUtils.registerPlugin("user", new EgretNestLoginImpl(service_id, language));
        egretNestPay = new EgretNestPayImpl(this);
        EgretUtils.registerPlugin("iap",egretNestPay );
        EgretUtils.registerPlugin("app", new EgretNestAppImpl());
        EgretUtils.registerPlugin("share", new EgretNestShareImpl());
        EgretUtils.registerPlugin("social", new EgretNestSocialImpl());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Stops a download that may still be running and clears the field so it is not
                // stopped again.
                if (null != launcher) {
                    launcher.stop();
                    launcher = null;
                }
                if(gameEngine==null){
                    this.finish();
                }else{
                    // The engine gets its stop call before the reference is dropped; the activity
                    // finishes in both branches.
                    this.callGameEngineMethod(GameEngineMethod.GAME_ENGINE_ON_STOP);
                    gameEngine = null;
                    this.finish();
                }
                // The back key is consumed here, so super.onKeyDown never sees it.
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * 游戏引擎方法的key
     */
    private class GameEngineMethod {
        /**
         * 引擎暂停
         */
        public static final String GAME_ENGINE_ON_PAUSE = "game_engine_onPause";
        /**
         * 引擎恢复
         */
        public static final String GAME_ENGINE_ON_RESUME = "game_engine_onResume";
        /**
         * 引擎停止
         */
        public static final String GAME_ENGINE_ON_STOP = "game_engine_onStop";
        /**
         * 引擎销毁
         */
        public static final String GAME_ENGINE_ON_DESTROY = "game_engine_onDestroy";
    }

    @Override
    public void onPause() {
        super.onPause();

        // Does nothing until startGame has created the engine.
        this.callGameEngineMethod(GameEngineMethod.GAME_ENGINE_ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.callGameEngineMethod(GameEngineMethod.GAME_ENGINE_ON_RESUME);
    }

    /**
     * 反射调用游戏引擎的方法
     */
    private Object callGameEngineMethod(String methodName) {
        // Null parameter types and arguments make reflection look up and invoke a method that
        // takes no parameters.
        return this.callGameEngineMethod(methodName, null, null);
    }

    private Object callGameEngineMethod(String methodName,Class<?>[] parameterTypes,Object[] args) {
        Object result = null;
        if (methodName == null || gameEngine == null) {
            return result;
        }

        try {
            // getMethod finds only public methods, including inherited ones, with this exact name.
            Method method = this.gameEngineClass.getMethod(methodName,parameterTypes);
            // Reflection failures are printed and return null. An exception thrown inside the
            // engine method arrives wrapped in InvocationTargetException.
            result = method.invoke(gameEngine,args);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A receiver exists only if a payment was started through egretNestPay.pay.
        if (egretNestPay!=null && egretNestPay.getResultReceiver()!=null){
            unregisterReceiver(egretNestPay.getResultReceiver());
        }
        System.gc();
    }

    /*
    下一个游戏切换
     */
    @Override
    public void onNewIntent(Intent intent) {
        String next_service_id = intent.getStringExtra("service_id");
        // Switches only for a non-empty id that differs from the current one. For example, with
        // "A" running, an intent carrying "B" restarts the launch, while "A" or an empty id is
        // ignored.
        if (!TextUtils.isEmpty(next_service_id) && !next_service_id.equals(service_id)){
            service_id = next_service_id;
            options = (HashMap<String, Object>) intent.getSerializableExtra("Option");
            File baseRoot = getFilesDir();
            egretRoot = new File(baseRoot, "egret").getAbsolutePath();
            if (intent.getBooleanExtra(EXTRA_GAME_LANDSCAPE, false)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (null != launcher) {
                launcher.stop();
            }
            // Stop, then destroy, are sent to the old engine before its reference is cleared;
            // gameEngineClass keeps the old class until startGame replaces it.
            this.callGameEngineMethod(GameEngineMethod.GAME_ENGINE_ON_STOP);
            this.callGameEngineMethod(GameEngineMethod.GAME_ENGINE_ON_DESTROY);
            gameEngine = null;
            launcher = null;
            // A fresh launcher for the new game, with the same listener behaviour as
            // createRuntimeLauncher.
            launcher = new EgretRuntimeLauncher(this, egretRoot, "YOUR_APP_ID", "YOUR_APP_KEY", 0);
            launcher.run(new EgretRuntimeLauncher.EgretRuntimeDownloadListener() {
                @Override
                public void onSuccess(Class<?> runtime) {
                    startGame(runtime);
                }

                @Override
                public void onProgress(String key, int value, int total) {
                    Log.d(TAG,key + ":" + String.valueOf(value) + "/" + String.valueOf(total));
                    loadingView.updateProgress(key, value, total);
                }

                @Override
                public void onError(String key) {
                    Log.e(TAG,key);
                }

                @Override
                public void onProgressTotal(int current, int total) {
                    loadingView.updateProgressSum(current,total);
                }
            });
        }
    }
}
