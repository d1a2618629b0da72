/*
 * Exercises the voice chat functions behind LuaJavaBridge.callVoiceChat: recording, playback,
 * download and speech recognition. Each request is a JSON object with a func field, and its reply
 * is read as the Lua message for the same func. Robolectric's MediaPlayer and SpeechRecognizer
 * shadows supply playback timing and recognition results, and the main looper is advanced by hand
 * to pass clip ends. Every test first logs the SDK start and sends init_yaya.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import stub.Driver;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
    @Before
    public void start() throws Exception {
        LoginTest.started();
        LuaJavaBridge.callVoiceChat("{\"func\":\"init_yaya\",\"appid\":\"1\"}");
    }

    /**
     * Fails with the func name as message when no reply arrived, then parses the reply.
     */
    private static JSONObject lua(String func) throws Exception {
        String s = Driver.luaFunc(func, 5);
        assertNotNull(func, s);
        return new JSONObject(s);
    }

    /**
     * The voice path ends in a slash, so the name is appended directly. Writing three bytes gives
     * playback, download and recognition a real file to use.
     */
    private static File voiceFile(String name) throws Exception {
        File f = new File(LuaJavaBridge.getVoicePath(Driver.activity) + name);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test
    public void initYaya() throws Exception {
        assertEquals("1", lua("init_yaya").getString("appid"));
        assertTrue(LuaJavaBridge.getVoicePath(Driver.activity).endsWith("/voice/"));
    }

    @Test
    public void startRecord() throws Exception {
        LuaJavaBridge.callVoiceChat("{\"func\":\"start_record\"}");
        String path = lua("start_record").getString("path");
        assertTrue(path, path.startsWith(LuaJavaBridge.getVoicePath(Driver.activity)) && path.endsWith(".amr"));
    }

    @Test
    public void stopRecord() throws Exception {
        LuaJavaBridge.callVoiceChat("{\"func\":\"start_record\"}");
        String path = lua("start_record").getString("path");
        LuaJavaBridge.callVoiceChat("{\"func\":\"stop_record\"}");
        JSONObject stop = lua("stop_record");
        assertEquals(path, stop.getString("path"));
        // Stopping right after starting gives a recorded time of 0.
        assertEquals(0, stop.getInt("time"));
        Driver.lua().clear();
        LuaJavaBridge.callVoiceChat("{\"func\":\"stop_record\"}");
        // A second stop with nothing recording is answered with an error instead of a path.
        assertEquals("not recording", lua("stop_record").getString("error"));
    }

    @Test
    public void playVoice() throws Exception {
        String path = voiceFile("a.amr").getPath();
        // The shadow gives this path a 1000 ms clip with no preparation delay, so advancing the
        // looper 2 seconds passes its end and play_voice_end arrives with the same flag.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        LuaJavaBridge.callVoiceChat("{\"func\":\"play_voice\",\"url\":\"" + path + "\",\"flag\":\"m1\"}");
        JSONObject play = lua("play_voice");
        assertEquals("m1", play.getString("flag"));
        assertEquals(path, play.getString("path"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("m1", lua("play_voice_end").getString("flag"));
        // A file that does not exist makes the last Lua message an error.
        LuaJavaBridge.callVoiceChat("{\"func\":\"play_voice\",\"url\":\"/no/such.amr\",\"flag\":\"m2\"}");
        assertTrue(Driver.lua().get(Driver.lua().size() - 1).contains("\"error\""));
    }

    @Test
    public void stopVoice() throws Exception {
        String path = voiceFile("b.amr").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        LuaJavaBridge.callVoiceChat("{\"func\":\"play_voice\",\"url\":\"" + path + "\",\"flag\":\"m1\"}");
        lua("play_voice");
        LuaJavaBridge.callVoiceChat("{\"func\":\"stop_voice\"}");
        lua("stop_voice");
        // After stop_voice, running past the clip's end must not produce play_voice_end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Driver.luaFunc("play_voice_end", 0));
    }

    @Test
    public void downloadFile() throws Exception {
        File from = voiceFile("c.amr");
        // The dl subfolder is not created by the test, so the download has to create it.
        String save = LuaJavaBridge.getVoicePath(Driver.activity) + "dl/c.amr";
        LuaJavaBridge.callVoiceChat("{\"func\":\"download_file\",\"url\":\"" + from.toURI() + "\",\"flag\":\"" + save + "\"}");
        assertEquals(save, lua("download_file").getString("path"));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(save).toPath())));
        Driver.lua().clear();
        LuaJavaBridge.callVoiceChat("{\"func\":\"download_file\",\"url\":\"https://pay.sdk-service.example/pay?order=0\",\"flag\":\"" + save + "x\"}");
        // A 404 answer is reported as the IOException text, and the save file must not be left
        // behind.
        assertEquals("java.io.IOException: HTTP 404", lua("download_file").getString("error"));
        assertFalse(new File(save + "x").exists());
    }

    /**
     * The recognition list has the wanted text first and "other" second; recognizeFile expects
     * only the first one to reach Lua.
     */
    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text, "other")));
        return b;
    }

    @Test
    public void recognizeFile() throws Exception {
        String path = voiceFile("d.amr").getPath();
        LuaJavaBridge.callVoiceChat("{\"func\":\"recognize_file\",\"url\":\"" + path + "\",\"flag\":\"r1\"}");
        Driver.idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer is fed from the file, which shows up as an audio source extra on its
        // intent.
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE));
        shadowOf(recognizer).triggerOnResults(results("hello"));
        JSONObject r = lua("recognize_file");
        assertEquals("r1", r.getString("flag"));
        assertEquals("hello", r.getString("text"));
        // The recognizer is destroyed once it has delivered a result.
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void recognizeUrl() throws Exception {
        String url = voiceFile("e.amr").toURI().toString();
        LuaJavaBridge.callVoiceChat("{\"func\":\"recognize_url\",\"url\":\"" + url + "\",\"flag\":\"r2\"}");
        // Polls for a recognizer instead of idling once as recognizeFile does, since for a URL it
        // appears only after the file is fetched.
        assertTrue(Driver.waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        JSONObject r = lua("recognize_url");
        assertEquals("r2", r.getString("flag"));
        // A recognition failure reaches Lua as the numeric error code with the request's flag.
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, r.getInt("error"));
    }
}
