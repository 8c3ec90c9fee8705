/*
 * Draws a live wallpaper: a rotating night sky with twinkling stars, a moon and a chosen skyline,
 * redrawn every 20 ms while visible. The service reads display density and, when enabled,
 * telephony state in onCreate. Each engine loads its settings from a private preference file and
 * builds scaled bitmaps once onSurfaceChanged supplies the surface size. From then on, drawFrame
 * locks the canvas, calls drawBackground and reposts itself through the service's Handler. A
 * settings change rebuilds the skyline and moon bitmaps only after a surface size is known. Nested
 * helpers sequence frames, hold per-star alpha state, rate signal strength, format the clock,
 * track battery state and send form posts on background threads.
 */
package com.brineria.wallpaper.nightfall.free;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.appbrain.AppBrain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Every engine this service creates reads and writes the outer fields below, so density, telephony
 * state, tap timing and layout flags are shared by all of them.
 */
public class Wallpaper extends WallpaperService {

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the service, so each
	 * posted drawRunnable runs on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Stays null until the phone listener first reports, and that listener is only registered when
	 * checksSignal is true.
	 */
	public SignalStrength signal;
	/**
	 * When true, drawBackground forces mOffset to 0 each frame, so the skyline and wheel ignore
	 * home-screen scrolling.
	 */
	public boolean staticBackground;
	/**
	 * The engine constructor sets this and the next drawBackground clears it.
	 */
	public boolean prefsChanged;
	public String backgroundType;
	public String moonType;
	TelephonyManager manager;
	/**
	 * Read once in onCreate, so isEvdo reflects the network type at service start rather than
	 * later changes.
	 */
	int networkType;
	ServiceState serviceState = new ServiceState();
	/**
	 * With these flags false as initialised, onCreate registers no phone listener and the engine
	 * registers no battery receiver.
	 */
	boolean checksBattery = false;
	boolean checksSignal = false;
	boolean usesTouch = false;
	/**
	 * Set from prefPortrait. It makes portraitRatio 1.5, which enlarges the portrait foreground,
	 * moon and wheel, and it raises the parallax factor in onOffsetsChanged.
	 */
	boolean largePortrait = false;
	float portraitRatio = 1f;

	Display display;
	/**
	 * Enables the double-tap check in onTouchEvent.
	 */
	boolean doubleTap = true;
	/**
	 * Milliseconds since the last finger lift, counted only from clamped frame time in
	 * drawBackground, so it does not advance while no frames are drawn.
	 */
	long timeSinceLastTap = 0;
	/**
	 * Zero means no check has been made yet, and drawBackground treats that as due immediately.
	 */
	long lastCheckedAds;
	String deviceID = "";
	/**
	 * Set in onCreate before any engine exists, so the engine's field initialisers and constructor
	 * see the real display density.
	 */
	float density = 1f;

	boolean isPremium = false;
	boolean showNotifications = true;

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The premium flag lives in the default shared preferences, not in the "wallpapersettings"
		// file the engines read.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		isPremium = preferences.getBoolean("lwpPremium", false);

		if (checksSignal) {
			manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
			networkType = manager.getNetworkType();
		}
		// The default display's metrics supply the density later used to place the windmill wheel.
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		density = dm.density;

