/*
 * Runs a live wallpaper that draws a panda scene: a background, a swaying branch, petals falling
 * in two layers behind and in front of the panda, and a twitching ear, eyes or mouth chosen at
 * random on each touch. The engine decodes its bitmaps once. It reads the shared preferences file
 * "wallpapersettings" for the petal amount, the breeze and the background choice. A Draw thread
 * calls drawFrame about every 30 ms while the wallpaper is visible. drawFrame,
 * onSharedPreferenceChanged and onSurfaceDestroyed are synchronized on the engine, so bitmaps are
 * never recycled or replaced during a frame.
 */
package com.brineria.wallpaper.sleepypanda;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

public class Wallpaper extends WallpaperService {
	private final Handler mHandler = new Handler();
	boolean checksBattery=false;
	boolean checksSignal=false;
	boolean usesTouch=true;
	Display display;
	/**
	 * Display scale factor, read in onCreate; it scales petal speeds and the landscape vertical
	 * offset.
	 */
	float density=1;
	
	
	public Handler getHandler() {
		return mHandler;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		//get screen density
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		density = outMetrics.density;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		class Vector2{
			float x,y;
			public Vector2(float newX,float newY){
				x = newX;
				y = newY;
			}
		}
		//	entities
		class Particle{
			Vector2 position,speed;
			boolean isVisible=true;
			int type=0;
			int layer=0;
			float rotation,rotationSpeed;

			/**
			 * Speeds are in pixels per millisecond, so a speed.x of 0.05 over a 30 ms frame moves
			 * the petal 1.5 px.
			 */
			public void update(long elapsed){
				position.x += speed.x * elapsed;
				position.y += speed.y * elapsed;
				rotation += rotationSpeed * elapsed;
				//check rules
				if(position.x - 20 > screen_width || position.y - 20 > screen_height){
					isVisible = false;
				}
			}
		}
		Bitmap background;
		private float mOffset;
		private float mTouchX = -1;
		private float mTouchY = -1;
		private long mStartTime;
		private final Paint mPaint = new Paint();
		private boolean mVisible;
		SharedPreferences preferences;
		Typeface typeFace;
		public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
		boolean isLandscape = false;
		
		float textWidth=0;
		float textHeight=0;
		
		int screen_height=0;
		int screen_width=0;
		
		long last = 0;
		private float mCenterX;
		private float mCenterY;
		
		/**
		 * Always equals particles.length, because both the array and the count are rebuilt in
		 * onSharedPreferenceChanged and onSurfaceChanged.
		 */
		int particleCount=7;
		Particle[] particles;
		Draw draw = new Draw();
		
		/**
		 * The three timers are in milliseconds and are accumulated from frame deltas in
		 * drawBackground.
		 */
		int mouthTime = 3000;
		int mouthElapsed = 0; 
		
		int earTime = 200;
		int earElapsed = 0; 
		
		int eyeTime = 4000;
		int eyeElapsed = 0; 
		
		boolean showMouth = false;
		boolean showEyes = false;
		boolean twitchEar = false;
		
		/**
		 * Ear angle in degrees; earRotSpeed is degrees per millisecond, and earDirection flips at
		 * either bound.
		 */
		float earRot = 0;
		float earRotMax = 4;
		float earRotMin = -9;
		float earRotSpeed = 0.5f;
		float earDirection = 1;
		
		float branchRot = 0;
		float branchRotMax = 10;
		float branchRotMin = -10;
		float branchRotSpeed = 0.002f;
		float branchDirection = 1;

		
		boolean showPetals =true;
		boolean rotateBranch =true;
		
		Random r = new Random();
		
		Bitmap ear,eyes,mouth,panda,petal1,petal2,petal3,branch;
		Resources res = getResources();
		float offsetY = 25*density;
		
		WallpaperEngine() {
			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);

			ear = BitmapFactory.decodeResource(res,R.drawable.ear);
			eyes = BitmapFactory.decodeResource(res,R.drawable.eyes);
			mouth = BitmapFactory.decodeResource(res,R.drawable.mouth);
			panda = BitmapFactory.decodeResource(res,R.drawable.panda);
			petal1 = BitmapFactory.decodeResource(res,R.drawable.petal);
			petal2 = BitmapFactory.decodeResource(res,R.drawable.petal2);
			petal3 = BitmapFactory.decodeResource(res,R.drawable.petal3);
			branch = BitmapFactory.decodeResource(res,R.drawable.branch);
			
			System.gc();
			mStartTime = SystemClock.elapsedRealtime();
			try {
				typeFace = Typeface.createFromAsset(getAssets(), "fonts/ARIAL.TTF");
				mPaint.setTypeface(typeFace);
			} catch (Exception e) {			}

			// Use the same file name as the preference activity to share its values.
			preferences = Wallpaper.this.getSharedPreferences("wallpapersettings", MODE_PRIVATE);
			preferences.registerOnSharedPreferenceChangeListener(this);
			// Applies the stored settings once with a null key, so particles and the background
			// exist before the first frame.
			onSharedPreferenceChanged(preferences, null);

			mPaint.setFakeBoldText(false);
			mPaint.setStrokeWidth(0);
			mPaint.setTextSize(16);
			// The thread starts right away but only draws once mVisible becomes true.
			draw.start();
		}

