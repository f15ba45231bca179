package id.go.norsaren.sambara;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.util.ArrayDeque;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/** Host only: the card on the reader. Every IsoDep the app opens answers its commands from this queue. */
@Implements(IsoDep.class)
public class ShadowEktpCard extends ShadowIsoDep {
    /**
     * One queue for every IsoDep the app constructs. Answers are consumed in order across taps,
     * and unconsumed ones stay for the next tap.
     */
    static final Queue<byte[]> answers = new ArrayDeque<>();

    @Implementation
    protected void __constructor__(Tag tag) {
        // Every new IsoDep reads from this shared queue instead of a queue of its own.
        setTransceiveResponseQueue(answers);
    }
}
