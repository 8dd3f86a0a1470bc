// Stand-in for Facebook's callback manager: routes an activity result to the login or dialog that asked for it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Each login or dialog registers its callback under its request code. The answer of the stand-in
 * screen (com.facebook.FacebookActivity) is read the same way for all: an "error" extra gives
 * onError, RESULT_OK gives onSuccess with the value the requester makes from the answer, any other
 * result gives onCancel.
 */
public class CallbackManager {
    /** Makes the success value from the screen's answer (null when it gave no data). */
    public interface Answer<T> {
        T success(Intent data);
    }

    private final Map<Integer, Entry<?>> entries = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private static final class Entry<T> {
        final FacebookCallback<T> callback;
        final Answer<T> answer;

        Entry(FacebookCallback<T> callback, Answer<T> answer) {
            this.callback = callback;
            this.answer = answer;
        }

        void deliver(int resultCode, Intent data) {
            String error = data == null ? null : data.getStringExtra("error");
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(answer.success(data));
            } else {
                callback.onCancel();
            }
        }
    }

    /** Stand-in only: a later registration for the same request code replaces the earlier one. */
    public <T> void register(int requestCode, FacebookCallback<T> callback, Answer<T> answer) {
        entries.put(requestCode, new Entry<>(callback, answer));
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Entry<?> entry = entries.get(requestCode);
        if (entry == null) {
            return false;
        }
        entry.deliver(resultCode, data);
        return true;
    }
}