		/**
		 * Every petal starts one petal-bitmap size in from the top-left corner. Layer 0 is drawn
		 * behind the panda and layer 1 in front. The x speed is 0.02 to 0.10 and the y speed is
		 * 0.02 to 0.15 px/ms, both times density. Rotation speed is up to 0.1 degrees per ms.
		 */
		Particle getNewParticle(){
			Particle p = new Particle(); 
			p.position = new Vector2(petal1.getWidth(),petal1.getHeight());
			p.type = r.nextInt(3);
			p.layer =  r.nextBoolean() ? 0: 1;
			p.speed = new Vector2((r.nextFloat()*0.08f+0.02f)*density,(r.nextFloat()*0.13f+0.02f)*density);
			p.rotationSpeed = r.nextFloat()*0.1f *density;
			p.rotation = r.nextFloat() * 360f;//deg
			return p;
		}

		/**
		 * Renders the drawable at its intrinsic size into a new bitmap. The RGB_565 config used by
		 * callers stores no alpha channel.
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
		 * Every call, whatever the key, rebuilds all particles and reloads the background. Any
		 * petal value other than Few or Many hides petals but keeps one particle, so the array is
		 * never empty.
		 */
		public synchronized void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {

			String petals = sharedPreferences.getString("prefPetals", "Few");
			if(petals.equalsIgnoreCase("Few")){
				particleCount=5;
				showPetals=true;
			}else if (petals.equalsIgnoreCase("Many")){
				particleCount=10;
				showPetals=true;
			}else{
				showPetals=false;//None
				particleCount=1;
			}
			
			rotateBranch = sharedPreferences.getBoolean("prefBreeze", true);
			
			particles = new Particle[particleCount];
			for(int i=0;i<particleCount;i++){
				particles[i] = getNewParticle();
			}
			
			// Only "Orange", in any letter case, selects the first background; every other value
			// selects background2.
			if(sharedPreferences.getString("prefBackground", "Orange").equalsIgnoreCase("Orange")){
				background = loadBitmap(res.getDrawable(R.drawable.background), FAST_BITMAP_CONFIG);
			}else{
				background = loadBitmap(res.getDrawable(R.drawable.background2), FAST_BITMAP_CONFIG);
			}
			System.gc();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			if(usesTouch){
				setTouchEventsEnabled(true);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			preferences.unregisterOnSharedPreferenceChangeListener(this);
			// Interrupting the sleep makes Draw.run return, which ends the thread.
			draw.interrupt();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// The centre anchors the background, branch, ear and panda.
			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;
			screen_height = height;
			screen_width = width;
			// Petals are respawned for the new size; the count stays as the settings set it.
			particles = new Particle[particleCount];
			for(int i=0;i<particleCount;i++){
				particles[i] = getNewParticle();
			}
			if(width>height){
				isLandscape=true;
			}else{
				isLandscape=false;
			}
			try{
				drawFrame();
			}catch(Exception e){
				
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// A surface created after onSurfaceDestroyed decodes again the bitmaps that it recycled.
			if(panda.isRecycled()){
				ear = BitmapFactory.decodeResource(res,R.drawable.ear);
				eyes = BitmapFactory.decodeResource(res,R.drawable.eyes);
				mouth = BitmapFactory.decodeResource(res,R.drawable.mouth);
				panda = BitmapFactory.decodeResource(res,R.drawable.panda);
				petal1 = BitmapFactory.decodeResource(res,R.drawable.petal);
				petal2 = BitmapFactory.decodeResource(res,R.drawable.petal2);
				petal3 = BitmapFactory.decodeResource(res,R.drawable.petal3);
				branch = BitmapFactory.decodeResource(res,R.drawable.branch);
				onSharedPreferenceChanged(preferences, null);
			}
		}

		@Override
		public synchronized void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visibility first stops the Draw thread from starting new frames until the
			// next onVisibilityChanged(true).
			mVisible = false;
			//	force recycle, never during a frame: drawFrame holds the same lock
			background.recycle();
			ear.recycle();
			eyes.recycle();
			mouth.recycle();
			panda.recycle();
			petal1.recycle();
			petal2.recycle();
			petal3.recycle();
			branch.recycle();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
			mOffset = xPixels*0.5f;
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_MOVE) {
				mTouchX = -1;
				mTouchY = -1;
			} else {
				mTouchX = event.getX();
				mTouchY = event.getY();
			}
			super.onTouchEvent(event);
			// Each press picks one of three reactions and restarts its timer; for example, choice
			// 1 shows the eyes for 4000 ms.
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				int choice = r.nextInt(3);
				switch(choice){
				case 0:
					showMouth=true;
					mouthElapsed=0;
					break;
				case 1:
					showEyes=true;
					eyeElapsed=0;
					break;
				case 2:
					twitchEar=true;
					earElapsed=0;
					break;
				}
			} 
		}

		public class Draw extends Thread {
			public void run() {
				while(true) {
					try {
						// The 30 ms sleep plus drawing time caps the rate at about 33 frames per
						// second.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						// onDestroy interrupts the thread, which ends here.
						return;
					}
					if(mVisible) {
						drawFrame();
					}
				}
			}
		}
		synchronized void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas can return null when no surface is ready, so drawing and unlocking
				// are skipped in that case.
				c = holder.lockCanvas();
				if (c != null) {
					drawBackground(c);
				}
			} catch(Exception e){} finally {
				if (c != null) holder.unlockCanvasAndPost(c);
			}
		}

		void drawBackground(Canvas c){
			long now = SystemClock.elapsedRealtime();
			// Elapsed milliseconds since the previous frame. The first frame and any gap over 1 s,
			// such as after being hidden, count as 0, so timers and petals do not jump.
			long elapsed = now - last;
			if(last==0){
				elapsed = 0;
			}
			if(elapsed > 1000){	//	1 sec max
				elapsed = 0;
			}
			// In landscape every sprite is shifted down 25 dp; in portrait there is no shift.
			if(isLandscape){
				offsetY = 25 * density;
			}else{
				offsetY = 0 * density;
			}
			//	check timers
			
			if(showMouth){
				mouthElapsed += elapsed;
				if(mouthElapsed >= mouthTime){
					showMouth = false;
				}
			}
			
			if(showEyes){
				eyeElapsed += elapsed;
				if(eyeElapsed >= eyeTime){
					showEyes = false;
				}
			}
			
			if(twitchEar){
				earElapsed += elapsed;
				if(earElapsed >= earTime){
					twitchEar = false;
				}
			}
			
			c.drawBitmap(background,mCenterX - background.getWidth()/2,mCenterY - background.getHeight()/2 + offsetY,mPaint);
			// The branch swings between -10 and 10 degrees at 0.002 degrees per ms, so one full 20
			// degree swing takes 10 seconds. The angle advances even when the breeze is off; only
			// the drawing ignores it.
			branchRot +=  elapsed * (branchRotSpeed * branchDirection);
			if(branchRot > branchRotMax){
				branchRot = branchRotMax;
				branchDirection = -1;
			}else if(branchRot < branchRotMin){
				branchRot = branchRotMin;
				branchDirection = 1;
			}
			if(rotateBranch){
				c.save();
				c.translate(0, 0);
				// The rotation pivots on the canvas origin, the top-left corner, because
				// translate(0, 0) moves nothing.
				c.rotate(branchRot);
				c.drawBitmap(branch,mCenterX - background.getWidth()/2,mCenterY - background.getHeight()/2 + offsetY,mPaint);
				c.restore();
			}else{
				c.drawBitmap(branch,mCenterX - background.getWidth()/2,mCenterY - background.getHeight()/2 + offsetY,mPaint);
			}
			// Layer 0 petals are drawn before the panda so it covers them. Each petal is moved
			// only while it is drawn.
			if(showPetals){
				for(Particle p:particles){
					if(p.isVisible && p.layer == 0){
						c.save();
						p.update(elapsed);
						c.translate(p.position.x, p.position.y);
						c.rotate(p.rotation);

						switch(p.type){
						case 0:
							c.drawBitmap(petal1,0,0,mPaint);
							break;
						case 1:
							c.drawBitmap(petal2,0,0,mPaint);
							break;
						case 2:
							c.drawBitmap(petal3,0,0,mPaint);
							break;
						}
						c.restore();
					}
				}
			}
			//	ear twitch
			if(twitchEar){
				// At 0.5 degrees per ms the ear goes from 0 to 4 degrees in 8 ms, then swings to
				// -9 in 26 ms, within the 200 ms twitch. earRot is not reset afterwards, so the
				// ear stays at its last angle.
				earRot += elapsed * (earRotSpeed * earDirection);
				if(earRot > earRotMax){
					earRot = earRotMax;
					earDirection = -1;
				}else if(earRot < earRotMin){
					earRot = earRotMin;
					earDirection = 1;
				}
			}
			
			c.save();
			// The ear rotates about the screen centre and is drawn before the body, so the body
			// overlaps its base.
			c.translate(mCenterX,mCenterY);
			c.rotate(earRot);
			c.drawBitmap(ear,panda.getWidth()/2 - ear.getWidth(),-panda.getHeight()/2 + offsetY,mPaint);
			c.restore();
			
			c.drawBitmap(panda,mCenterX - panda.getWidth()/2,mCenterY - panda.getHeight()/2 + offsetY,mPaint);
			//	eyes
			if(showEyes){
				// Eyes and mouth are aligned to the top-right corner of the panda bitmap.
				c.drawBitmap(eyes,mCenterX + panda.getWidth()/2 - eyes.getWidth(),mCenterY - panda.getHeight()/2 + offsetY,mPaint);
			}
			//	mouth
			if(showMouth){
				c.drawBitmap(mouth,mCenterX + panda.getWidth()/2 - mouth.getWidth(),mCenterY - panda.getHeight()/2 + offsetY,mPaint);
			}
			if(showPetals){
				for(Particle p:particles){
					if(p.isVisible && p.layer == 1){
						c.save();
						p.update(elapsed);
						c.translate(p.position.x, p.position.y);
						c.rotate(p.rotation);

						switch(p.type){
						case 0:
							c.drawBitmap(petal1,0,0,mPaint);
							break;
						case 1:
							c.drawBitmap(petal2,0,0,mPaint);
							break;
						case 2:
							c.drawBitmap(petal3,0,0,mPaint);
							break;
						}
						c.restore();
					}
				}
			}
			// Particles that left the screen are replaced after drawing, so the number on screen
			// stays at particleCount.
			for(int i=0;i<particleCount;i++){
				if(particles[i].isVisible == false){
					particles[i] = getNewParticle();
				}
			}
			last = now;
		}
	}
}
