/*
 * Plays three bundled alert sounds through one shared SoundPool on the ring stream. initContext
 * must run first: it stores the context, builds the pool and loads each asset, keeping the
 * returned sound ids. playOrderTipAudio starts a single-thread scheduler that repeats the
 * new-order sound, while the warn and cancel sounds play once per call. stopAudio cancels the
 * scheduler and stops the tracked streams, and releaseResource frees the pool. All state is static
 * and unsynchronized, and the repeating task writes newOrderId from the scheduler thread.
 */
package com.norberel.hx.driver.helper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.norberel.hx.driver.utils.MyLog;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioHelper {

    /**
     * Asset paths also serve as keys: playAudio compares the path it is given with these constants
     * to decide which stream id to record.
     */
    private static final String DRIVER_ORDER_AUDIO = "audio/driver_order.ogg";
    private static final String ORDER_WARN_AUDIO = "audio/order_waring.mp3";
    private static final String ORDER_CANCEL_AUDIO = "audio/order_cancel.mp3";

    private static Context context = null;
    private static SoundPool soundPool = null;

    private static ScheduledExecutorService taskTimer_order;

    /**
     * Stream ids from SoundPool.play, where 0 means none is tracked. stopAudio stops a stream only
     * when its id is non-zero and then resets it to 0.
     */
    private static int newOrderId = 0;     //标记NewOrder播放状态
    private static int cancelOrderId = 0;

    /**
     * Sound ids from SoundPool.load. Each stays -1 when its asset could not be opened.
     */
    private static int driver_order_resid = -1;
    private static int order_warn = -1;
    private static int order_cancel = -1;


    public static void initContext(Context context){
        AudioHelper.context = context;
        soundPool = createSoundPool();
        AssetFileDescriptor driverOrder = getAsset(context,DRIVER_ORDER_AUDIO);
        AssetFileDescriptor orderWarn = getAsset(context,ORDER_WARN_AUDIO);
        AssetFileDescriptor orderCancel = getAsset(context,ORDER_CANCEL_AUDIO);
        if (driverOrder!=null){
            // SoundPool.load is asynchronous, so a sound played right after initContext may stay
            // silent until loading finishes. Each descriptor is closed right after load is called.
            driver_order_resid = AudioHelper.soundPool.load(driverOrder,1);
            closeAsset(driverOrder);
        }
        if (orderWarn!=null){
            order_warn = AudioHelper.soundPool.load(orderWarn,2);
            closeAsset(orderWarn);
        }
        if (orderCancel!=null){
            order_cancel = AudioHelper.soundPool.load(orderCancel,3);
            closeAsset(orderCancel);
        }
    }


    public static void playOrderTipAudio(){
        // One repeating alert at a time: the timer exists from the first call until stopAudio.
        if (taskTimer_order != null){
            return;
        }
        // The timer is created before the newOrderId check. If a new-order stream is still
        // tracked, nothing is scheduled, yet the non-null timer still blocks later calls until
        // stopAudio clears it.
        taskTimer_order = Executors.newScheduledThreadPool(1);
        if (newOrderId == 0){
            // An initial delay of 0 plays at once, then the sound repeats 18 seconds after each
            // run ends, because the delay is fixed rather than the rate.
            taskTimer_order.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    playAudio(DRIVER_ORDER_AUDIO,driver_order_resid);
                }
            },0,18, TimeUnit.SECONDS);
        }
    }

    public static void playWarnAudio(){
        playAudio(ORDER_WARN_AUDIO,order_warn);
    }

    public static void playCancelAudio(){
        playAudio(ORDER_CANCEL_AUDIO,order_cancel);
    }

    /**
     * Returns null when openFd throws, for example for a missing asset, and initContext then skips
     * loading that sound.
     */
    private static AssetFileDescriptor getAsset(Context context,String audioPath){
        AssetManager assetManager = context.getAssets();
        AssetFileDescriptor am = null;
        try {
            am = assetManager.openFd(audioPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return am;
    }

    private static void closeAsset(AssetFileDescriptor asset){
        try {
            asset.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private static SoundPool createSoundPool() {
        SoundPool soundPool;
        // On Lollipop and later the pool is built with ring-stream audio attributes; older
        // versions use the deprecated constructor that the annotation covers. Either way, at most
        // 5 streams play at once.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            AudioAttributes.Builder attribute = new AudioAttributes.Builder();
            attribute.setLegacyStreamType(AudioManager.STREAM_RING);

            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5);
            builder.setAudioAttributes(attribute.build());
            soundPool = builder.build();
        }else {
            soundPool = new SoundPool(5,AudioManager.STREAM_RING,0);
        }
        return soundPool;
    }

    private static void playAudio(String audioPath,int soundID){
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        float audioMaxVolumn = manager.getStreamMaxVolume(AudioManager.STREAM_RING);
        float volumnCurrent = manager.getStreamVolume(AudioManager.STREAM_RING);
        // Example: ring volume 5 of a maximum of 7 gives about 0.71 on both channels, so alerts
        // follow the ringer setting. A ringer at 0 plays silently.
        float volumnRatio = volumnCurrent / audioMaxVolumn;

        if (DRIVER_ORDER_AUDIO.equals(audioPath)){
            // Each repeat overwrites newOrderId, so stopAudio stops only the latest new-order
            // stream. The warn sound's stream id is not kept, so stopAudio cannot stop it.
            newOrderId = AudioHelper.soundPool.play(soundID, volumnRatio, volumnRatio, 0, 0, 1f);
        }else if (ORDER_CANCEL_AUDIO.equals(audioPath)){
            cancelOrderId = AudioHelper.soundPool.play(soundID, volumnRatio, volumnRatio, 0, 0, 1f);
        }else {
            AudioHelper.soundPool.play(soundID, volumnRatio, volumnRatio, 0, 0, 1f);
        }
        MyLog.e("新订单ID=="+newOrderId+"取消订单ID=="+cancelOrderId);
    }

    public static void stopAudio(){
        // The timer is shut down before the streams are stopped, so no repeat starts a new stream
        // afterwards.
        releaseTaskTimer();
        if (newOrderId != 0){
            soundPool.stop(newOrderId);
            newOrderId = 0;
        }
        if (cancelOrderId != 0){
            soundPool.stop(cancelOrderId);
            cancelOrderId = 0;
        }
    }

    public static void releaseResource() {
        // After this soundPool is null, so initContext has to run again before any play or stop.
        soundPool.release();
        soundPool = null;
        releaseTaskTimer();
    }

    private static void releaseTaskTimer(){
        // shutdownNow interrupts a running task. The field is nulled in every case, so the next
        // playOrderTipAudio builds a fresh scheduler.
        if (taskTimer_order!=null && !taskTimer_order.isShutdown()){
            taskTimer_order.shutdownNow();
        }
        taskTimer_order = null;
    }


}
