/*
 * Checks that the app's tts wrapper holds back all work until the speech engine reports it is
 * ready, and then passes text, languages, rate, pitch and stop through to that engine. The test
 * runs on Robolectric's shadow of TextToSpeech, with ShadowSpeechEngine fixing which languages are
 * installed. One activity, one wrapper and one engine shadow are shared through every step, so
 * each assertion depends on the steps before it. The test triggers engine readiness itself by
 * calling the captured OnInitListener.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TtsTest.ShadowSpeechEngine.class)
public class TtsTest {

    /** The phone's speech engine, with the languages it has installed. */
    @Implements(TextToSpeech.class)
    public static class ShadowSpeechEngine extends ShadowTextToSpeech {
        /**
         * The installed languages are fixed to France then US, and LinkedHashSet keeps that order,
         * which the "fr_FR|en_US" get_languages check relies on.
         */
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            return new LinkedHashSet<>(Arrays.asList(Locale.FRANCE, Locale.US));
        }
    }

    @Test
    public void speaksOnlyOnceEngineIsReady() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tts speech = new tts(activity);
        // This is taken after the wrapper is built, so the last TextToSpeech instance is the one
        // the wrapper made.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.say_text("too early".getBytes(), -1, -1, -1, "");
        assertNull(engine.getLastSpokenText());
        speech.set_language("fr".getBytes());
        assertNull(engine.getCurrentLanguage());

        // Robolectric never calls onInit by itself, so the test reports SUCCESS by hand; only
        // after this are calls expected to reach the engine.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speech.say_text("hello".getBytes(), -1, -1, -1, "");
        assertEquals("hello", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        File file = new File(activity.getFilesDir(), "speech.wav");
        // A non-empty last argument makes say_text write the speech to that path instead of
        // speaking it.
        speech.say_text("to a file".getBytes(), -1, -1, -1, file.getPath());
        assertEquals("to a file", engine.getLastSynthesizeToFileText());
        assertEquals(file, engine.getLastSynthesizeToFile());
        // Text exactly getMaxSpeechInputLength characters long is not spoken: the last spoken text
        // is still "hello".
        char[] limit = new char[TextToSpeech.getMaxSpeechInputLength()];
        Arrays.fill(limit, 'a');
        speech.say_text(new String(limit).getBytes(), -1, -1, -1, "");
        assertEquals("hello", engine.getLastSpokenText());

        assertEquals("fr_FR|en_US", new String(speech.get_languages()));
        // Without this the shadow does not accept Locale.FRENCH, and set_language would not change
        // the engine's language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        speech.set_language("fr".getBytes());
        assertEquals(Locale.FRENCH, engine.getCurrentLanguage());
        assertTrue(speech.is_language_available("fr".getBytes()));
        assertFalse(speech.is_language_available("xx".getBytes()));
        // Names as get_languages gives them.
        assertTrue(speech.is_language_available("fr_FR".getBytes()));
        speech.set_language("fr_FR".getBytes());
        assertEquals(Locale.FRANCE, engine.getCurrentLanguage());

        // The engine's private mParams Bundle is read by reflection, because the wrapper's rate
        // and pitch are checked there as percentages: 1.5 becomes 150 and 0.5 becomes 50.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        speech.set_rate(1.5f);
        speech.set_pitch(0.5f);
        assertEquals(150, params.getInt("rate"));
        assertEquals(50, params.getInt("pitch"));
        // Setting the same rate again does not rewrite the Bundle, so the 100 written here by hand
        // stays.
        params.putInt("rate", 100);
        speech.set_rate(1.5f);
        assertEquals(100, params.getInt("rate"));

        speech.stop();
        assertTrue(engine.isStopped());
    }
}
