/*
 * Captures mono 16-bit PCM from the microphone at 44100 Hz and sends it in UDP datagrams to the
 * receiver held in the application's SharedPrefs, while keeping a foreground notification.
 * Streaming is switched by intents carrying START or STOP actions, by bound clients through the
 * AIDL stub, or by a shake picked up by the accelerometer listener; each of these paths calls
 * startStreaming or stopStreaming, which broadcast the change and rebuild the notification. The
 * flag status is shared state: the streaming thread loops while it is true, so clearing it ends a
 * stream. A separate connection checker probes the receiver on a control port and, when replies
 * stop or the receiver sends a different byte pair, forgets the receiver and broadcasts a dropped
 * connection. onCreate must run first, since it fetches sp and the audio manager that the other
 * methods use.
 */
package com.dorvinix.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.dorvinix.guis.MainActivity;
import com.dorvinix.guis.SearchActivity;
import com.dorvinix.ipcaidls.IAndMICMainService;
import com.dorvinix.wma.Constants;
import com.dorvinix.wma.R;
import com.dorvinix.wma.SharedPrefs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@SuppressLint("NewApi")
public class AndMICMainService extends Service {

	// For Sending audio to the server
	AudioRecord recorder;
	public byte buffer[];
	public static DatagramSocket socket;

	private final IBinder mBinder = new MyBinder();

