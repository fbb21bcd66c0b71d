/*
 * Runs a touch-driven game drawn over a host ViewGroup, in which the player catches monsters
 * falling from the top and loses a life for each one that reaches the bottom. A singleton owns one
 * player sprite that follows the finger and a fixed pool of monster sprites. init builds the
 * sprites and two infinite ValueAnimators: one moves visible monsters down and tests hits, the
 * other spawns hidden monsters and cycles the player's frames. start must follow init, since it
 * starts those animators and adds the score toolbar. At zero lives the animators pause and a
 * result dialog records the high score, and both stop and the dialog's dismissal lead to
 * onResultDismissed, which clears the toolbar and resets the counters.
 */
package com.mx.garralia.game;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.pulltorefresh.AnimatorEndListener;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class FishGame {
    /**
     * SharedPreferences key holding the best kill count; only showResultDialog reads or writes it.
     */
    private static final String FISH_GAME_HIGI_SCRORE = "fish_game_high_score";

    LinearLayout tipLayout;
    private ViewGroup container;

    Player player;

    /**
     * Filled once in init with monsterCount sprites; spawning and losing only toggle each sprite's
     * visible flag, and the list never grows or shrinks.
     */
    ArrayList<Monster> monsters;

    MxAlertDialog resultDialog;

    LinearLayout playersLayout;
    TextView playerNumText;
    TextView monsterNumText;

    ValueAnimator spawnAnimator;
    ValueAnimator moveAnimator;

    private static final String LOGTAG = "FishGame";

    private static final boolean DEBUG = false;

    /**
     * Created lazily by getInstance and cleared by release; Monster field initializers also call
     * getInstance, so they read whichever game is current.
     */
    private static FishGame instance;

    private int spare = 0;

    public int level = 1;

    public int killCount = 0;

    public int maxPlayers = 3;

    /**
     * Takes maxPlayers' value of 3 at construction; reset restores it from maxPlayers.
     */
    public int playersLeft = maxPlayers;

    public static FishGame getInstance() {
        if (instance == null) {
            instance = new FishGame();
        }
        return instance;
    }

    public FishGame() {
    }

    private String killCountText() {
        return String.valueOf(killCount);
    }

    private String playersLeftText() {
        return String.valueOf(playersLeft);
    }

    /**
     * init must have run first, because the two animators are created there. Each call adds a new
     * tip toolbar to the container, which onResultDismissed removes again.
     */
    public void start(ViewGroup view) {
        this.container = view;

        this.running = true;

        moveAnimator.start();
        spawnAnimator.start();

        initTipView();

        FlurryAnalytics.logEvent("home_toolbar_game_enter");
    }

    void reset() {
        playersLeft = maxPlayers;
        killCount = 0;
        level = 1;
    }

    /**
     * Rebuilds the life icons from scratch, one per remaining life: with playersLeft 2 the toolbar
     * shows two icons and the text "2".
     */
    void refreshPlayers() {
        playersLayout.removeAllViews();
        for (int i = 0; i < playersLeft; i++) {
            ImageView player = new ImageView(container.getContext());
            player.setImageResource(R.drawable.game_menubar_player);
            player.setPadding(5, 5, 5, 5);
            playersLayout.addView(player);
        }
        playerNumText.setText(playersLeftText());
    }

    /**
     * A life is only deducted while running. The dialog guard keeps further losses from opening a
     * second dialog while one is already up.
     */
    void onPlayerLost() {
        if (running) {
            playersLeft--;
        }
        if (playersLeft <= 0) {
            playersLeft = 0;
            if (resultDialog == null || !resultDialog.isShowing()) {
                showResultDialog();
                pauseAnimators();
            }
        }
        refreshPlayers();
    }

    /**
     * Animator.pause exists only from API 19; catching the missing-method error lets older devices
     * continue, with the animators still running.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void pauseAnimators() {
        try {
            moveAnimator.pause();
            spawnAnimator.pause();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    void showResultDialog() {
        int high = 0;
        // The default is the current score, so when nothing is stored yet the branch below always
        // saves it. Example: stored 12 and killCount 15 saves and shows 15; killCount 8 shows 12.
        high = SharedPrefUtils.getPreferences(container.getContext()).getInt(FISH_GAME_HIGI_SCRORE, killCount);
        if(killCount >= high)
        {
            high = killCount;
            SharedPrefUtils.putInt(container.getContext(), FISH_GAME_HIGI_SCRORE, killCount);
        }

        MxAlertDialog.Builder builder = new MxAlertDialog.Builder(container.getContext());
        builder.setViewResource(R.layout.float_game_result_dialog_layout)
                .setViewText(R.id.float_game_result_this_score, "setText", new Object[]{killCountText()})
                .setViewText(R.id.float_game_result_highest_score, "setText", new Object[]{String.valueOf(high)})
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onResultDismissed();
                    }

                }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        resultDialog = builder.create();
        LogUtils.warn(LOGTAG, "show result,dialog.hash=" + resultDialog);
        if (!resultDialog.isShowing()) {
            resultDialog.show();

            FlurryAnalytics.logEvent("home_toolbar_game_over");
        }
    }

    /**
     * Runs both from the dialog's dismissal and from stop when no dialog is showing.
     */
    void onResultDismissed() {
        container.removeView(tipLayout);
        // reset counters once the game is no longer running, so stop() can still report the score
        if (playersLeft <= 0 && !running) {
            reset();
        }
    }

    /**
     * The score is reported only while running, so a second stop reports nothing. If the result
     * dialog is still up, its dismissal does the cleanup later; otherwise it is done here with
     * running already false. When stopped with lives left, killCount and playersLeft carry over to
     * the next start.
     */
    public void stop() {
        if (isRunning()) {
            reportScore();
        }
        this.running = false;

        moveAnimator.end();
        spawnAnimator.end();

        if (resultDialog == null || !resultDialog.isShowing()) {
            onResultDismissed();
        }
    }

    /**
     * After this, getInstance builds a fresh game with default field values, and that game needs
     * init again.
     */
    public void release() {
        this.container = null;
        instance = null;
    }

    private void reportScore() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("game_score", String.valueOf(killCount));
        FlurryAnalytics.logEventWithParams("home_toolbar_game_score", params);
    }

    // game rules
    int[] playerImageIds = new int[]{
            R.drawable.game_player1, R.drawable.game_player2, R.drawable.game_player3, R.drawable.game_player4
    };
    /**
     * Each Monster gets one of these at random in init and keeps it for the whole game.
     */
    int[] monsterImageIds = new int[]{
            R.drawable.game_monster1, R.drawable.game_monster2, R.drawable.game_monster3, R.drawable.game_monster4,
            R.drawable.game_monster5, R.drawable.game_monster6, R.drawable.game_monster7, R.drawable.game_monster8,
            R.drawable.game_monster9, R.drawable.game_monster10
    };

    /**
     * The spawn animator sweeps 1 to 80 over 16 s and its value picks the player frame; the move
     * animator sweeps 1 to 100 over 3 s, one fall cycle, which Monster also reads as cycleLength.
     */
    int spawnEndPos = 80;
    int spawnStartPos = 1;
    int spawnDuration = 16000;
    int moveEndPos = 100;
    int moveStartPos = 1;
    int moveDuration = 3000; // 3s

    /**
     * randomCounter counts spawn-animator frames, not values; baseCreateNum is the frame count
     * between spawn attempts, 100 until the first kill and then set by updateDifficulty.
     */
    int randomCounter = 1;
    int baseCreateNum = 100;

    int monsterCount = 10;

    boolean running = false;

    public boolean isRunning() {
        return running;
    }

    /**
     * Monsters use width for their x range and height for their fall and the bottom check, so this
     * must arrive before monsters move sensibly. Calls before init set a container are ignored.
     */
    public void onSizeChanged(int width, int height) {
        if (container != null) {
            player.setSize(width, height);
            for (Monster m : monsters) {
                m.setSize(width, height);
            }
        }
    }

    /**
     * Paints a white overlay at alpha 224 over the whole container, then the monsters, then the
     * player on top.
     */
    public void draw(Canvas canvas, Paint paint) {
        if (!isRunning()) return;
        final int alpha = 224;
        paint.setColor(Color.argb(alpha, 255, 255, 255));
        canvas.drawRect(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight(), paint);

        for (Monster monster : monsters) {
            monster.draw(canvas, paint);
        }

        player.draw(canvas, paint);
    }

    /**
     * postInvalidate lets this be called off the UI thread.
     */
    public void onTouchMove(float x1, float y1) {
        if (!isRunning()) return;
        player.setPosition(x1, y1);
        container.postInvalidate();
    }

    /**
     * Decodes a new bitmap on every call, so each monster holds its own Bitmap.
     */
    Bitmap randomMonsterBitmap() {
        Random r = new Random();
        int index = r.nextInt(monsterImageIds.length);
        return BitmapFactory.decodeResource(container.getResources(), monsterImageIds[index]);
    }

    public void init(ViewGroup v) {
        LogUtils.warn(LOGTAG, "setup.init=" + v);
        this.container = v;

        player = new Player(v);
        player.loadFrames(playerImageIds);

        monsters = new ArrayList<Monster>();
        for (int i = 0; i < monsterCount; i++) {
            Monster m = new Monster(v, randomMonsterBitmap(), player);
            m.deactivate();
            monsters.add(m);
        }

        // Each update advances every visible monster to the animator's current value and redraws.
        moveAnimator = ValueAnimator.ofInt(moveStartPos, moveEndPos);
        moveAnimator.setInterpolator(new LinearInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                int pos = (Integer) animator.getAnimatedValue();
                for (Monster monster : monsters) {
                    if (monster.visible)
                        monster.update(pos);
                }
                container.postInvalidate();
            }
        });
        // Whenever the move animator starts, every monster is shown, which picks a new x and
        // resets y to 0, and then hidden, so play begins with an empty screen.
        moveAnimator.addListener(new AnimatorEndListener() {
            public void onAnimationStart(Animator animation) {
                for (Monster m : monsters) {
                    m.show();
                    m.deactivate();
                }
            }
        });
        moveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        moveAnimator.setDuration(moveDuration);

        // create a new monster
        spawnAnimator = ValueAnimator.ofInt(spawnStartPos, spawnEndPos);
        spawnAnimator.setInterpolator(new LinearInterpolator());
        spawnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                int pos = (Integer) animator.getAnimatedValue();
                LogUtils.warn(LOGTAG, "pos=" + pos + ",random=" + randomCounter + ",baseCreateNum=" + baseCreateNum + ",flag=" + (baseCreateNum == randomCounter));
                // Once the counter reaches baseCreateNum it restarts from 0 and one spawn is
                // attempted.
                randomCounter++;
                if (baseCreateNum <= randomCounter) {
                    randomCounter = 0;

                    Random r = new Random();

                    // Picks a random slot; if that monster is already falling, nothing spawns this
                    // round, so fewer spawns succeed as more monsters are on screen.
                    int index = r.nextInt(monsterCount);
                    if (!monsters.get(index).visible) {
                        monsters.get(index).show();
                    }
                }

                // With four frames, pos 1, 2, 3, 4, 5 selects frames 1, 2, 3, 0, 1.
                player.selectFrame(pos);
                container.postInvalidate();
            }
        });
        spawnAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spawnAnimator.setDuration(spawnDuration);
    }

    public static class Player extends Sprite {
        Bitmap[] frames;

        public Player(ViewGroup v) {
            super(v);
        }

        public void loadFrames(int[] ids) {
            frames = new Bitmap[ids.length];

            for (int i = 0; i < ids.length; i++) {
                frames[i] = BitmapFactory.decodeResource(container.getResources(), ids[i]);
            }
        }

        public void selectFrame(int pos) {
            int index = pos % frames.length;
            bitmap = frames[index];
        }

        /**
         * Example: an 80x80 frame at x 200, y 300 gives dx 20, ox 160, oy 220 and a hit rect of
         * (180, 220, 220, 260), the middle half horizontally, ending 40 px above y.
         */
        @Override
        public Rect getHitBounds() {
            // make it harder to hit
            // delta x
            int dx = bitmap.getWidth() / 4;
            float ox = x - bitmap.getWidth() / 2;
            float oy = y - bitmap.getHeight();
            return new Rect((int) ox + dx, (int) oy, (int) ox + bitmap.getWidth() - dx, (int) oy + bitmap.getHeight() - dx * 2);
        }

        @Override
        public Rect getBounds() {
            // Centred on the touch point: the same 80x80 frame at (200, 300) spans (160, 260, 240,
            // 340).
            float ox = x - bitmap.getWidth() / 2;
            float oy = y - bitmap.getHeight() / 2;
            return new Rect((int) ox, (int) oy, (int) ox + bitmap.getWidth(), (int) oy + bitmap.getHeight());
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            if (visible) {
                Rect bounds = getBounds();

                // Draws three quarters of a height above the centred bounds: with height 80 the
                // top moves from 260 to 200.
                canvas.drawBitmap(bitmap, bounds.left, bounds.top - (bounds.height() - bounds.height() / 4), paint);
            }
        }

        public void setPosition(float x1, float y1) {
            this.x = x1;
            this.y = y1;
        }
    }

    public static class Monster extends Sprite {
        public float randomFactor;

        private int rotation = 0;
        private int spawnOffset = 30;

        private int hitCounter = 0;
        private int innerInterval = 0;
        private int firstInterval = 0;

        int rangeX = 200;
        int marginX = 50;

        /**
         * Read in a field initializer, so it uses the current singleton's moveEndPos, 100 by
         * default.
         */
        int cycleLength = getInstance().moveEndPos;

        private Sprite player;

        /**
         * Field initializers run after Sprite's constructor has stored container, so it is set
         * here.
         */
        float density = container.getResources().getDisplayMetrics().density;

        /**
         * Sprite's constructor already calls show through init, but that runs before this class's
         * fields are initialized, with marginX and rangeX still 0; this second show computes x
         * with the real values.
         */
        public Monster(ViewGroup v, Bitmap bmp, Player player) {
            super(v, bmp);
            this.show();
            this.player = player;
        }

        /**
         * Keeps x within marginX to width minus 150: with width 1080, x lies between 50 and 930.
         * Before setSize, width is 0 and x comes out negative.
         */
        @Override
        public void show() {
            randomFactor = randomFloat();
            y = 0;
            innerInterval = 0;
            // keep margin
            x = marginX + (width - rangeX) * randomFactor;
            super.show();
        }

        /**
         * Resetting innerInterval makes the next update take the current animator value as its new
         * firstInterval.
         */
        public void deactivate() {
            // make invisible and stop on the top again
            visible = false;
            innerInterval = 0;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            if (visible) {
                Matrix matrix = new Matrix();

                matrix.setRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                matrix.postTranslate(x, y);

                canvas.drawBitmap(bitmap, matrix, paint);
            }
        }

        /**
         * Rect.intersect also shrinks r0 to the overlap when they overlap, so the caller passes
         * freshly built rects.
         */
        private boolean intersects(Rect r0, Rect r1) {
            return r0.intersect(r1);
        }

        /**
         * Example: height 1000, density 2, killCount 0, firstInterval 50, innerInterval 10 gives
         * y1 100, speedx 80, factor2 0.5, speed2 80, so y = 100 + 100 + 80 = 280. Monsters spawned
         * later in the cycle and higher kill counts fall faster.
         */
        private float computeY(float factor, int interval) {
            float y1 = height * factor;

            LogUtils.warn(LOGTAG, "dpi=" + density + ",density=" + container.getResources().getDisplayMetrics().density);
            // speed x
            float speedx = (int)(density * 40) + getInstance().killCount * 2;

            float factor2 = ((float) firstInterval / cycleLength);
            float speed2 = speedx * factor2 * innerInterval / 5;

            return y1 + innerInterval * 10 + speed2;
        }

        /**
         * Shortens the gap between spawn attempts by one frame per kill, down to 20: 10 kills give
         * 40, and 35 kills give 20.
         */
        private void updateDifficulty() {
            int num = 50 - getInstance().killCount;
            if (num < 20) num = 20;

            getInstance().baseCreateNum = num;
        }

        /**
         * innerInterval counts steps since this monster appeared and carries across the animator's
         * wrap. Example with firstInterval 90: value 95 gives 6, and after wrapping value 5 gives
         * 100 - 90 + 5 = 15.
         */
        public void update(int interval) {
            if (!visible) {
                return;
            }
            if (innerInterval == 0) {
                firstInterval = interval;
            }
            if (interval < firstInterval) {
                innerInterval = cycleLength - firstInterval + interval;
            } else {
                // make start with 1
                innerInterval = 1 + interval - firstInterval;
            }

            // make it move faster, number larger, faster
            y = computeY((float) innerInterval / cycleLength, interval);

            LogUtils.warn(LOGTAG, "interval=" + interval + ",x=" + x + ",y=" + y
                    + ",random=" + randomFactor + ",innerInterval=" + innerInterval
                    + ",firstInterval=" + firstInterval + ",visible=" + visible
                    + ",killCount=" + getInstance().killCount + ",deadCount="
                    + getInstance().playersLeft);
            // A kill hides the monster, so the bottom check below cannot also count it as a lost
            // life.
            if (player != null && intersects(player.getHitBounds(), getBounds())) {
                // kill
                getInstance().killCount++;

                getInstance().monsterNumText.setText("" + getInstance().killCount);

                deactivate();
                updateDifficulty();
            }

            // Reaching the bottom hides the monster before the life is deducted, so later frames
            // skip it.
            if (y >= height && visible) {
                visible = false;

                getInstance().onPlayerLost();
            }
        }
    }

    /**
     * Position, size, bitmap and visibility shared by the player and monsters; getBounds places
     * the bitmap's top-left at x, y.
     */
    public static class Sprite {
        public float x, y;

        float width, height;

        protected Bitmap bitmap;

        protected ViewGroup container;

        public boolean visible;

        /**
         * init runs from the constructor, so a subclass override of show runs before that
         * subclass's own fields are initialized.
         */
        Sprite(ViewGroup v) {
            this.container = v;
            init();
        }

        Sprite(ViewGroup v, Bitmap bmp) {
            this(v);
            this.bitmap = bmp;
        }

        protected void init() {
            this.show();
        }

        public void show() {
            this.visible = true;
        }

        public void setSize(int w, int h) {
            this.width = w;
            this.height = h;
        }

        public Rect getBounds() {
            return new Rect((int) x, (int) y, (int) x + bitmap.getWidth(), (int) y + bitmap.getHeight());
        }

        /**
         * Subclasses narrow this to make hits harder; by default it matches the drawn bounds.
         */
        public Rect getHitBounds() {
            return getBounds();
        }

        public void draw(Canvas canvas, Paint paint) {
            if (visible) {
                canvas.drawBitmap(bitmap, x, y, paint);
            }
        }

        public float randomFloat() {
            Random r = new Random();
            return r.nextFloat();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Sprite[ x=").append(x).append(",y=").append(y).append(",width=").append(width)
                    .append(",height=").append(height).append(",bitmap=").append(bitmap.hashCode()).append(" ]");
            return sb.toString();
        }
    }

    /**
     * Inflates the toolbar and keeps its count views in fields that refreshPlayers and
     * Monster.update write to.
     */
    private void initTipView() {
        LogUtils.warn(LOGTAG, "setup.start");
        if (container == null) {
            return;
        }

        tipLayout = (LinearLayout) View.inflate(container.getContext(), R.layout.float_game_tip, null);
        monsterNumText = (TextView) tipLayout.findViewById(R.id.ft_game_monter_num);
        playersLayout = (LinearLayout) tipLayout.findViewById(R.id.ft_game_players);
        playerNumText = (TextView) tipLayout.findViewById(R.id.ft_game_player_num);

        // The toolbar fills the container's width at the fixed toolbar height from resources.
        int height = container.getResources().getDimensionPixelSize(R.dimen.float_game_top_toolbar_height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        container.addView(tipLayout, params);

        refreshPlayers();

        monsterNumText.setText(killCountText());

        tipLayout.setVisibility(View.VISIBLE);

        LogUtils.warn(LOGTAG, "setup.end,tip=" + (tipLayout.getVisibility() == View.GONE) + ",tip.hash=" + tipLayout + ",container=" + container);
    }
}
