/*
 * Runs a foreground service that records one phone call. startRecorderService passes a recording
 * type in the start intent, and onCreate builds a CallRecorder and posts a placeholder foreground
 * notification. Each start command saves the voice-call volume, raises it to the maximum and
 * starts recording to a file named from the phone number, type and time. CallRecorder reports back
 * through the Listener methods, which swap the notification under one id; the finished and error
 * callbacks also restore the saved volume. originalVolume is shared between onStartCommand and
 * those callbacks, and 0 there means no volume is saved.
 */
package com.mellalin.autorecordphonecalls.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mellalin.autorecordphonecalls.R;
import com.mellalin.autorecordphonecalls.activity.PermissionsActivity;
import com.mellalin.autorecordphonecalls.receiver.CallBroadcastReceiver;
import com.mellalin.autorecordphonecalls.receiver.LocalActionReceiver;

import shared.callrecorder.core.util.CallRecorder;
import shared.callrecorder.core.util.RecordingStorage;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class RecorderService extends Service implements CallRecorder.Listener {
    /**
     * Same channel string as RecorderServiceP, so both services post into one notification
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.mellalin.autorecordphonecalls.channel";
    /**
     * The foreground, recording, finished and error notifications all use this id, so each one
     * replaces the one before it.
     */
    private static final int ONGOING_NOTIFICATION_ID = 13;

    public CallRecorder recorder;
    /**
     * Holds the voice-call volume saved before it was raised to the maximum; 0 means none is
     * saved, so a real saved level of 0 would be read again on the next start.
     */
    public int originalVolume;
    /**
     * -2 means the type has not yet been read from a start intent. After the first onStartCommand
     * it keeps that value, or -1 if the extra was missing, for the life of this instance.
     */
    public int recordingType = -2;

    /**
     * Matches running services by class name. Any running instance counts, whether or not it is
     * recording.
     */
    public static boolean isServiceRunning(final Context context) {
        final String serviceClassName = RecorderService.class.getName();
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts nothing if an instance already runs, so a second call during a recording cannot
     * change its type. Because startForegroundService is used, onCreate must call startForeground,
     * which it does.
     */
    public static void startRecorderService(@NonNull final Context context, int type) {
        if (!isServiceRunning(context)) {
            final Intent serviceIntent = new Intent(context.getApplicationContext(), RecorderService.class);
            serviceIntent.putExtra("recording_type", type);
            ContextCompat.startForegroundService(context.getApplicationContext(), serviceIntent);
        }
    }

    /**
     * Stopping the service leads to onDestroy, which stops the recorder.
     */
    public static void stopRecorderService(@NonNull final Context context) {
        if (isServiceRunning(context)) {
            context.getApplicationContext().stopService(new Intent(context.getApplicationContext(),
                    RecorderService.class));
        }
    }

    @Override
    public void showErrorNotification() {
        final AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                originalVolume, 0);
        originalVolume = 0;

        if (recorder.getOutputFile() != null && recorder.getOutputFile().exists()) recorder.getOutputFile().delete();
        stopForeground(true);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.error))
                .setContentText(getString(R.string.can_not_recoding))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(false)
                .setAutoCancel(true);
        final Notification notification = builder.build();
        notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
    }

    @Override
    public void showFinishedNotification() {
        final AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                originalVolume, 0);
        originalVolume = 0;

        if (recorder.getOutputFile() != null && recorder.getOutputFile().exists()) {
            LocalActionReceiver.sendNewRecording(getApplicationContext(),
                    RecordingStorage.toRecording(getApplicationContext(), recorder.getOutputFile()));
        }

        stopForeground(true);
        final Intent newIntent = new Intent(getApplicationContext(), PermissionsActivity.class);
        // The activity reads this extra to open the newest recording.
        newIntent.putExtra("play_last_recording", true);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 2, newIntent, 0);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.recording_finished))
                .setContentText(getString(R.string.tap_to_view))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(false)
                .setAutoCancel(true);
        final Notification notification = builder.build();
        notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
    }

    @Override
    public void showRecordingNotification() {
        final Intent newIntent = new Intent(getApplicationContext(), RecorderService.class);
        newIntent.putExtra("stop_record", true);
        final PendingIntent pendingIntent =
                PendingIntent.getService(getApplicationContext(), 1, newIntent, 0);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.recording_this_call))
                .setContentText(getString(R.string.tap_to_stop))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setOngoing(true)
                .setAutoCancel(false);
        final Notification notification = builder.build();
        notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Handler binds to the thread running onCreate, which is the main thread for a
        // Service.
        recorder = new CallRecorder(this, new Handler());
        recorder.setListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once, and later starts reuse it.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                final NotificationChannel notificationChannel =
                        new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(getString(R.string.app_desc));
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(
                        Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Minimum-priority placeholder that satisfies startForeground until the recording notice
        // replaces it under the same id.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_desc))
                .setSmallIcon(R.drawable.ic_notification_recorder)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setAutoCancel(false);
        final Notification notification = builder.build();
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        // Stopping here ends a recording when the service is stopped by stopRecorderService or by
        // the stop_record intent.
        recorder.stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A null intent is ignored.
        if (intent == null) return START_NOT_STICKY;

        if (intent.getBooleanExtra("stop_record", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Reads the type only on the first start command. Later intents, including stop_record
        // taps, cannot change it.
        if (recordingType == -2)
            recordingType = intent.getIntExtra("recording_type", -1);

        AudioManager audioManager = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
        // Example: volume 4 and maximum 7 saves 4 and sets 7; a later callback writes 4 back and
        // resets the field to 0.
        if (originalVolume == 0)
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        // Guards against a second start command opening a new file during a recording.
        if (!recorder.isRecording()) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

            // The name follows the pattern number_type_millis.mp3, using the number held by
            // CallBroadcastReceiver.
            recorder.setOutputFile(new File(RecordingStorage.getRecordingsDir(),
                    CallBroadcastReceiver.getPhoneNumber() + "_" + recordingType + "_" +
                            Calendar.getInstance().getTimeInMillis() + ".mp3"));
            recorder.start();
        }

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start and stop the service.
        return null;
    }

}