	// Audio capture settings
	private int sampleRate = 44100;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * startStreaming replaces this value with 4096 before it allocates its buffer, and then with
	 * the count returned by each read.
	 */
	int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
			audioFormat);

	// Status of streaming
	private boolean status = false;

	// Shared preference variables
	SharedPrefs sp;
	/**
	 * Both mirror preferences read by loadSettings. isHideNotiIcon starts false, so a first load
	 * that finds hiding enabled rebuilds the notification.
	 */
	boolean shakeToWake = false;
	boolean isHideNotiIcon = false;
	/**
	 * Level 0 to 2, turned into a threshold by getShakeSensitivity.
	 */
	private int shakeSensitivity = 1;

	// Notification text
	String content = "";

	// Audio manager
	AudioManager m_amAudioManager;

	// Sensor specific - Accelerometer sensor Start
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	SensorEventListener sensorListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			// Each event decays the filtered value by 0.9 and adds the change in magnitude.
			// Example: at rest the magnitude stays near 9.8, so delta is about 0 and mAccel fades
			// toward 0. A jump from 9.8 to 30 gives delta 20.2, which passes the level-1 threshold
			// of 15.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			if ((mAccel) > getShakeSensitivity()) {
				// A shake toggles streaming only when no toggle is pending; shakeToggleTime is
				// cleared only by a later above-threshold event more than 2000 ms after the last
				// toggle, so one shake cannot toggle twice.
				if (shakeToggleTime == 0) {
					shakeToggleTime = System.currentTimeMillis();
					// With no receiver selected, a shake gives the error buzz and a prompt to pick
					// one, because startStreaming reads the receiver's name.
					if (sp.getCurrentServerDets() != null) {
						Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vib.vibrate(250);
						if (status) {
							stopStreaming();
						} else {
							startStreaming();
						}
					} else {
						errorVibrate();
						selectAReceiverNoti();
					}
				}
				if (System.currentTimeMillis() - shakeToggleTime > 2000){
					shakeToggleTime = 0;
				}
			}
		}
	};

	// Sensor specific - Accelerometer sensor End
	long shakeToggleTime = 0;

	/**
	 * Actions other than the three handled are ignored. STOPFOREGROUND forgets the receiver,
	 * removes the notification and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A sticky restart delivers no intent
		if (intent == null || intent.getAction() == null) {
			return Service.START_STICKY;
		}
		if (intent.getAction().equals(Constants.ACTION.START_ACTION)) {
			startStreaming();
		} else if (intent.getAction().equals(Constants.ACTION.STOP_ACTION)) {
			stopStreaming();
		} else if (intent.getAction().equals(
				Constants.ACTION.STOPFOREGROUND_ACTION)) {

			sp.setCurrentServerDets(null);
			stopForeground(true);
			stopSelf();
		}
		return Service.START_STICKY;
	}

	/**
	 * The receiver is forgotten here, so onCreate of a later instance shows "Select a receiver".
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Streaming and shake tracking end with the service.
		status = false;
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(sensorListener);
		}
		sp.setCurrentServerDets(null);
		stopForeground(true);
	}

	/**
	 * Runs from onCreate and from settingsChanged. It registers or unregisters the shake listener
	 * to match the preference. The notification is rebuilt with the last text only when the hide
	 * flag has changed.
	 */
	private void loadSettings() {
		shakeToWake = sp.getShakeStatus();
		regUnRegisterSensor();
		shakeSensitivity = sp.getShakeSensitivity();
		if (isHideNotiIcon != sp.getHideNoti()) {
			isHideNotiIcon = sp.getHideNoti();
			updateNotiText(content);
		}
	}

	// Gets the shake sensitivity to trigger
	private int getShakeSensitivity() {
		// A lower level gives a smaller threshold on the filtered acceleration, so level 0 (5)
		// reacts to the lightest shakes. Any unknown level falls back to the level-1 value of 15.
		switch (shakeSensitivity) {
		case 0:
			return 5;
		case 1:
			return 15;
		case 2:
			return 30;
		default:
			return 15;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sp = (SharedPrefs) getApplication();
		loadSettings();
		updateNotiText(sp.getCurrentServerDets() == null ? "Select a receiver"
				: "Standby");
		m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	// Function to register and
	// unregister sensor for shake tracking
	void regUnRegisterSensor() {
		if (shakeToWake) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(sensorListener, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			// mSensorManager is set only once shake tracking has been turned on, so it is null if
			// tracking was never enabled.
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(sensorListener);
			}
		}
	}

	private void errorVibrate() {
		Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Wait 0 ms, buzz 100 ms, pause 500 ms, buzz 100 ms. The -1 means the pattern plays once.
		long[] pattern = { 0, 100, 500, 100 };
		vib.vibrate(pattern, -1);
	}

	// Creates a notification with the text specified
	private void updateNotiText(String content) {
		// The text is kept so loadSettings can rebuild the notification with the same words.
		this.content = content;
		Intent notificationIntent;
		// A tap opens the search screen while no receiver is set, and the main screen otherwise.
		if (sp.getCurrentServerDets() == null) {
			notificationIntent = new Intent(this, SearchActivity.class);
		} else {
			notificationIntent = new Intent(this, MainActivity.class);
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.app_icon)
				.setContentTitle("Wireless MIC Advanced").setContentText(content)
				.setContentIntent(pendingIntent);

		if (isHideNotiIcon) {
			builder.setPriority(NotificationCompat.PRIORITY_MIN);
		}
		// The toggle action is offered only when a receiver is set. Its label follows status, so
		// callers change status before calling here.
		if (sp.getCurrentServerDets() != null) {
			Intent startIntent = new Intent(this, AndMICMainService.class);
			startIntent.setAction(Constants.ACTION.START_ACTION);
			PendingIntent startPendingIntent = PendingIntent.getService(this, 0,
					startIntent, 0);

			Intent stopIntent = new Intent(this, AndMICMainService.class);
			stopIntent.setAction(Constants.ACTION.STOP_ACTION);
			PendingIntent stopPendingIntent = PendingIntent.getService(this, 0,
					stopIntent, 0);
			if (status) {
				builder.addAction(new NotificationCompat.Action.Builder(
						R.drawable.app_icon, "Stop Transmitting", stopPendingIntent)
						.build());
			} else {
				builder.addAction(new NotificationCompat.Action.Builder(
						R.drawable.app_icon, "Start Transmitting",
						startPendingIntent).build());
			}
		}
		// Reusing the same id replaces the shown notification. The call from onCreate is what puts
		// the service in the foreground.
		startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, builder.build());
	}

	/*
	 * This method is to stop capturing audio from the microphone
	 */
	public void stopStreaming() {

		// The broadcast lets open screens update. Clearing status makes the streaming thread leave
		// its loop after its current send and release the recorder; this method does not wait for
		// that.
		Intent i = new Intent();
		i.setAction(Constants.ACTION.STOP_ACTION);
		sendBroadcast(i);

		status = false;

		// Updating notification
		updateNotiText("Standby.");
		Log.d("WSMA", "Recorder released");
	}

	/**
	 * Multiplier for every sample. The streaming thread reads it on each pass, so a change applies
	 * from the next buffer.
	 */
	float gain = 1;

	public void setGain(float gain) {
		this.gain = gain;
	}

	// Method to adjust audio volume, accepts captured data with incrementing
	// value by bytes
	private byte[] adjustVolume(byte[] audioSamples, float volume) {
		// Samples are little-endian 16-bit pairs, and the loop expects an even length. A new array
		// is returned and the input is left unchanged. Example: bytes 0x00, 0x40 give 16384. At
		// volume 2 that becomes 32768, which is clipped to 32767 and written back as 0xFF, 0x7F.
		byte[] array = new byte[audioSamples.length];
		for (int i = 0; i < array.length; i += 2) {
			// convert byte pair to short
			short buf1 = audioSamples[i + 1];
			short buf2 = audioSamples[i];

			buf1 = (short) ((buf1 & 0xff) << 8);
			// Masking keeps a low byte of 0x80 or more from sign-extending over the high byte.
			buf2 = (short) (buf2 & 0xff);

			short res = (short) (buf1 | buf2);
			// Clipped to the 16-bit range, so a loud sample does not wrap around.
			res = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, res * volume));

			// convert back
			array[i] = (byte) res;
			array[i + 1] = (byte) (res >> 8);

		}
		return array;
	}

	private void selectAReceiverNoti() {
		updateNotiText("Select a receiver");
	}

	// This will start the audio transmission
	public void startStreaming() {

		// status is set before the thread starts so its loop runs, and before updateNotiText so
		// the notification offers Stop.
		status = true;

		// Sends a broadcast to notify that the service has started streaming
		Intent i = new Intent();
		i.setAction(Constants.ACTION.START_ACTION);
		sendBroadcast(i);

		// A receiver must be set, since its name is read here.
		updateNotiText("Transmitting to \""
				+ sp.getCurrentServerDets().serverName + "\"");

		Thread streamThread = new Thread(new Runnable() {

			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					Log.d("WSMA", "Socket Created");

					// 4096 bytes hold 2048 mono 16-bit samples, about 46 ms of audio at 44100 Hz.
					minBufSize = 4096;

					byte[] buffer = new byte[minBufSize];
					Log.d("WSMA", "Buffer created of size " + minBufSize);
					DatagramPacket packet;

					final InetAddress destination = InetAddress.getByName(sp
							.getCurrentServerDets().ip);
					Log.d("WSMA", "Address retrieved");

					m_amAudioManager.setParameters("noise_suppression=auto");

					recorder = new AudioRecord(
							MediaRecorder.AudioSource.MIC,
							sampleRate,
							channelConfig,
							audioFormat,
							minBufSize);
					Log.d("WSMA", "Recorder initialized");
					recorder.startRecording();

					// Address and port are read once, so a receiver change during a stream does
					// not redirect it.
					int port = sp.getCurrentServerDets().port;
					while (status) {
						// reading data from MIC into buffer
						m_amAudioManager
								.setParameters("noise_suppression=auto");
						minBufSize = recorder.read(buffer, 0, buffer.length);

						// The whole 4096-byte buffer goes out as one datagram on each pass.
						buffer = adjustVolume(buffer, gain);
						// putting buffer in the packet
						packet = new DatagramPacket(buffer, buffer.length,
								destination, port);
						socket.send(packet);
					}
					recorder.stop();
					recorder.release();
				} catch (Exception e) {
					errorVibrate();
					// A failure while streaming was wanted stops it, so the screens and the
					// notification show it.
					if (status) {
						stopStreaming();
					}
				} finally {
					// Runs on every exit. Clearing status makes isStarted report false after a
					// failure as well.
					try {
						status = false;
						socket.close();
						recorder.stop();
						recorder.release();
					} catch (Exception e) {
					}
				}
			}
		});

		streamThread.start();
	}

	/*
	 * IBinder object that is returned when the activity gets bound to this
	 * service
	 */
	public class MyBinder extends Binder {
		public AndMICMainService getService() {
			return AndMICMainService.this;
		}
	}

	/**
	 * isCheckConnStats is true while a checker runs and is cleared when its listener ends;
	 * receiverChanged uses it to avoid starting a second checker. Both checker loops run while
	 * canRun is true.
	 */
	boolean isCheckConnStats = false;
	boolean canRun = false;

	/**
	 * Sends the probe bytes {2, 2} to the receiver's control port and, after the first send,
	 * starts one listener thread that watches for replies. The outer loop keeps spinning and sends
	 * again once a second has passed.
	 */
	Runnable checkConnectionThread = new Runnable() {

		@Override
		public void run() {
			long connTimeOut = 0;
			Thread t = null;
			while (canRun) {
				isCheckConnStats = true;
				if (connTimeOut == 0) {
					connTimeOut = System.currentTimeMillis();

					if (sp.getCurrentServerDets() != null) {
						try {
							String recIP = sp.getCurrentServerDets().ip;
							DatagramSocket socket = new DatagramSocket();
							InetAddress destination = InetAddress
									.getByName(recIP);
							DatagramPacket packet = new DatagramPacket(
									new byte[] { 2, 2 }, 2, destination,
									sp.getControlPort());
							// A failed probe is sent again on the next pass; the listener still
							// starts, so one that keeps failing counts as a drop.
							try {
								socket.send(packet);
							} catch (Exception e) {
							}
							socket.close();

							// t is local to this run, so each checker starts at most one listener.
							if (t == null) {
								t = new Thread(new Runnable() {

									@Override
									public void run() {
										DatagramSocket serverSocket = null;
										long recTimer = 0;
										while (canRun) {
											try {
												if (sp.getCurrentServerDets() == null) {
													canRun = false;
													break;
												}
												byte[] data = new byte[2];
												DatagramPacket receivePacket = new DatagramPacket(
														data, data.length);

												// The socket is bound to the control port on the
												// first pass and reused. With its 5000 ms timeout,
												// five seconds without any packet throws, and the
												// catch below ends the loop as a drop.
												if (serverSocket == null) {
													serverSocket = new DatagramSocket(
															sp.getControlPort());
													serverSocket
															.setSoTimeout(5000);
												}
												serverSocket
														.receive(receivePacket);

												// {2, 2} from the receiver's address resets the
												// timer. {2, 2} from other addresses ends the loop
												// once more than 5000 ms pass since the first such
												// packet. Any other pair from the receiver ends it
												// at once, and other pairs from elsewhere are
												// ignored.
												if (data[0] == 2 && data[1] == 2) {
													if (receivePacket
															.getAddress()
															.getHostAddress()
															.equals(sp
																	.getCurrentServerDets().ip)) {
														recTimer = 0;
													} else {
														if (recTimer == 0) {
															recTimer = System
																	.currentTimeMillis();
														}
														if (System
																.currentTimeMillis()
																- recTimer > 5000) {
															break;
														}
													}
												} else {
													if (receivePacket
															.getAddress()
															.getHostAddress()
															.equals(sp
																	.getCurrentServerDets().ip)) {
														break;
													} else {
														continue;
													}
												}
											} catch (Exception e) {
												break;
											}
										}
										// canRun still being true means the loop ended through a
										// drop, not by request. The receiver is then forgotten and
										// the outer checker stops too.
										if (canRun) {
											canRun = false;
											Intent i = new Intent();
											i.setAction(Constants.ACTION.CONNECTION_DROPPED);
											sendBroadcast(i);
											status = false;
											sp.setCurrentServerDets(null);
											selectAReceiverNoti();
										}
										// Cleared so a later receiverChanged(1) can start a fresh
										// checker.
										isCheckConnStats = false;
										try {
											serverSocket.close();
										} catch (Exception e) {
										}
									}
								});
								t.start();
							}
						} catch (Exception e) {
						}

					} else {
						canRun = false;
					}
				}
				// Example: a send at t = 0 stamps connTimeOut. Passes after t = 1000 reset it to
				// 0, and the next pass sends again.
				if (System.currentTimeMillis() - connTimeOut > 1000) {
					connTimeOut = 0;
				}
			}
		}
	};

	/*
	 * Publicly available method to hosting activity to communicate with the
	 * service
	 */

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new stub whose calls go to this service instance.
		return new IAndMICMainService.Stub() {

			@Override
			public void stopStreaming() throws RemoteException {
				AndMICMainService.this.stopStreaming();
			}

			@Override
			public void startStreaming() throws RemoteException {
				AndMICMainService.this.startStreaming();
			}

			@Override
			public void setGain(float gain) throws RemoteException {
				AndMICMainService.this.setGain(gain);
			}

			@Override
			public float getGain() throws RemoteException {
				return AndMICMainService.this.gain;
			}

			@Override
			public boolean isStarted() throws RemoteException {
				return AndMICMainService.this.status;
			}

			@Override
			public void setSpeakerOn(boolean isenable) throws RemoteException {
				// Communication mode is set before the speakerphone is switched.
				AndMICMainService.this.m_amAudioManager
						.setMode(AudioManager.MODE_IN_COMMUNICATION);
				AndMICMainService.this.m_amAudioManager
						.setSpeakerphoneOn(isenable);
			}

			@Override
			public boolean isSpeakerOn() throws RemoteException {
				return AndMICMainService.this.m_amAudioManager
						.isSpeakerphoneOn();
			}

			@Override
			public void receiverChanged(int isSet) throws RemoteException {
				// 0 means the receiver was cleared, which stops the checker loops. 1 means a
				// receiver was set, which starts a checker unless one is running. Other values do
				// nothing.
				if (isSet == 0) {
					canRun = false;
					selectAReceiverNoti();
				} else if (isSet == 1) {
					updateNotiText("Standby.");
					canRun = true;
					if (!isCheckConnStats) {
						new Thread(checkConnectionThread).start();
					}
				}
			}

			@Override
			public void settingsChanged() throws RemoteException {
				AndMICMainService.this.loadSettings();

			}
		};
	}

	// No-op logger
	static class Log{
		/**
		 * Discards every message, so the Log.d calls here do nothing.
		 */
		static void d(String tag, String msg){
		}
	}
}
