package com.obmeNex;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks words through the system's text-to-speech engine.
 */
public class MyTtsTalker {
    private final TextToSpeech tts;

    public MyTtsTalker(Context context) {
        tts = new TextToSpeech(context, status -> { });
    }

    /**
     * flush drops whatever is still queued before this word.
     */
    public void speak(String word, boolean flush) {
        tts.speak(word, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, word);
    }
}
