/*
 * Provides the base for the login tip screens: a borderless dialog that touch and back cannot
 * cancel, sized from ScreenInfo when shown, with a five-second countdown. startCountdown only
 * builds the Timer and TimerTask, and each subclass schedules them in its onCreate with no delay
 * and a one-second period. Each tick posts a message with what 101 and the whole seconds left to
 * ControlUI's handler, which each subclass replaces with its own. remainingMillis is shared with
 * subclasses: zero means not started, and their handlers set it back to zero when the count ends.
 */
package com.veldatix.sdk.inner.ui.logintip;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.veldatix.sdk.inner.platform.ControlUI;
import com.veldatix.sdk.inner.ui.ScreenInfo;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownDialog extends Dialog {
	public Context context;
	public Timer timer;
	public TimerTask timerTask;
	public long remainingMillis = 0;

	public CountdownDialog(Context context) {
		super(context);
		this.context = context;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Must run before any content is added to the window, which subclasses do later in
		// onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

	private void resizeWindow() {
		int width;
		int height;
		// Example: orientation 0 with screenWidth 1920 gives 1344 by 806; any other orientation
		// with screenWidth 1080 gives 1015 by 974.
		if(ScreenInfo.orientation==0){
			width=(int)(ScreenInfo.screenWidth*0.7);
			height=(int)(width*0.6);
		} else {
			width=(int)(ScreenInfo.screenWidth*0.94);
			height=(int)(width*0.96);
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
	}
	
	public void startCountdown(){
		timerTask=new TimerTask() {
			@Override
			public void run() {
				// 首次执行时从5秒开始倒计时（以毫秒计）
				if(remainingMillis == 0){
					remainingMillis = 5000;
				}else{
					// Ticks send 5, 4, 3, 2, 1, 0 over five seconds; the count halts only because
					// subclass handlers cancel at 0, otherwise the next tick would see zero and
					// start again at 5.
					remainingMillis -= 1000;
				}
				Message msg = new Message();
				msg.what = 101;
				// Long division, autoboxed to Long, which subclass handlers cast back.
				msg.obj = remainingMillis / 1000;
				ControlUI.getHandler().sendMessage(msg);
			}
		};
		// Not scheduled here; a cancelled Timer cannot take new tasks, so this must run again
		// before each schedule.
		timer=new Timer();
	}
	
	public void stopCountdown(){
		// Nulling both fields makes repeated calls do nothing; remainingMillis is left as it is.
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(timerTask!=null){
			timerTask.cancel();
			timerTask=null;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky mode is used from KitKat on. Below that, or on focus loss, only the
        // fullscreen flag is set.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

	@Override
	public void show() {
		super.show();
		// Runs after super.show, which calls onCreate on the first show, so this size is applied
		// after the subclass layout is inflated.
		resizeWindow();
	}
}