		// Initialises the imported third-party library with this service as its context.
		AppBrain.initApp(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only copies the latest readings into outer fields. Nothing in this class polls them except
	 * updateSignalStrength.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			signal = signalStrength;
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			// The qualifier is needed because the parameter shadows the outer field of the same
			// name.
			Wallpaper.this.serviceState = serviceState;
		}
	};

	@Override
	public Engine onCreateEngine() {
		// Returns a fresh engine on each call. All of them share this service's fields and
		// Handler.
		return new WallpaperEngine();
	}

	/**
	 * Implements the preference listener so the engine can register itself and rebuild its bitmaps
	 * when settings change.
	 */
	public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private float mOffset;
		/**
		 * A value of -1 means no current touch. onTouchEvent writes both coordinates.
		 */
		private float mTouchX = -1;
		private float mTouchY = -1;
		private long mStartTime;
		private float mCenterX;
		private float mCenterY;
		private SharedPreferences preferences;
		/**
		 * A 16-bit config with no alpha channel, used only when rasterising the background
		 * drawable.
		 */
		public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
		Calendar cal;
		Bitmap background;

		Bitmap foreground;
		Bitmap windmillWheel;
		Bitmap rotatedWheel;
		Matrix matrix;
		Bitmap star;
		Bitmap moon;
		/**
		 * The value -1 marks "no reading yet". updateSignalStrength fills the percentage, and the
		 * battery receiver fills level and scale.
		 */
		int signalPercentage = -1;
		int batteryScale = -1;
		int batteryLevel = -1;

		/**
		 * Holds an ordered list of frames with a cursor. getNextFrame advances the cursor when the
		 * current frame's delay has passed, and flags record whether to reverse or stop at the
		 * end.
		 */
		public class Animation {
			/**
			 * Index into animation. reverse resets it to 0 because the list order is inverted.
			 */
			int currentFrame = 0;
			Random rand = new Random();
			boolean hasNextAnimation = false;
			boolean animationComplete = false;
			boolean hasPreviousAnimation = false;
			boolean reverseWhenCompleted = false;
			boolean autoReverse = false;
			ArrayList<AnimationFrame> animation = new ArrayList<AnimationFrame>();
			Animation nextAnimation;
			Animation previousAnimation;

			/**
			 * Applies to the frames already added. Frames added later keep their own default of
			 * 100 ms.
			 */
			public void setDefaultTimeToNextFrame(int i) {
				Iterator<AnimationFrame> iter = animation.iterator();

				while (iter.hasNext()) {
					AnimationFrame af = iter.next();
					af.setTimeToNextFrame(i);
				}
			}

			public boolean getIsAnimationComplete() {
				return animationComplete;
			}

			public void setIsAnimationComplete(boolean animationComplete) {
				this.animationComplete = animationComplete;
			}

			public boolean getHasNextAnimation() {
				return hasNextAnimation;
			}

			public void setHasNextAnimation(boolean hasNextAnimation) {
				this.hasNextAnimation = hasNextAnimation;
			}

			public boolean getHasPreviousAnimation() {
				return hasPreviousAnimation;
			}

			public void setHasPreviousAnimation(boolean hasPreviousAnimation) {
				this.hasPreviousAnimation = hasPreviousAnimation;
			}

			public boolean getReverseWhenCompleted() {
				return reverseWhenCompleted;
			}

			public void setReverseWhenCompleted(boolean reverseWhenCompleted) {
				this.reverseWhenCompleted = reverseWhenCompleted;
			}

			public boolean getAutoReverse() {
				return autoReverse;
			}

			public void setAutoReverse(boolean autoReverse) {
				this.autoReverse = autoReverse;
			}

			public Animation getNextAnimation() {
				return nextAnimation;
			}

			public Animation getPreviousAnimation() {
				return previousAnimation;
			}

			/**
			 * Sets the target and the flag together, so the flag becomes true even when a is null.
			 */
			public void atCompletionGoTo(Animation a) {
				nextAnimation = a;
				hasNextAnimation = true;
			}

			public void atReverseGoTo(Animation a) {
				previousAnimation = a;
				hasPreviousAnimation = true;
			}

			/**
			 * indexOf compares with equals, which AnimationFrame does not override, so the stored
			 * number is the frame's first position in the list at the time of adding.
			 */
			public void addFrame(AnimationFrame f) {
				animation.add(f);
				f.setFrameNumber(animation.indexOf(f));
			}

			/**
			 * Builds the list backwards and renumbers each frame. For example, [A, B, C] becomes
			 * [C, B, A] numbered 0, 1, 2, and playback restarts at the new first frame.
			 */
			public void reverse() {
				ArrayList<AnimationFrame> newAnimation = new ArrayList<AnimationFrame>();
				for (int x = animation.size() - 1; x >= 0; x--) {
					AnimationFrame f = animation.get(x);
					newAnimation.add(f);
					f.setFrameNumber(newAnimation.indexOf(f));
				}
				animation = newAnimation;
				currentFrame = 0;
			}

			/**
			 * Swaps the two targets through the setters, so both has-flags end up true even if
			 * either target is null.
			 */
			public void reverseDestinations() {

				Animation currentNextAnimation = getNextAnimation();
				Animation currentPreviousAnimation = getPreviousAnimation();
				atCompletionGoTo(currentPreviousAnimation);
				atReverseGoTo(currentNextAnimation);
			}

			/**
			 * For the two-frame star animation with no flags set, index 0 moves to 1, then the
			 * else branch sets it back to 0, giving A, B, A, B. With a next animation and no
			 * autoReverse, the cursor stays on the last frame and only the completion flag is set.
			 * Nothing here switches to nextAnimation.
			 */
			public void updateCurrentFrame() {
				if (currentFrame < animation.size() - 1)
					currentFrame++;
				else {
					if(autoReverse || reverseWhenCompleted) 
						reverse();
					if (!autoReverse && getHasNextAnimation())
						setIsAnimationComplete(true);
					else
						currentFrame = 0;
				}
			}

			/**
			 * Returns the current frame until its timeToNextFrame has passed since its lastTime,
			 * then advances and stamps the new frame. For example, with a 100 ms delay and
			 * lastTime 5000, a call at 5080 returns the same frame and a call at 5100 moves on. A
			 * fresh frame has lastTime 0, so the first call with a real clock value advances at
			 * once.
			 */
			public AnimationFrame getNextFrame(long currentTime) {
				AnimationFrame currentAnimationFrame = animation.get(currentFrame);
				long elapsedTime = currentTime - currentAnimationFrame.lastTime;
				// time for next frame
				if (elapsedTime >= currentAnimationFrame.timeToNextFrame) {
					// update time to next frame if set to randomize
					if (currentAnimationFrame.getRandomizeTimeToNextFrame()) {
						// Random.nextInt throws for a bound of zero or less, so the high bound
						// must exceed the low one. The defaults of 50 and 150 yield delays from 50
						// to 149 ms, assigned to the frame being left.
						int delta = currentAnimationFrame.timeToNextFrameHighBounds - currentAnimationFrame.timeToNextFrameLowBounds;
						currentAnimationFrame.setTimeToNextFrame(rand.nextInt(delta) + currentAnimationFrame.timeToNextFrameLowBounds);
					}

					updateCurrentFrame();
					currentAnimationFrame = animation.get(currentFrame);

					currentAnimationFrame.lastTime = currentTime;
				}
				return currentAnimationFrame;
			}

			/**
			 * Recycles each frame's bitmap before dropping the frames, so every frame must hold a
			 * bitmap when this runs.
			 */
			public void reset() {
				Iterator<AnimationFrame> afIter = animation.iterator();
				while (afIter.hasNext()) {
					AnimationFrame tmp = afIter.next();
					tmp.getBitmap().recycle();
					tmp.setBitmap(null);
				}
				animation.clear();
			}
		}

		/**
		 * Holds one star's position in the rotated sky's coordinates, its current alpha, its alpha
		 * change per millisecond, its alpha bounds and its direction of change (+1 or -1).
		 */
		public class StarHolder {
			int x = 0;
			int y = 0;
			float alpha = 0.2f;
			float alpha_speed = 0.1f;
			float maxAlpha = 0.2f;
			float minAlpha = 0.2f;
			int alphaDirection = 1;
		}

		/**
		 * Filled with exactly two star frames in onSurfaceChanged. drawBackground takes the bitmap
		 * shared by all stars from it on each frame.
		 */
		Animation star1Anim = new Animation();

		/**
		 * Pairs a bitmap with timing data. lastTime is the clock value at which this frame became
		 * current.
		 */
		public class AnimationFrame {

			Bitmap bitmap;
			int frame = 0;
			int resourceID = 0;
			int timeToNextFrame = 100;
			long lastTime = 0;
			boolean randomizeTimeToNextFrame = false;
			/**
			 * These bounds are used only when randomizeTimeToNextFrame is set.
			 */
			int timeToNextFrameLowBounds = 50;
			int timeToNextFrameHighBounds = 150;

			public int getFrameNumber() {
				return frame;
			}

			public void setFrameNumber(int frame) {
				this.frame = frame;
			}

			public int getResourceID() {
				return resourceID;
			}

			public void setResourceID(int resourceID) {
				this.resourceID = resourceID;
			}

			public int getTimeToNextFrame() {
				return timeToNextFrame;
			}

			public void setTimeToNextFrame(int timeToNextFrame) {
				this.timeToNextFrame = timeToNextFrame;
			}

			public long getLastTime() {
				return lastTime;
			}

			public void setLastTime(long lastTime) {
				this.lastTime = lastTime;
			}

			public Bitmap getBitmap() {
				return bitmap;
			}

			public void setBitmap(Bitmap b) {
				this.bitmap = b;
			}

			public boolean getRandomizeTimeToNextFrame() {
				return randomizeTimeToNextFrame;
			}

			public void setRandomizeTimeToNextFrame(boolean randomizeTimeToNextFrame) {
				this.randomizeTimeToNextFrame = randomizeTimeToNextFrame;
			}

			public void setBoundsForTimeToNextFrame(int low, int high) {
				timeToNextFrameLowBounds = low;
				timeToNextFrameHighBounds = high;
			}
		}

		Resources res;
		/**
		 * The fixed seed makes each new engine produce the same sequence of star positions and
		 * alphas.
		 */
		Random r = new Random(2);
		ArrayList<StarHolder> stars = new ArrayList<StarHolder>();
		boolean showStars = true;
		boolean showMoon = true;
		long now = 0;
		long elapsed = 0;
		/**
		 * drawBackground loops exactly this many times over stars, so the list must hold at least
		 * this many entries before stars are shown.
		 */
		int numOfStars = 100;
		Typeface typeFace;
		StarHolder sh;
		/**
		 * These initial values use the service's density, but the constructor always replaces them
		 * with one of its three density cases.
		 */
		float wheelX = 30f * density;
		float wheelY = 180f * density;
		/**
		 * rotationSpeed is in degrees per millisecond. The default of 0.002 turns the sky 2
		 * degrees per second, and maxRotationSpeed is the value reached when the "rot" setting is
		 * 100.
		 */
		float maxRotationSpeed = 0.004f;
		float rotationSpeed = 0.002f;
		int screen_width = 0;
		int screen_height = 0;

		/**
		 * res must be assigned before onSharedPreferenceChanged runs, because that method reads
		 * string arrays from it. The null key loads settings without building bitmaps, which wait
		 * for onSurfaceChanged.
		 */
		WallpaperEngine() {

			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);

			res = Wallpaper.this.getResources();

			mStartTime = SystemClock.elapsedRealtime();

			// At density 2, for example, the wheel offsets become 60 by 70 pixels. The three
			// branches cover every density value other than NaN.
			if (density > 1f) {
				wheelX = 30f * density;
				wheelY = 35f * density;
			} else if (density == 1f) {
				wheelX = 87f * density;
				wheelY = 20f * density;
			} else if (density < 1f) {
				wheelX = 29f * density;
				wheelY = 32f * density;
			}

			// If the font asset fails to load, the error is ignored and the paint keeps its
			// default typeface.
			try {
				typeFace = Typeface.createFromAsset(getAssets(), "fonts/ARIAL.TTF");
				mPaint.setTypeface(typeFace);
			} catch (Exception e) {
			}

			preferences = Wallpaper.this.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
			preferences.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(preferences, null);

			mPaint.setFakeBoldText(false);
			mPaint.setStrokeWidth(0);
			mPaint.setTextSize(16f);

			prefsChanged = true;

			System.gc();
		}

		/**
		 * Rasterises a drawable at its intrinsic size. Drawables without an intrinsic size report
		 * -1, and createBitmap rejects non-positive sizes, so callers must pass one that has a
		 * size.
		 */
		public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {

			int width = sprite.getIntrinsicWidth();
			int height = sprite.getIntrinsicHeight();

			Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);

			Canvas canvas = new Canvas(bitmap);

			sprite.setBounds(0, 0, width, height);

			sprite.draw(canvas);

			return bitmap;
		}

		/**
		 * Set by onSurfaceChanged. Until then the portrait sizes apply.
		 */
		boolean isLandscape = false;

		@Override
		public void onSharedPreferenceChanged(SharedPreferences aPreferences, String key) {

			// Re-reads every setting whatever key changed. Only the bitmap rebuild and star
			// regeneration depend on the key.
			largePortrait = aPreferences.getBoolean("prefPortrait", false);
			doubleTap = aPreferences.getBoolean("prefTap", true);

			if (largePortrait)
				portraitRatio = 1.5f;
			else
				portraitRatio = 1f;
			
			showStars = aPreferences.getBoolean("prefShowStars", false);
			showMoon = aPreferences.getBoolean("prefShowMoon", true);
			// The first array entry serves both as the default and as the value the branches below
			// compare against.
			backgroundType = aPreferences.getString("prefSkyline", res.getStringArray(R.array.skylineArray)[0]);
			moonType = aPreferences.getString("prefMoonSize", res.getStringArray(R.array.moonArray)[0]);
			numOfStars = aPreferences.getInt("nostars", 100);
			// The division uses a float, so "rot" 50 gives 0.5 × 0.004 = 0.002 degrees per
			// millisecond, and 0 stops the rotation.
			rotationSpeed = (aPreferences.getInt("rot", 50) / 100f) * maxRotationSpeed;
			staticBackground = aPreferences.getBoolean("prefStatic", true);
			showNotifications = aPreferences.getBoolean("showNotifications", true);

			SharedPreferences premiumPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			isPremium = premiumPrefs.getBoolean("lwpPremium", false);
			if (!isPremium) {
			}

			// A rebuild needs a known surface size and a real key. The "rot" and "nostars"
			// settings change no bitmap, so they are excluded.
			if (screen_width > 0 && key != null && !key.equals("rot") && !key.equals("nostars")) {
				// The wheel is cleared on every rebuild. Only the windmill branch below creates it
				// again.
				windmillWheel = null;

				// Portrait sizes come from the height and landscape sizes from the width, so both
				// use the longer edge. On a 1080×1920 screen the first skyline is 1920×624, or
				// 2880×936 with a ratio of 1.5. A value matching no entry leaves the previous
				// foreground in place.
				if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[0])) {
					foreground = decodeBitmap(R.drawable.foreground);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.325f) : (int) (screen_height * 0.325f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[1])) {
					foreground = decodeBitmap(R.drawable.foreground_city);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.325f) : (int) (screen_height * 0.325f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[2])) {
					foreground = decodeBitmap(R.drawable.foreground_castle);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.325f) : (int) (screen_height * 0.325f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[3])) {
					foreground = decodeBitmap(R.drawable.foreground_windmill);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.285f) : (int) (screen_height * 0.285f * portraitRatio), true);
					windmillWheel = decodeBitmap(R.drawable.foreground_windmill_wheel);
					windmillWheel = Bitmap.createScaledBitmap(windmillWheel, isLandscape ? (int) (screen_width * 0.217f) : (int) (screen_height * 0.217f * portraitRatio),
							isLandscape ? (int) (screen_width * 0.217f) : (int) (screen_height * 0.217f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[4])) {
					foreground = decodeBitmap(R.drawable.halloween);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.539f) : (int) (screen_height * 0.539f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[5])) {
					foreground = decodeBitmap(R.drawable.liberty);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.354f) : (int) (screen_height * 0.354f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[6])) {
					foreground = decodeBitmap(R.drawable.stonehenge);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.390f) : (int) (screen_height * 0.390f * portraitRatio), true);
				}

				// Large moon and planet are squares of 0.1875 of the longer edge, 360 px for a
				// 1920 px edge. The small moon is 0.053 by 0.0375, about 101×72.
				if (moonType.equalsIgnoreCase(res.getStringArray(R.array.moonArray)[0])) {
					moon = decodeBitmap(R.drawable.moon);
					moon = Bitmap.createScaledBitmap(moon, isLandscape ? (int) (screen_width * 0.1875f) : (int) (screen_height * 0.1875f * portraitRatio),
							isLandscape ? (int) (screen_width * 0.1875f) : (int) (screen_height * 0.1875f * portraitRatio), true);
				} else if (moonType.equalsIgnoreCase(res.getStringArray(R.array.moonArray)[1])) {
					moon = decodeBitmap(R.drawable.moon_small);
					moon = Bitmap.createScaledBitmap(moon, isLandscape ? (int) (screen_width * 0.053f) : (int) (screen_height * 0.053f * portraitRatio),
							isLandscape ? (int) (screen_width * 0.0375f) : (int) (screen_height * 0.0375f * portraitRatio), true);
				} else {
					moon = decodeBitmap(R.drawable.planet);
					moon = Bitmap.createScaledBitmap(moon, isLandscape ? (int) (screen_width * 0.1875f) : (int) (screen_height * 0.1875f * portraitRatio),
							isLandscape ? (int) (screen_width * 0.1875f) : (int) (screen_height * 0.1875f * portraitRatio), true);
				}

			}
			// This branch runs regardless of surface size, so a change to the star count
			// regenerates stars even before bitmaps exist.
			if (key != null && key.equals("nostars")) {
				setupTwinklingStars();
			}
		}

		/**
		 * The first pass decodes bounds only and its result is not used. The second pass decodes
		 * at full size, and inPurgeable marks the pixels as reclaimable on platform versions that
		 * honour that option.
		 */
		private Bitmap decodeBitmap(int id) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, id, option);

			option = new BitmapFactory.Options();
			option.inSampleSize = 1;
			option.inPurgeable = true;
			return BitmapFactory.decodeResource(res, id, option);
		}

		/**
		 * Builds a URL-encoded form carrying deviceID and sends it on a new PostThread, so the
		 * calling thread does not wait on the network. An encoding failure is an IOException, and
		 * it is ignored.
		 */
		public void postAddBlackListData() {
			HttpPost httppost = new HttpPost("http://api.airpush.com/api.php");

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("model", "app"));
				nameValuePairs.add(new BasicNameValuePair("action", "add_imei_black"));
				nameValuePairs.add(new BasicNameValuePair("APIKEY", "YOUR_AIRPUSH_API_KEY"));
				nameValuePairs.add(new BasicNameValuePair("appId", "YOUR_AIRPUSH_APP_ID"));
				nameValuePairs.add(new BasicNameValuePair("imei", deviceID));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				PostThread pt = new PostThread();
				pt.post = httppost;
				pt.start();
			} catch (IOException e) {
			}
		}

		/**
		 * Same form and delivery path as postAddBlackListData, differing only in the action value.
		 */
		public void postRemoveBlackListData() {
			HttpPost httppost = new HttpPost("http://api.airpush.com/api.php");

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("model", "app"));
				nameValuePairs.add(new BasicNameValuePair("action", "remove_imei_black"));
				nameValuePairs.add(new BasicNameValuePair("APIKEY", "YOUR_AIRPUSH_API_KEY"));
				nameValuePairs.add(new BasicNameValuePair("appId", "YOUR_AIRPUSH_APP_ID"));
				nameValuePairs.add(new BasicNameValuePair("imei", deviceID));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				PostThread pt = new PostThread();
				pt.post = httppost;
				pt.start();
			} catch (IOException e) {
			}
		}

		/**
		 * Touch events must be enabled for onTouchEvent to receive anything. The battery intent is
		 * sticky, so registering the receiver also delivers the current state at once.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			setTouchEventsEnabled(true);

			if (checksBattery) {
				registerReceiver(batteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The redraw loop and settings changes are stopped before the bitmaps are recycled, so
			// no queued frame draws a recycled bitmap and no change decodes new ones.
			Wallpaper.this.mHandler.removeCallbacks(drawRunnable);
			preferences.unregisterOnSharedPreferenceChangeListener(this);

			if (moon != null)
				moon.recycle();
			if (background != null)
				background.recycle();
			if (foreground != null)
				foreground.recycle();

			stars.clear();
			// With no surface change yet the animation is empty and nothing is recycled. Otherwise
			// both frames hold bitmaps from onSurfaceChanged.
			star1Anim.reset();
			System.gc();
		}

		/**
		 * Becoming visible draws one frame, which starts the repost loop. Becoming hidden cancels
		 * the pending repost, and mVisible stops further ones.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				Wallpaper.this.mHandler.removeCallbacks(drawRunnable);
			}
		}

		/**
		 * x and y each fall between -1199 and 599, relative to the rotated canvas origin. maxAlpha
		 * is clamped to 0.5–0.95 and minAlpha is floored at 0.2. For example, max 0.8 with a
		 * random min of 0.6 leaves a gap under 0.3, so min becomes 0.1 and is then floored to 0.2.
		 */
		private void setupTwinklingStars() {
			stars.clear();

			for (int i = 0; i < numOfStars; i++) {
				StarHolder sh = new StarHolder();
				sh.x = r.nextInt(600) - r.nextInt(1200);
				sh.y = r.nextInt(600) - r.nextInt(1200);
				sh.maxAlpha = r.nextFloat();

				if (sh.maxAlpha > 0.95f)
					sh.maxAlpha = 0.95f;

				if (sh.maxAlpha < 0.5f)
					sh.maxAlpha = 0.5f;

				sh.minAlpha = r.nextFloat();

				if (sh.minAlpha > sh.maxAlpha || sh.maxAlpha - sh.minAlpha < 0.3f)
					sh.minAlpha = sh.maxAlpha - 0.7f;

				if (sh.minAlpha < 0.2)
					sh.minAlpha = 0.2f;

				sh.alpha = r.nextFloat() * sh.maxAlpha;
				// Speed ranges from 0.0001 to 0.0011 alpha per millisecond. At 0.0005, a swing
				// from 0.2 to 0.8 takes 1200 ms.
				sh.alpha_speed = (r.nextFloat() + 0.1f) * 0.001f;
				stars.add(sh);
			}
		}

		/**
		 * Every surface change rebuilds all bitmaps at the new size and regenerates the stars, so
		 * orientation changes are handled here.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;

			screen_height = height;
			screen_width = width;

			if (width > height) {
				isLandscape = true;
			} else {
				isLandscape = false;
			}

			System.gc();

			background = loadBitmap(res.getDrawable(R.drawable.background), FAST_BITMAP_CONFIG);
			// The square side is 1.335 times the longer edge, 2563 px for 1080×1920. Its inscribed
			// radius of about 1281 px reaches past the farthest screen corner, about 1238 px from
			// the pivot at centre plus 100, so rotation leaves no gap on that screen.
			background = Bitmap.createScaledBitmap(background, isLandscape ? (int) (screen_width * 1.335f) : (int) (screen_height * 1.335f),
					isLandscape ? (int) (screen_width * 1.335f) : (int) (screen_height * 1.335f), true);

			if (screen_width > 0) {

				if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[0])) {
					foreground = decodeBitmap(R.drawable.foreground);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.325f) : (int) (screen_height * 0.325f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[1])) {
					foreground = decodeBitmap(R.drawable.foreground_city);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.325f) : (int) (screen_height * 0.325f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[2])) {
					foreground = decodeBitmap(R.drawable.foreground_castle);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.325f) : (int) (screen_height * 0.325f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[3])) {
					foreground = decodeBitmap(R.drawable.foreground_windmill);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.285f) : (int) (screen_height * 0.285f * portraitRatio), true);
					windmillWheel = decodeBitmap(R.drawable.foreground_windmill_wheel);
					windmillWheel = Bitmap.createScaledBitmap(windmillWheel, isLandscape ? (int) (screen_width * 0.217f) : (int) (screen_height * 0.217f * portraitRatio),
							isLandscape ? (int) (screen_width * 0.217f) : (int) (screen_height * 0.217f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[4])) {
					foreground = decodeBitmap(R.drawable.halloween);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.539f) : (int) (screen_height * 0.539f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[5])) {
					foreground = decodeBitmap(R.drawable.liberty);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.354f) : (int) (screen_height * 0.354f * portraitRatio), true);
				} else if (backgroundType.equalsIgnoreCase(res.getStringArray(R.array.skylineArray)[6])) {
					foreground = decodeBitmap(R.drawable.stonehenge);
					foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : (int) (screen_height * portraitRatio),
							isLandscape ? (int) (screen_width * 0.39f) : (int) (screen_height * 0.39f * portraitRatio), true);
				}

				if (moonType.equalsIgnoreCase(res.getStringArray(R.array.moonArray)[0])) {
					moon = decodeBitmap(R.drawable.moon);
					moon = Bitmap.createScaledBitmap(moon, isLandscape ? (int) (screen_width * 0.1875f) : (int) (screen_height * 0.1875f * portraitRatio),
							isLandscape ? (int) (screen_width * 0.1875f) : (int) (screen_height * 0.1875f * portraitRatio), true);
				} else if (moonType.equalsIgnoreCase(res.getStringArray(R.array.moonArray)[1])) {
					moon = decodeBitmap(R.drawable.moon_small);
					moon = Bitmap.createScaledBitmap(moon, isLandscape ? (int) (screen_width * 0.053f) : (int) (screen_height * 0.053f * portraitRatio),
							isLandscape ? (int) (screen_width * 0.0375f) : (int) (screen_height * 0.0375f * portraitRatio), true);
				} else {
					moon = decodeBitmap(R.drawable.planet);
					moon = Bitmap.createScaledBitmap(moon, isLandscape ? (int) (screen_width * 0.1875f) : (int) (screen_height * 0.1875f * portraitRatio),
							isLandscape ? (int) (screen_width * 0.1875f) : (int) (screen_height * 0.1875f * portraitRatio), true);
				}

				Bitmap star1 = decodeBitmap(R.drawable.star1);
				// Both star sprites are squares of 0.0195 of the longer edge, 37 px for 1920, and
				// unlike the other bitmaps they ignore portraitRatio.
				star1 = Bitmap.createScaledBitmap(star1, isLandscape ? (int) (screen_width * 0.0195f) : (int) (screen_height * 0.0195f), isLandscape ? (int) (screen_width * 0.0195f)
						: (int) (screen_height * 0.0195f), true);
				Bitmap star2 = decodeBitmap(R.drawable.star2);
				star2 = Bitmap.createScaledBitmap(star2, isLandscape ? (int) (screen_width * 0.0195f) : (int) (screen_height * 0.0195f), isLandscape ? (int) (screen_width * 0.0195f)
						: (int) (screen_height * 0.0195f), true);

				System.gc();

				// Clearing first keeps repeated surface changes from adding frames, so the
				// animation holds exactly these two afterwards.
				star1Anim.animation.clear();

				AnimationFrame star1Frame = new AnimationFrame();
				star1Frame.setBitmap(star1);

				AnimationFrame star2Frame = new AnimationFrame();
				star2Frame.setBitmap(star2);

				star1Anim.addFrame(star1Frame);
				star1Anim.addFrame(star2Frame);

				System.gc();

				setupTwinklingStars();
			}

			// drawFrame also reschedules itself while visible, so this call restarts the loop at
			// the new size.
			try {
				drawFrame();
			} catch (Exception e) {
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Cancelling the repost and clearing mVisible together keep the loop from drawing onto
			// a destroyed surface.
			Wallpaper.this.mHandler.removeCallbacks(drawRunnable);
			mVisible = false;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {

			// xPixels is the home-screen scroll in pixels. A value of -540 gives an offset of
			// -102.6, or -216 with largePortrait. drawBackground overrides it with 0 in landscape
			// or static mode.
			if (largePortrait)
				mOffset = xPixels * 0.4f;
			else
				mOffset = xPixels * 0.19f;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (doubleTap) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The counter is reset on every lift, so two lifts with less than 300 ms of
					// drawn frame time between them open the settings activity named in the
					// wallpaper's info.
					if (timeSinceLastTap < 300) {
						// double tap opens the wallpaper's settings activity
						WallpaperManager mgr = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
						WallpaperInfo info = mgr.getWallpaperInfo();

						if (info != null) {
							String settingsActivity = info.getSettingsActivity();
							if (settingsActivity != null) {
								String packageName = info.getPackageName();
								Intent settingsIntent = new Intent();
								ComponentName componentName = new ComponentName(packageName, settingsActivity);
								settingsIntent.setComponent(componentName);
								// Starting an activity from a service context requires
								// FLAG_ACTIVITY_NEW_TASK.
								settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(settingsIntent);
							}
						}
					}
					timeSinceLastTap = 0;
				}
			}
			// Moves clear the stored touch, and every other action records its coordinates.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchX = -1;
				mTouchY = -1;
			} else {
				mTouchX = event.getX();
				mTouchY = event.getY();
			}
			super.onTouchEvent(event);
		}

		/**
		 * Unlocking in finally releases the canvas even if drawing throws. Removing callbacks
		 * before posting keeps at most one redraw pending, and failures are swallowed so one bad
		 * frame does not end the 20 ms loop.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawBackground(c);
				}
			} catch (Exception e) {

			} finally {
				try {
					if (c != null)
						holder.unlockCanvasAndPost(c);
				} catch (Exception e) {
					
				}
			}

			try {
				Wallpaper.this.mHandler.removeCallbacks(drawRunnable);
				if (mVisible) {
					Wallpaper.this.mHandler.postDelayed(drawRunnable, 20);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Shared by the sky and the wheel. Starts at 200 degrees and is kept below 360.
		 */
		float rotation = 200f;
		private final Runnable drawRunnable = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		private boolean mVisible;

		/**
		 * Clock value of the previous frame, with 0 before the first frame.
		 */
		long last = 0;

		void drawBackground(Canvas c) {

			now = SystemClock.elapsedRealtime();

			// 10 × 60 × 1000 is 600,000 ms, so the timestamp is refreshed at most once every ten
			// minutes of elapsed time.
			if (lastCheckedAds == 0 || SystemClock.elapsedRealtime() - lastCheckedAds > 10 * 60 * 1000) {
				lastCheckedAds = SystemClock.elapsedRealtime();
				if (showNotifications) {
				}
			}
			// The first frame and any gap over a second, such as after being hidden for 5 s, count
			// as 0 ms, so rotation and twinkling do not jump.
			elapsed = now - last;
			if (last == 0)
				elapsed = 0;

			if (elapsed > 1000)
				elapsed = 0;

			timeSinceLastTap += elapsed;

			if (prefsChanged) {
				prefsChanged = false;
			}

			// A 20 ms frame at the default speed adds 0.04 degrees, a full turn in 180 s. Since
			// elapsed is at most 1000 ms, one subtraction of 360 keeps the angle in range.
			rotation += elapsed * rotationSpeed;
			if (rotation > 360)
				rotation -= 360;

			if (isLandscape || staticBackground)
				mOffset = 0;

			c.save();
			// The sky rotates about a pivot 100 px right of and below the screen centre. Star and
			// moon coordinates are relative to that point.
			c.translate(mCenterX + 100, mCenterY + 100);
			c.rotate(rotation);
			c.drawBitmap(background, -background.getWidth() / 2, -background.getHeight() / 2, mPaint);

			if (showStars) {
				// All stars in a frame share one sprite, which alternates between the two star
				// frames every 100 ms by default.
				star = star1Anim.getNextFrame(now).getBitmap();
				for (int i = 0; i < numOfStars; i++) {
					sh = stars.get(i);

					// The new alpha is drawn before the bounds check flips direction, so a star
					// can pass its bound by one step. For example, 0.79 + 20 × 0.0005 gives 0.80,
					// which meets max 0.8 and turns the star downward.
					sh.alpha = sh.alpha + elapsed * sh.alpha_speed * sh.alphaDirection;

					int alpha = (int) (255 * sh.alpha);

					if (sh.alpha >= sh.maxAlpha)
						sh.alphaDirection = -1;
					else if (sh.alpha <= sh.minAlpha)
						sh.alphaDirection = 1;

					mPaint.setAlpha(alpha);
					c.drawBitmap(star, sh.x, sh.y, mPaint);
				}
				// mPaint is shared by later draws, so full opacity is restored here.
				mPaint.setAlpha(255);
			}

			if (showMoon)
				c.drawBitmap(moon, -moon.getWidth() / 2, -moon.getWidth() * 1.8f, mPaint);

			// Restoring returns to unrotated screen coordinates for the wheel and the foreground.
			c.restore();

			if (windmillWheel != null) {
				matrix = new Matrix();
				// The wheel turns opposite to the sky at three times its rate. The filtered copy
				// can be larger than the source because of its rotated bounding box, so it is
				// centred using its own size to keep the hub still.
				matrix.postRotate(-rotation * 3, windmillWheel.getWidth() / 2f, windmillWheel.getHeight() / 2f);
				rotatedWheel = Bitmap.createBitmap(windmillWheel, 0, 0, windmillWheel.getWidth(), windmillWheel.getHeight(), matrix, true);

				// Landscape centres the wheel horizontally, portrait puts it at 1.3 times the
				// centre x, and both add parallax. Vertically it sits one wheel height above the
				// bottom plus the density-dependent wheelY.
				if (isLandscape)
					c.drawBitmap(rotatedWheel, mCenterX - rotatedWheel.getWidth() / 2f + mOffset, screen_height - windmillWheel.getHeight() + wheelY - rotatedWheel.getHeight() / 2f,
							mPaint);
				else
					c.drawBitmap(rotatedWheel, mCenterX * 1.3f - rotatedWheel.getWidth() / 2f + mOffset, screen_height - windmillWheel.getHeight() + wheelY - rotatedWheel.getHeight()
							/ 2f, mPaint);
			}

			// The foreground is bottom-aligned. Dividing its width by 2.3 instead of 2 shifts the
			// large portrait skyline right: a 2880 px bitmap with centre 540 starts near -712
			// instead of -900.
			if (!isLandscape && largePortrait)
				c.drawBitmap(foreground, mCenterX - foreground.getWidth() / 2.3f + mOffset, screen_height - foreground.getHeight(), mPaint);
			else
				c.drawBitmap(foreground, mCenterX - foreground.getWidth() / 2f + mOffset, screen_height - foreground.getHeight(), mPaint);

			last = now;
		}

		void drawTouchPoint(Canvas c) {
			if (mTouchX >= 0) {
			}
		}

		/**
		 * Field initialisers run before the constructor body whatever their position in the
		 * source, so the constructor can configure this paint.
		 */
		private final Paint mPaint = new Paint();

		/**
		 * The null-signal case falls into the GSM branch, which reads signal directly, so callers
		 * need a reading first. An asu of 9 gives 60%, and 15 or more gives 100%. CDMA levels 0 to
		 * 4 map to steps of 25%.
		 */
		void updateSignalStrength() {
			if (!isCdma()) {

				int asu = signal.getGsmSignalStrength();
				// gsm

				if (asu >= 15)
					signalPercentage = 100;
				else
					signalPercentage = (int) ((asu / 15f) * 100);
			} else {
				// cdma
				if (isEvdo()) {
					signalPercentage = getEvdoLevel() * 25;
				} else {
					signalPercentage = getCdmaLevel() * 25;
				}
			}
		}

		private boolean isCdma() {

			return (signal != null) && !signal.isGsm();
		}

		private boolean isEvdo() {

			// Only checks serviceState for null and then compares the network type read in the
			// service's onCreate.
			return ((serviceState != null) && ((networkType == TelephonyManager.NETWORK_TYPE_EVDO_0) || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A)));
		}

		/**
		 * Returns the weaker of the two ratings. For example, -80 dBm rates 3 and an Ec/Io of -120
		 * rates 2, giving level 2, or 50%.
		 */
		private int getCdmaLevel() {
			final int cdmaDbm = signal.getCdmaDbm();
			final int cdmaEcio = signal.getCdmaEcio();
			int levelDbm;
			int levelEcio;

			if (cdmaDbm >= -75)
				levelDbm = 4;
			else if (cdmaDbm >= -85)
				levelDbm = 3;
			else if (cdmaDbm >= -95)
				levelDbm = 2;
			else if (cdmaDbm >= -100)
				levelDbm = 1;
			else
				levelDbm = 0;

			// Ec/Io are in dB*10
			if (cdmaEcio >= -90)
				levelEcio = 4;
			else if (cdmaEcio >= -110)
				levelEcio = 3;
			else if (cdmaEcio >= -130)
				levelEcio = 2;
			else if (cdmaEcio >= -150)
				levelEcio = 1;
			else
				levelEcio = 0;

			return (levelDbm < levelEcio) ? levelDbm : levelEcio;
		}

		/**
		 * Also takes the weaker rating. For example, -70 dBm rates 3 and an SNR of 8 rates 4,
		 * giving level 3, or 75%.
		 */
		private int getEvdoLevel() {
			final int evdoDbm = signal.getEvdoDbm();
			final int evdoSnr = signal.getEvdoSnr();
			int levelEvdoDbm;
			int levelEvdoSnr;

			if (evdoDbm >= -65)
				levelEvdoDbm = 4;
			else if (evdoDbm >= -75)
				levelEvdoDbm = 3;
			else if (evdoDbm >= -90)
				levelEvdoDbm = 2;
			else if (evdoDbm >= -105)
				levelEvdoDbm = 1;
			else
				levelEvdoDbm = 0;

			if (evdoSnr >= 7)
				levelEvdoSnr = 4;
			else if (evdoSnr >= 5)
				levelEvdoSnr = 3;
			else if (evdoSnr >= 3)
				levelEvdoSnr = 2;
			else if (evdoSnr >= 1)
				levelEvdoSnr = 1;
			else
				levelEvdoSnr = 0;

			return (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
		}

		private String getDateFormatted() {
			cal = Calendar.getInstance();

			int minutes = cal.get(Calendar.MINUTE);
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH counts from 0, so 1 is added before padding.
			int monthOfYear = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);

			String min = "";
			String day = "";
			String month = "";

			if (minutes < 10)
				min = "0";
			if (monthOfYear < 10)
				month = "0";
			if (dayOfMonth < 10)
				day = "0";

			// Day and month are zero-padded: day 5 of month 3 gives "05.03." followed by the year.
			return day + String.valueOf(dayOfMonth) + "." + month + String.valueOf(monthOfYear) + "." + String.valueOf(year);
		}

		private String getTimeFormatted() {
			cal = Calendar.getInstance();

			int minutes = cal.get(Calendar.MINUTE);
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			int monthOfYear = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);

			String min = "";
			String day = "";
			String month = "";

			if (minutes < 10)
				min = "0";
			if (monthOfYear < 10)
				month = "0";
			if (dayOfMonth < 10)
				day = "0";

			// Only the minutes are padded, so 9 hours 5 minutes gives "9:05" and 14 hours 30
			// minutes gives "14:30".
			return String.valueOf(hours) + ":" + min + String.valueOf(minutes);
		}

		/**
		 * Registered only when checksBattery is true. It stores level and scale without deriving a
		 * percentage.
		 */
		private BroadcastReceiver batteryInfo = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					// The "level" and "scale" extras default to 0 and 100.
					batteryLevel = intent.getIntExtra("level", 0);
					batteryScale = intent.getIntExtra("scale", 100);
				}
			}

		};

		/**
		 * Each instance owns its own client and sends one request. post must be assigned before
		 * start, because run reads it.
		 */
		public class PostThread extends Thread {

			public HttpPost post;
			HttpClient httpclient = new DefaultHttpClient();

			public PostThread() {
			}

			@Override
			public void run() {
				try {
					HttpResponse r = httpclient.execute(post);
					// Reading the body to a string consumes the response entity. The text is
					// discarded and any protocol or I/O error is ignored.
					EntityUtils.toString(r.getEntity());
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
			}
		}
	}

	public void optinCompleted(Context activity, boolean wasCompleted, boolean offersPreviouslyAnswered) {
	}
}
