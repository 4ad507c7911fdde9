/*
 * Runs a full-screen camera screen that takes a photo or starts and stops a video each time a
 * device-click broadcast arrives, and shows a thumbnail of the last capture. onResume restores the
 * saved mode, camera id and flash choice, then opens the camera on a background AsyncTask whose
 * onPostExecute applies parameters and starts the preview. onPause stops any recording, releases
 * the camera and stores those choices again. Photos pass through a PictureCallback that rotates,
 * mirrors and writes the JPEG off the main thread. Videos hand the unlocked camera to a
 * MediaRecorder and lock it again when stopped. Each finished file goes to the media scanner, its
 * path and type are stored, and preview() builds the thumbnail from them.
 */
package com.quavevia.maxstone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.ui.subview.CameraPreview;
import com.quavevia.maxstone.utils.StorageUtils;
import com.quavevia.maxstone.utils.StoreKey;
import com.quavevia.maxstone.utils.UiUtils;
import com.quavevia.maxstone.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class SelfieActivity extends BaseActivity implements OnClickListener {
	private final static String TAG = "SelfieActivity";
	/**
	 * Target for the shorter side of the picture size, used only when neither 1920x1080 nor
	 * 1280x720 is offered.
	 */
	private final static int OPT_PICTURE_RESOLUTION = 1080;
	/**
	 * File-kind codes: they are stored as strings under SELFIE_FILE_TYPE, parsed back in
	 * preview(), and passed to getNewMediaFile to choose the name prefix and extension.
	 */
	private final static int IMAGE_FILE = 0;
	private final static int VIDEO_FILE = 1;

	/**
	 * Parallel to FLASH_ICON and indexed by mFlashMode (0..2); this order is the cycle that
	 * switchFlashMode walks: auto, then torch, then off.
	 */
	private final static String[] FLASH_MODES = { Parameters.FLASH_MODE_AUTO,
			Parameters.FLASH_MODE_TORCH, Parameters.FLASH_MODE_OFF };
	private final static int[] FLASH_ICON = { R.drawable.icon_flash_auto,
			R.drawable.icon_flash_on, R.drawable.icon_flash_off };
	// controls;
	private ImageView mivReview;
	/**
	 * Holds the CameraPreview surface added in bindViews.
	 */
	private FrameLayout mllSurface;
	private LinearLayout mllBanner;
	private ImageView mivCamera;
	private ImageView mivFlash;
	private ImageView mivSwitch;
	private ImageView mivClose;
	private View pbWait;
	private TextView mtvCountdown;

	/**
	 * Created lazily by playShutterSound, reused for later shots, and released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;

	private CameraPreview cameraPreview;
	/**
	 * Written by OrientationDetectorImpl and always 0, 90, 180 or 270; read when a photo is saved
	 * and when a video's orientation hint is set.
	 */
	private int mDisplayRotation;

	/**
	 * Null while no camera is open, including the time between onPreExecute and onPostExecute of
	 * startCameraATask.
	 */
	private Camera mCamera;

	/**
	 * Set once startPreview has run, so stopCamera detaches the surface and stops the preview only
	 * when one is running.
	 */
	private boolean mPreviewing;

	private MediaRecorder mRecorder;

	/**
	 * Passed to Camera.open and toggled with 1 - mCameraId, so only ids 0 and 1 are used; id 1
	 * gets the front-camera rotation and the horizontal mirror.
	 */
	private int mCameraId;

	private Chronometer mChronometer;

	/**
	 * Index into FLASH_MODES and FLASH_ICON; it is persisted across pauses by storeViewState.
	 */
	private int mFlashMode;

	/**
	 * True between a successful MediaRecorder.start and stopVideoRecord; while it and mVideoMode
	 * are both set, most buttons are ignored.
	 */
	private boolean mRecording;

	private boolean mVideoMode;



	private int mCameraCount;

	private OrientationDetectorImpl mOrientationDetector;

	/**
	 * Set by takePhoto and cleared in the picture task's onPostExecute, so a click that arrives
	 * mid-save is dropped.
	 */
	private boolean mTaking;

	private MediaScannerConnection mms;
	/**
	 * Set from the scanner callback; until then scanFile drops requests.
	 */
	private boolean mmsConnected;

	private String mVideoFilePath;

	/**
	 * Tells stopVideoRecord to finish the activity instead of saving a preview; it also keeps
	 * onPause from stopping a recording a second time.
	 */
	private boolean mNeedFinish;

	@Override
	protected void onActionBluetoothDisconnected() {
		super.onActionBluetoothDisconnected();
		// An ongoing recording is ended and the screen closed once the recorder is released.
		if (mVideoMode && mRecording) {
			mNeedFinish = true;
			stopVideoRecord();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which bindViews calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout stays fixed; device rotation is tracked separately by OrientationDetectorImpl
		// and applied only to the saved files.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		bindViews();
		// connect() is asynchronous, so mmsConnected stays false until onMediaScannerConnected
		// runs.
		mms = new MediaScannerConnection(this,
				new MediaScannerConnectionClient() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.v(TAG, "onScanCompleted:" + path);
					}

					@Override
					public void onMediaScannerConnected() {
						Log.v(TAG, "onMediaScannerConnected");
						mmsConnected = true;
					}
				});
		mmsConnected = false;
		mms.connect();
		Log.v(TAG, "cam number" + Camera.getNumberOfCameras());
	}

	private void bindViews() {
		setContentView(R.layout.activity_camera);
		mllSurface = (FrameLayout) findViewById(R.id.llSurface);
		mllBanner = (LinearLayout) findViewById(R.id.llBanner);
		pbWait = findViewById(R.id.pbWait);

		mivReview = (ImageView) findViewById(R.id.ivPreview);
		mivCamera = (ImageView) findViewById(R.id.ivCamera);
		mivFlash = (ImageView) findViewById(R.id.ivFlash);
		mivSwitch = (ImageView) findViewById(R.id.ivSwitch);

		mivClose = (ImageView) findViewById(R.id.ivCLose);
		mtvCountdown = (TextView) findViewById(R.id.tvCountdown);
		mChronometer = (Chronometer) findViewById(R.id.chronometer1);
		mChronometer
				.setOnChronometerTickListener(new OnChronometerTickListener() {

					@Override
					public void onChronometerTick(Chronometer c) {
						// Elapsed time is split into days, hours, minutes and seconds, and whole
						// days are dropped; e.g. 3,725,000 ms gives 1 h, 2 min, 5 s and shows
						// "01:02:05".
						long time = SystemClock.elapsedRealtime() - c.getBase();
						long totalDays = time / (1000 * 60 * 60 * 24);
						long over1DaysTime = time - totalDays
								* (1000 * 60 * 60 * 24);
						long hour = over1DaysTime / (1000 * 60 * 60);
						long over1hourTime = over1DaysTime - hour
								* (1000 * 60 * 60);
						long min = over1hourTime / (1000 * 60);
						long over1MinTime = over1hourTime - min * (1000 * 60);
						long sec = over1MinTime / 1000;
						mtvCountdown.setText(formatText(hour) + ":"
								+ formatText(min) + ":" + formatText(sec));
					}
				});

		mivReview.setOnClickListener(this);
		mivClose.setOnClickListener(this);
		mivFlash.setOnClickListener(this);
		mivSwitch.setOnClickListener(this);
		// A long press on the close button reveals the llSquare view if the layout has one.
		mivClose.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				View v = findViewById(R.id.llSquare);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
		cameraPreview = new CameraPreview(this);
		mllSurface.addView(cameraPreview);
		mCameraCount = Camera.getNumberOfCameras();
		// The camera switch button only gets a listener when more than one camera exists.
		if (mCameraCount > 1) {
			mivCamera.setOnClickListener(this);
		}

		mFlashMode = 0;
		mivSwitch.setImageResource(R.drawable.icon_video2);
		mtvCountdown.setVisibility(View.GONE);
		mllBanner.setVisibility(View.VISIBLE);
		mivClose.setVisibility(View.VISIBLE);
		// Waits for the first layout so mivReview has a real size when the thumbnail is cut; the
		// listener removes itself, so the first preview runs only once.
		mChronometer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						mChronometer.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						preview(null, null);
					}
				});
	}

	/**
	 * Null arguments fall back to the last stored path and type, which is how the startup call
	 * shows the previous capture. Any running thumbnail task is cancelled first, so only the
	 * newest result reaches the view.
	 */
	private void preview(String filePath2, String fileType2) {
		final String filePath = (filePath2 == null ? StorageUtils
				.getValue(StoreKey.SELFIE_FILE_PATH) : filePath2);
		final String fileType = (fileType2 == null ? StorageUtils
				.getValue(StoreKey.SELFIE_FILE_TYPE) : fileType2);
		Utils.finishAsyncTask(previewATask, true);
		previewATask = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap thumbnail = null;
				if (params != null && params.length >= 2) {
					String path = params[0];
					String type = params[1];
					Log.v(TAG, "preview:" + path);
					if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(type)) {
						try {
							// A non-numeric type throws and is logged below; a number other than
							// the two file codes leaves the thumbnail null.
							int t = Integer.valueOf(type);
							if (t == IMAGE_FILE) {
								FileInputStream in = new FileInputStream(path);
								Bitmap image = BitmapFactory.decodeStream(in);
								in.close();
								thumbnail = getImagePreview(image);
							} else if (t == VIDEO_FILE) {
								thumbnail = getVideoPreview(path);
							}
						} catch (Exception e) {
							Log.e(TAG, "preview", e);
						}
					}
				}
				return thumbnail;
			}

			@Override
			protected void onPostExecute(Bitmap thumbnail) {
				// A null result keeps whatever image the view already shows.
				if (thumbnail != null) {
					mivReview.setImageBitmap(thumbnail);
					Log.v(TAG, "image set!");
				}
			}

		};
		previewATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				filePath, fileType);

	}

	private String formatText(long n) {
		// Pads to two digits: 5 becomes "05", 12 stays "12".
		return n > 9 ? String.valueOf(n) : "0" + n;
	}

	private void scanFile(String file) {
		// Scan requests made before the scanner connects are dropped, not queued.
		if (mmsConnected && mms != null) {
			mms.scanFile(file, null);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestory");
		mms.disconnect();
		stopCamera();
		Utils.finishAsyncTask(startCameraATask, true);
		// The picture task is not interrupted, so a photo already being written can finish; the
		// other tasks are cancelled with interruption.
		Utils.finishAsyncTask(pictureCallbackATask, false);
		Utils.finishAsyncTask(previewATask, true);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPreview:
			// For one device brand, opens the last stored file directly as an image through a file
			// URI; otherwise opens a generic image or video listing, matching the current mode.
			if (!mVideoMode || !mRecording) {
				if (TextUtils
						.equals("huawei", android.os.Build.BRAND.toLowerCase())) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String uri = "file://"+StorageUtils.getValue(StoreKey.SELFIE_FILE_PATH);
					intent.setDataAndType(Uri.parse(uri), "image/*");
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					if (mVideoMode) {
						intent.setType("vnd.android.cursor.dir/video");
					} else {
						intent.setType("vnd.android.cursor.dir/image");
					}
					startActivity(intent);
				}
			}
			break;
		case R.id.ivCLose:
			if (mVideoMode && mRecording) {
				mNeedFinish = true;
				stopVideoRecord();
			}
			finish();
			break;
		case R.id.ivCamera:
			if (!mVideoMode || !mRecording) {
				// 1 - mCameraId flips between ids 0 and 1.
				restartCameraPreview(1 - mCameraId);
			}
			break;
		case R.id.ivFlash:
			if (!mVideoMode || !mRecording) {
				// Flash is only switched on the back camera.
				if (isBackCamera()) {
					switchFlashMode();
				} else {
					Log.v(TAG,
							"not back camera, can not control flash, cameraId="
									+ mCameraId);
				}
			}
			break;
		case R.id.ivSwitch:
			if (!mVideoMode || !mRecording) {
				setVideoMode(!mVideoMode);
			}
			break;
		}
	}

	/**
	 * Updates the switch icon and timer visibility, then, if a camera is open, sets the focus mode
	 * and recording hint together; when the focus mode is unsupported, neither is changed.
	 */
	private void setVideoMode(boolean b) {
		mVideoMode = b;
		String focusMode;
		if (mVideoMode) {
			mivSwitch.setImageResource(R.drawable.icon_camera);
			mtvCountdown.setVisibility(View.VISIBLE);
			focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		} else {
			mivSwitch.setImageResource(R.drawable.icon_video2);
			mtvCountdown.setVisibility(View.GONE);
			focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		}
		if (mCamera != null) {
			Parameters parameters = mCamera.getParameters();
			if (parameters.getSupportedFocusModes().contains(focusMode)) {
				parameters.setFocusMode(focusMode);
				parameters.setRecordingHint(mVideoMode);
				mCamera.setParameters(parameters);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// 切出效果
		overridePendingTransition(R.anim.left_in, 0);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		// State is restored before restartCameraPreview, so the saved camera id is the one opened
		// and setParameters sees the saved flash and video mode.
		restoreViewState();
		if (mOrientationDetector == null) {
			mOrientationDetector = new OrientationDetectorImpl(this);
		}
		mOrientationDetector.enable();
		// Registered only while resumed and paired with the unregister in onPause.
		registerReceiver(broadcastReceiver, new IntentFilter(
				Protocol.Action.DEVICE_CLICK));
		restartCameraPreview(mCameraId);

	}

	/**
	 * Keys that have never been stored leave the current field values untouched.
	 */
	private void restoreViewState() {
		// read from storage;
		Boolean boolValue = StorageUtils
				.getBooleanValue(StoreKey.SELFIE_CONFIG_VIDEO_MODE);
		if (boolValue != null) {
			setVideoMode(boolValue);
		}
		Integer intValue = StorageUtils
				.getIntegerValue(StoreKey.SELFIE_CONFIG_CAMERA_ID);
		if (intValue != null) {
			mCameraId = intValue;
		}
		intValue = StorageUtils
				.getIntegerValue(StoreKey.SELFIE_CONFIG_FLASH_MODE);
		// Before the camera opens, the stored mode waits for setParameters to apply it.
		if (intValue != null && (mCamera == null || setFlashMode(intValue))) {
			mFlashMode = intValue;
			mivFlash.setImageResource(FLASH_ICON[mFlashMode]);
		}
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		// The recording is stopped before stopCamera releases the camera it uses; mNeedFinish
		// makes stopVideoRecord close the screen afterward.
		unregisterReceiver(broadcastReceiver);
		if (!mNeedFinish && mVideoMode && mRecording) {
			mNeedFinish = true;
			stopVideoRecord();
		}
		if (mOrientationDetector != null) {
			mOrientationDetector.disable();
			mOrientationDetector = null;
		}
		stopCamera();
		// Runs after stopCamera and saves the mode, camera id and flash index for
		// restoreViewState.
		storeViewState();
	}

	private void storeViewState() {
		StorageUtils.store(StoreKey.SELFIE_CONFIG_VIDEO_MODE, mVideoMode);
		StorageUtils.store(StoreKey.SELFIE_CONFIG_CAMERA_ID, mCameraId);
		StorageUtils.store(StoreKey.SELFIE_CONFIG_FLASH_MODE, mFlashMode);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive:" + action);
			if (TextUtils.equals(Protocol.Action.DEVICE_CLICK, action)) {
				handleCameraNotify();
				// Stops the click from being delivered to lower-priority receivers when it is sent
				// as an ordered broadcast.
				abortBroadcast();
			}
		}
	};

	/**
	 * Synchronized so clicks act one at a time: in video mode each click toggles recording, in
	 * photo mode it takes one photo unless a save is still in progress.
	 */
	private synchronized void handleCameraNotify() {
		Log.v(TAG, "handleCameraNotify:mVideoMode=" + mVideoMode
				+ ",mRecording=" + mRecording + ",mTaking=" + mTaking);
		if (mVideoMode) {
			if (mRecording) {
				stopVideoRecord();
			} else {
				startVideoRecord();
			}
		} else {
			if (!mTaking) {
				playShutterSound();
				takePhoto();
			}
		}
	}

	private void playShutterSound() {
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		// Stays silent when the notification volume is zero; if MediaPlayer.create returns null,
		// nothing plays and creation is tried again on the next shot.
		if (volume != 0) {
			if (mediaPlayer == null) {
				Uri uri = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
				mediaPlayer = MediaPlayer.create(this, uri);
			}
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
	}

	private AsyncTask<Integer, Void, Camera> startCameraATask;

	/**
	 * Cancels an earlier open without interrupting it, and onPreExecute releases the current
	 * camera on the main thread before the new one is opened. onCancelled releases a camera opened
	 * by a superseded task, and a failed open shows a toast and closes the screen.
	 */
	private void restartCameraPreview(int cameraId) {
		Utils.finishAsyncTask(startCameraATask, false);
		startCameraATask = new AsyncTask<Integer, Void, Camera>() {
			@Override
			protected void onPreExecute() {
				pbWait.setVisibility(View.VISIBLE);
				if (mCamera != null) {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
			}

			@Override
			protected Camera doInBackground(Integer... params) {
				int cameraId = params[0];
				Camera camera = null;
				// Up to two attempts; a RuntimeException from Camera.open leads to the second try,
				// and cancellation stops the loop early.
				for (int i = 2; i > 0 && !isCancelled(); i--) {
					try {
						Log.d(TAG, "opening cameraId:" + cameraId);
						camera = Camera.open(cameraId);
						Log.d(TAG, "finish open cameraId:" + cameraId);
						// Holds the background thread for 200 ms after a successful open before
						// the camera is returned.
						Thread.sleep(200);
						break;
					} catch (RuntimeException runtimeException) {
						Log.e(TAG,
								"open camera error~cameraId=" + cameraId);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				reportCameraFeature(camera);
				return camera;
			}

			@Override
			protected void onCancelled(Camera camera) {
				if (camera != null) {
					Log.d(TAG, "cancelling camera");
					camera.stopPreview();
					camera.release();
				}
			};

			@Override
			protected void onPostExecute(Camera camera) {
				if (camera == null) {
					Log.e(TAG, "open camera failed!");
					UiUtils.toast(SelfieActivity.this,
							getString(R.string.dialog_msg_open_camera_failed));
					finish();
				} else {
					mCamera = camera;
					// Turns the preview 90 degrees to suit the fixed layout; saved files get their
					// own rotation later.
					mCamera.setDisplayOrientation(90);
					// Parameters are applied before the surface is attached and the preview
					// started, so picture size, flash and focus are in effect from the first
					// frame.
					setParameters();
					cameraPreview.switchCamera(mCamera);
					mCamera.startPreview();
					mPreviewing = true;
					// Updated only after a successful open, so storeViewState saves the camera
					// actually in use.
					mCameraId = cameraId;
					pbWait.setVisibility(View.GONE);
					Log.d(TAG, "started camera");
				}
			}
		};
		startCameraATask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				cameraId);
	}

	/**
	 * Only writes the camera's capabilities to the log; any exception while reading them is logged
	 * and ignored.
	 */
	private void reportCameraFeature(Camera camera) {
		if (camera != null) {
			try {
				Parameters p = camera.getParameters();
				Log.v(TAG, "FocusMode:" + p.getFocusMode());
				Log.v(TAG,
						"getSupportedFocusModes:"
								+ p.getSupportedFocusModes());
				Log.v(TAG,
						"getSupportedVideoSizes:"
								+ cameraSizeToString(p.getSupportedVideoSizes()));
				Log.v(TAG,
						"getSupportedFlashModes:"
								+ p.getSupportedFlashModes());
				Log.v(TAG,
						"getSupportedPictureFormats:"
								+ p.getSupportedPictureFormats());
				Log.v(TAG, "getPictureFormat" + p.getPictureFormat());
				Log.v(TAG,
						"getSupportedPictureSizes:"
								+ cameraSizeToString(p.getSupportedPictureSizes()));
				Log.v(TAG,
						"getSupportedPreviewFpsRange:"
								+ p.getSupportedPreviewFpsRange());
				Log.v(TAG,
						"getSupportedPreviewSizes:"
								+ cameraSizeToString(p.getSupportedPreviewSizes()));
				Log.v(TAG, "getSupportedWhiteBalance:"
						+ p.getSupportedWhiteBalance());
				Log.v(TAG,
						"getSupportedSceneModes:" + p.getSupportedSceneModes());
				Log.v(TAG, "current paramters:" + p.flatten());
			} catch (Exception e) {
				Log.e(TAG, "reportCameraFeature", e);
			}
		}
	}

	/**
	 * Null or empty lists give ""; every entry is followed by ", ", e.g. two sizes give "(w=1920,
	 * h=1080), (w=1280, h=720), ".
	 */
	public static String cameraSizeToString(List<Size> list) {
		StringBuilder sb = new StringBuilder();
		if (CollectionUtils.isEmpty(list)) {
			return "";
		}
		for (Size size : list) {
			sb.append(String.format("(w=%d, h=%d), ", size.width, size.height));
		}
		return sb.toString();
	}

	private void switchFlashMode() {
		// Cycles 0 to 1 to 2 and back to 0; if the next mode is unsupported, the index and icon
		// stay as they were.
		int mode = (mFlashMode + 1) % 3;
		if (setFlashMode(mode)) {
			mFlashMode = mode;
			mivFlash.setImageResource(FLASH_ICON[mFlashMode]);
		} else {
			Log.w(TAG, "set FlashMode Failed:" + mFlashMode);
		}
	}

	/**
	 * Returns false when no camera is open or the mode is missing from the supported list; a null
	 * list means no flash modes are offered.
	 */
	private boolean setFlashMode(int mode) {
		if (mCamera != null) {
			Parameters parameters = mCamera.getParameters();
			List<String> list = parameters.getSupportedFlashModes();
			if (list != null && list.contains(FLASH_MODES[mode])) {
				parameters.setFlashMode(FLASH_MODES[mode]);
				mCamera.setParameters(parameters);
				return true;
			}
		}
		return false;
	}

	/**
	 * mRecorder.stop() throws when no usable data was written, and that file is then deleted. The
	 * recorder is always reset and released, and the camera is locked again for preview and
	 * photos. With mNeedFinish set, the screen closes before any scanning, storing or previewing.
	 */
	protected void stopVideoRecord() {
		Utils.setClock("Selfie.stopVideoRecord");
		try {
			if (mRecording && mRecorder != null) {
				mChronometer.stop();
				mRecording = false;
				boolean errorFile = false;
				try {
					mRecorder.stop();
				} catch (Exception e) {
					Log.v(TAG, "stop video IllegalStateException", e);
					errorFile = true;
				}
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				// Takes the camera back from the recorder, undoing the unlock in startVideoRecord.
				mCamera.lock();
				if (mNeedFinish) {
					mNeedFinish = false;
					finish();
					return;
				}
				if (errorFile) {
					File file = new File(mVideoFilePath);
					if (file.delete()) {
						Log.v(TAG, "delete file success:"
								+ mVideoFilePath);
					} else {
						Log.v(TAG, "delete file failed:"
								+ mVideoFilePath);
					}
				} else if (!TextUtils.isEmpty(mVideoFilePath)) {
					scanFile(mVideoFilePath);
					StorageUtils.store(StoreKey.SELFIE_FILE_PATH, mVideoFilePath);
					StorageUtils.store(StoreKey.SELFIE_FILE_TYPE,
							String.valueOf(VIDEO_FILE));
					preview(mVideoFilePath, String.valueOf(VIDEO_FILE));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "stopVideoRecord" + e);
		}
		// Pairs with setClock at the top to time this method.
		Utils.readClock("Selfie.stopVideoRecord");
	}

	/**
	 * Uses the view's current size, which is zero before the first layout.
	 */
	private Bitmap getVideoPreview(String filePath) {
		int width = mivReview.getWidth();
		int height = mivReview.getHeight();
		return getVideoThumbnail(filePath, width, height, Thumbnails.MINI_KIND);
	}

	private Bitmap getVideoThumbnail(String filePath, int width, int height,
			int kind) {
		Bitmap bitmap = null;
		// createVideoThumbnail returns null when no frame can be read; extractThumbnail then
		// center-crops to the requested size and recycles its input.
		bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		if (bitmap == null) {
			return null;
		}
		float degree = 0;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// The result is a copy of the cropped bitmap transformed by the matrix, after which the
		// cropped bitmap is recycled.
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, false);
		bitmap.recycle();
		return result;
	}

	/**
	 * Snaps the device angle to a quarter turn only inside ±10 degree windows, and keeps the
	 * previous value between windows: 85 gives 90, 355 or 5 give 0, and 45 leaves mDisplayRotation
	 * unchanged.
	 */
	public class OrientationDetectorImpl extends OrientationEventListener {

		public OrientationDetectorImpl(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {

			if (orientation == ORIENTATION_UNKNOWN)
				return;
			// Angles above 350 or below 10 fall to the else branch and mean 0.
			if ((orientation <= 350) && (orientation >= 10)) {
				if ((orientation > 80) && (orientation < 100)) {
					mDisplayRotation = 90;
				} else if ((orientation > 170) && (orientation < 190)) {
					mDisplayRotation = 180;
				} else if ((orientation > 260) && (orientation < 280)) {
					mDisplayRotation = 270;
				}
			} else {
				mDisplayRotation = 0;
			}
		}
	}

	/**
	 * Does nothing when no camera is open; the preview surface is detached before stopPreview,
	 * then the camera is released and the field cleared.
	 */
	private void stopCamera() {
		if (mCamera != null) {
			if (mPreviewing) {
				mPreviewing = false;
				cameraPreview.switchCamera(null);// 回收surface;
				mCamera.stopPreview();
			}
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Requests JPEG at quality 100 when supported, the size from getPictureSize, the stored flash
	 * mode if supported, and continuous focus matching the mode, changing focus only when more
	 * than one focus mode is listed. If the camera rejects the set, the failure and the parameters
	 * are logged and the camera keeps its previous settings.
	 */
	private void setParameters() {
		Log.v(TAG, "setting camera parameters.");
		Parameters parameters = mCamera.getParameters();
		Log.v(TAG,
				"getSupportedPictureFormats:"
						+ parameters.getSupportedPictureFormats());
		if (parameters.getSupportedPictureFormats().contains(ImageFormat.JPEG)) {
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.setJpegQuality(100);
		}

		Size optSize = getPictureSize(parameters.getSupportedPictureSizes());
		parameters.setPictureSize(optSize.width, optSize.height);
		Log.v(TAG, String.format("PictureSize=(w:%d,h:%d)", optSize.width, optSize.height));

		if (parameters.getMaxNumFocusAreas() > 0) {
			// Passing null resets the focus areas to the camera's own choice.
			parameters.setFocusAreas(null);
		}
		List<String> list = parameters.getSupportedFlashModes();
		if (list != null && list.contains(FLASH_MODES[mFlashMode])) {
			parameters.setFlashMode(FLASH_MODES[mFlashMode]);
		}

		list = parameters.getSupportedFocusModes();
		if (list != null && list.size() > 1) {
			if (mVideoMode) {
				if (list
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters
							.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			} else {
				if (list
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters
							.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			}
		}
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			Log.e(TAG, "set parameter failed", e);
			Log.v(TAG, "paramters:" + parameters.flatten());
		}
	}

	/**
	 * Prefers exactly 1920x1080 in either orientation, then exactly 1280x720, otherwise the size
	 * whose shorter side is closest to 1080, keeping the first on ties. E.g. 1600x1200 and
	 * 2048x1536 give differences of 120 and 456, so 1600x1200 wins. With an empty list it returns
	 * null.
	 */
	private Size getPictureSize(List<Size> supportedPictureSizes) {
		Size optSize = null;
		int min = Integer.MAX_VALUE;
		Size size1080 = null;
		Size size720 = null;

		for (Size s : supportedPictureSizes) {
			if ((s.height == 1080 && s.width == 1920)
					|| (s.width == 1080 && s.height == 1920)) {
				size1080 = s;
			}
			if ((s.height == 720 && s.width == 1280)
					|| (s.width == 720 && s.height == 1280)) {
				size720 = s;
			}
			int diff = Math.abs(Math.min(s.height, s.width)
					- OPT_PICTURE_RESOLUTION);
			if (diff < min) {
				optSize = s;
				min = diff;
			}
		}
		if (size1080 != null) {
			return size1080;
		}else if (size720 != null) {
			return size720;
		}
		return optSize;
	}

	private boolean isBackCamera() {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// Reads the facing of mCameraId fresh on every call.
		return info.facing == CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * Center-crops the decoded photo to the thumbnail view's size and recycles the full-size
	 * bitmap.
	 */
	private Bitmap getImagePreview(Bitmap image) {
		if (image == null) {
			return null;
		}
		int width = mivReview.getWidth();
		int height = mivReview.getHeight();
		return ThumbnailUtils.extractThumbnail(image, width,
				height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	private Camera.PictureCallback mPictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// takePicture stops the preview, so it is restarted right away; decoding, rotating,
			// mirroring and writing then run on an AsyncTask.
			camera.startPreview();
			pictureCallbackATask = new AsyncTask<byte[], Void, String>() {
				long startTime;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					startTime = System.currentTimeMillis();
				}

				@Override
				protected String doInBackground(byte[]... datas) {
					byte[] data = datas[0];
					try {
						Log.v(TAG, "onPictureTaken----->");
						File file = getNewMediaFile(IMAGE_FILE);
						// Without a file the task returns null, so onPostExecute only clears the
						// busy state.
						if (file == null) {
							UiUtils.toast(
									SelfieActivity.this,
									getString(R.string.toast_msg_open_file_error));
							return null;
						}
						Log.v(TAG, "file--------->" + file);
						Bitmap pictureBitmap = BitmapFactory.decodeByteArray(
								data, 0, data.length);
						// rotate, reverse
						Matrix matrix = new Matrix();
						float degree = 0;
						Log.v(TAG, "rotation----------->"
								+ mDisplayRotation);
						// Maps the device rotation to a bitmap rotation, with id 1 getting the
						// opposite turn at 0 and 180: e.g. 0 gives 90 for the back camera and 270
						// for id 1, and 270 gives no rotation.
						switch (mDisplayRotation) {
						case 0:
							degree = mCameraId == 1 ? 270 : 90;
							break;
						case 90:
							degree = 180;
							break;
						case 180:
							degree = mCameraId == 1 ? 90 : 270;
							break;
						case 270:
							degree = 0;
							break;
						default:
							break;
						}
						Log.v(TAG, "degrees----------->" + degree);
						matrix.postRotate(degree);
						Bitmap rotated = Bitmap.createBitmap(pictureBitmap, 0,
								0, pictureBitmap.getWidth(),
								pictureBitmap.getHeight(), matrix, false);
						if (mCameraId == 1) {
							Log.v(TAG, "reverse----------->");
							// The matrix scales x by -1, mirroring id 1's photo left to right
							// after rotation.
							matrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0,
									0, 1 });
							Bitmap reverse = Bitmap.createBitmap(rotated, 0, 0,
									rotated.getWidth(), rotated.getHeight(),
									matrix, true);
							rotated.recycle();
							rotated = reverse;
						}
						// save file
						FileOutputStream fos = new FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						try {
							// Only a successful compress is sent to the media scanner; closing bos
							// in the finally block also closes fos.
							if (rotated.compress(CompressFormat.JPEG, 100, bos)) {
								scanFile(file.toString());
							} else {
								Log.w(TAG, "compress failed.");
							}
						} finally {
							bos.close();
						}
						Log.v(TAG, "Saved----------->");
						// Stored so that the next startup's preview(null, null) shows this photo.
						StorageUtils.store(StoreKey.SELFIE_FILE_PATH,
								file.toString());
						StorageUtils.store(StoreKey.SELFIE_FILE_TYPE,
								String.valueOf(IMAGE_FILE));
						Log.v(TAG, "showPreviewForPicture----------->");
						if (!pictureBitmap.isRecycled()) {
							pictureBitmap.recycle();
						}
						return file.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					long endTime = System.currentTimeMillis();
					Log.v(TAG,
							"picture call back take time:" + (endTime - startTime));
					if (result != null) {
						preview(result, String.valueOf(IMAGE_FILE));
					}
					// The busy flag and spinner are cleared whether saving worked or not, allowing
					// the next shot.
					mTaking = false;
					pbWait.setVisibility(View.GONE);
				}
			};
			pictureCallbackATask.execute(data);
		}
	};
	private AsyncTask<String, Void, Bitmap> previewATask;
	private AsyncTask<byte[], Void, String> pictureCallbackATask;

	private void takePhoto() {
		Log.v(TAG, "takePhoto----->");
		// The visible spinner doubles as a busy guard, so no photo is taken while a camera is
		// still opening or a save is running.
		if (pbWait.getVisibility() != View.VISIBLE) {
			mTaking = true;
			pbWait.setVisibility(View.VISIBLE);
			mCamera.takePicture(null, null, mPictureCallback);
		}
	}

	/**
	 * The order matters: the preferred video size is read before unlock, and audio and video
	 * sources must be set before setProfile, which fixes the output format and encoders. Output
	 * file and preview surface come before prepare and start. On any failure the recorder is
	 * released, the camera locked and its preview restarted, and a toast shown.
	 */
	protected void startVideoRecord() {
		try {
			// get new video file
			File videoFile = getNewMediaFile(VIDEO_FILE);
			if (videoFile == null) {
				UiUtils.toast(SelfieActivity.this,
						getString(R.string.toast_msg_open_file_error));
				return;
			}

			mVideoFilePath = videoFile.getAbsolutePath();
			Parameters cameraParameters = mCamera.getParameters();
			Size targetSize = cameraParameters.getPreferredPreviewSizeForVideo();
			mCamera.stopPreview();
			mCamera.unlock();

			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);

			// params
			mRecorder.setOrientationHint(getVideoDegree());
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setProfile(getVideoProfile(targetSize));
			mRecorder.setOutputFile(videoFile.getAbsolutePath());
			mRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
			mRecorder
					.setOnErrorListener(new MediaRecorder.OnErrorListener() {
						@Override
						public void onError(MediaRecorder mr, int what,
								int extra) {
							Log.e(TAG, "MediaRecorder ERROR:what="
									+ what + ",extra=" + extra);
							// An error during recording goes through the normal stop path, which
							// deletes or saves the file as stopVideoRecord decides.
							stopVideoRecord();
						}
					});
			mRecorder.prepare();
			mRecorder.start();

			mRecording = true;

			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.start();
			Log.v(TAG, "startVideoRecord finished");
		} catch (Exception e) {
			e.printStackTrace();
			if (mRecorder != null) {
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			}
			mCamera.lock();
			mCamera.startPreview();
			UiUtils.toast(SelfieActivity.this,
					getString(R.string.text_unknow));
		}
	}

	/**
	 * A null size uses QUALITY_HIGH. Otherwise a shorter side of at least 1080 or 720 picks that
	 * profile when the camera has it; else QUALITY_HIGH is used with its frame size replaced by
	 * the given size. E.g. 640x480 gives p=480, so QUALITY_HIGH recorded at 640x480.
	 */
	private CamcorderProfile getVideoProfile(Size videoSize) {
		CamcorderProfile profile;
		if (videoSize == null) {
			profile = CamcorderProfile.get(mCameraId,
					CamcorderProfile.QUALITY_HIGH);
		} else {
			int p = Math.min(videoSize.height, videoSize.width);
			Log.v(TAG, "getVideoProfile:P=" + p);
			if (p >= 1080 && CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_1080P)) {
				profile = CamcorderProfile
						.get(mCameraId, CamcorderProfile.QUALITY_1080P);
			} else if (p >= 720 && CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P)) {
				profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
			} else {
				profile = CamcorderProfile.get(mCameraId,
						CamcorderProfile.QUALITY_HIGH);
				Log.v(TAG, "getVideoProfile,h="+profile.videoFrameHeight+",w="+profile.videoFrameWidth+",quality="+profile.quality);
				profile.videoFrameHeight = videoSize.height;
				profile.videoFrameWidth = videoSize.width;
			}
		}
		return profile;
	}

	/**
	 * Uses the same mapping as the photo rotation; e.g. mDisplayRotation 180 gives 90 for id 1 and
	 * 270 for the back camera.
	 */
	private int getVideoDegree() {
		int degree = 0;
		switch (mDisplayRotation) {
		case 0:
			degree = mCameraId == 1 ? 270 : 90;
			break;
		case 90:
			degree = 180;
			break;
		case 180:
			degree = mCameraId == 1 ? 90 : 270;
			break;
		case 270:
			degree = 0;
			break;
		default:
			break;
		}
		Log.v(TAG, "setOrientationHint------->" + degree);
		return degree;
	}

	File getFilePath(int type) {
		// Builds the app-named folder under the public DCIM directory, creating it if missing, and
		// returns null when mkdirs fails.
		File path = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				getString(R.string.app_name));
		if (!path.exists()) {
			if (!path.mkdirs()) {
				Log.d(TAG, "failed to create directory");
				path = null;
			}
		}
		return path;
	}

	/**
	 * Names files IMG_ or VID_ plus a yyyyMMdd_HHmmss timestamp with .jpg or .mp4; an unknown type
	 * or a missing folder returns null.
	 */
	File getNewMediaFile(int type) {
		File dir = getFilePath(type);
		if (dir == null) {
			return null;
		}
		String path = dir.getPath();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = null;
		if (type == IMAGE_FILE) {
			mediaFile = new File(path + File.separator + "IMG_" + timeStamp
					+ ".jpg");
		} else if (type == VIDEO_FILE) {
			mediaFile = new File(path + File.separator + "VID_" + timeStamp
					+ ".mp4");
		}
		return mediaFile;
	}
}
