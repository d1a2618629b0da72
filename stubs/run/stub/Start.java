// The start: runs AppActivity under Robolectric (the Android host here) with the stand-in server,
// and plays the engine's part, reading Lua calls and user actions from standard input.
package stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.lua.LuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
    static final String HELP = String.join("\n",
            "commands: callPlatformFunc JSON | callVoiceChat JSON | getConfigString KEY | checkPlatformBool KEY",
            "  showToast TEXT SECONDS | openURL URL | getNetState | showActivityIndicator | hideActivityIndicator | clearCache",
            "  tap ID | type ID TEXT | allow | refuse | facebook USER_ID TOKEN | facebook cancel",
            "  google ID EMAIL | google cancel | playservices on|off | pay | purchase ok|cancel | speech TEXT | wait SECONDS | show | png FILE | quit");

    @Test
    public void run() throws Exception {
        boolean permission = !"refuse".equals(System.getProperty("start.permission"));
        // the device plays any voice file as one second of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Driver.launch(permission);
        Driver.sleepIdle(1.5);
        System.out.println(HELP);
        System.out.print(Driver.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split(" ", 3);
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            try {
                switch (w[0]) {
                    case "callPlatformFunc": LuaJavaBridge.callPlatformFunc(arg); break;
                    case "callVoiceChat": LuaJavaBridge.callVoiceChat(arg); break;
                    case "getConfigString": System.out.println("= " + LuaJavaBridge.getConfigString(arg)); break;
                    case "checkPlatformBool": System.out.println("= " + LuaJavaBridge.checkPlatformBool(arg)); break;
                    case "showToast": LuaJavaBridge.showToast(arg.substring(0, arg.lastIndexOf(' ')),
                            Integer.parseInt(arg.substring(arg.lastIndexOf(' ') + 1))); break;
                    case "openURL": LuaJavaBridge.openURL(arg); break;
                    case "getNetState": System.out.println("= " + LuaJavaBridge.getNetState()); break;
                    case "showActivityIndicator": LuaJavaBridge.showActivityIndicator("", ""); break;
                    case "hideActivityIndicator": LuaJavaBridge.hideActivityIndicator(); break;
                    case "clearCache": LuaJavaBridge.clearCache();
                        System.out.println("cache: " + Arrays.toString(Driver.activity.getCacheDir().list())); break;
                    case "tap": Driver.tap(arg); break;
                    case "type": Driver.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "allow": Driver.permissions(true); break;
                    case "refuse": Driver.permissions(false); break;
                    case "facebook": signIn(w, LoginManager.EXTRA_USER_ID, LoginManager.EXTRA_TOKEN); break;
                    case "google": signIn(w, GoogleSignIn.EXTRA_ID, GoogleSignIn.EXTRA_EMAIL); break;
                    case "playservices": Driver.playServices(arg.equals("on")); break;
                    case "purchase": Driver.result(arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent()); break;
                    case "pay": System.out.println("page: " + Driver.pay()); break;
                    case "speech": speech(arg); break;
                    case "wait": Driver.sleepIdle(Double.parseDouble(arg)); break;
                    case "show": break;
                    case "png": Driver.png(arg); System.out.println("saved " + arg); break;
                    case "quit": return;
                    default: System.out.println(HELP);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            Driver.sleepIdle(0.5);
            System.out.print(Driver.describe());
        }
    }

    /** The recognition service hears the text (or nothing, for an empty one). */
    private static void speech(String text) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (text.isEmpty()) {
            shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        } else {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
            shadowOf(recognizer).triggerOnResults(results);
        }
    }

    private static void signIn(String[] w, String idExtra, String secondExtra) {
        if (w.length < 2 || w[1].equals("cancel")) {
            Driver.result(Activity.RESULT_CANCELED, null);
        } else {
            Driver.result(Activity.RESULT_OK, new Intent()
                    .putExtra(idExtra, w[1]).putExtra(secondExtra, w.length > 2 ? w[2] : ""));
        }
    }
}
