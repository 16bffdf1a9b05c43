/*
 * Sleep timer: a start_timer command starts a thread that waits the given number of minutes, then
 * sends stop_service to MusicService and stops this service. stop_timer interrupts that thread
 * before it fires.
 */
package com.pelrabex.apps.proplayer.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

public class TimerService extends Service {
    Thread timerThread;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            String command = intent.getStringExtra("command");
            if(command.equals("start_timer")){
                final int minutes = intent.getIntExtra("time_in_mins", 0);

                // Interrupting any earlier timer means only the most recent start_timer can fire.
                if(timerThread!=null)
                    timerThread.interrupt();
                timerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(minutes>0){
                                // Converts minutes to milliseconds: 30 minutes sleeps 1,800,000
                                // ms. Zero or a missing extra skips the wait, and the thread ends
                                // without stopping the music.
                                Thread.sleep(minutes*60*1000);
                                Intent stopMusic = new Intent(TimerService.this.getApplicationContext(), MusicService.class);
                                stopMusic.putExtra("command", "stop_service");
                                startService(stopMusic);
                                TimerService.this.stopSelf();
                            }
                        } catch (InterruptedException e) {
                            // An interrupted timer ends here without sending the stop command.
                            e.printStackTrace();
                        }
                    }
                });
                timerThread.start();
            }else if(command.equals("stop_timer")){
                if(timerThread!=null&&timerThread.isAlive()){
                    timerThread.interrupt();
                }
                // The toast shows even when no timer was running.
                Toast toast = Toast.makeText(this, "Sleep timer stopped.", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
