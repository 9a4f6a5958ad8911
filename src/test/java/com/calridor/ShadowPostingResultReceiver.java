package com.calridor;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A ResultReceiver as Android runs it: a result sent from a service's worker thread is posted to
 * the receiver's handler. Robolectric's own shadow calls the receiver on the sending thread.
 */
@Implements(ResultReceiver.class)
public class ShadowPostingResultReceiver extends ShadowResultReceiver {
    @RealObject
    private ResultReceiver mReceiver;

    @Implementation
    @Override
    protected void send(int resultCode, Bundle resultData) {
        reflector(ResultReceiverSend.class, mReceiver).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverSend {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
