/*
 * Routes debug and warning messages to Logcat or to a text file on external storage, chosen by one
 * static switch shared by every caller. Every d overload funnels into d(String, String) and every
 * w overload into w(String, String); when sWriteToFile is set, both append only the message text,
 * without its tag, through logToFile. Debug output is written only in file mode, while warnings
 * otherwise go to Logcat. A MotionEvent formatter and a lap timer build their text and hand it to
 * d.
 */
package com.calridor.Utilities;

import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logger which can save the logs to file. Once log to file is enabled, ALL the logs will be saved to file, no log
 * to Logcat.
 */
public class LogUtil {
    private static final String TAG = "Calridor";
    /**
     * Start of the current timing lap in epoch milliseconds, shared by startTiming and
     * printTiming; 0 until startTiming first runs.
     */
    private static long sTime;
    /**
     * Off by default and held only in memory, so file logging lasts until the process ends or it
     * is switched off.
     */
    private static boolean sWriteToFile = false;

    public static void setWriteToFile(boolean writeToFile) {
        LogUtil.sWriteToFile = writeToFile;
    }

    /**
     * Tags the message with the object's runtime class; a null object throws NullPointerException.
     */
    public static void d(Object object, String msg) {
        d(object.getClass(), msg);
    }

    /**
     * Class.toString() gives a tag such as "class com.calridor.Utilities.LogUtil".
     */
    public static void d(Class<?> toLog, String msg) {
        d(toLog.toString(), msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    /**
     * Each helper appends one segment starting with ". ", so d(MotionEvent) can chain them into a
     * single line.
     */
    private static void appendPointerCount(StringBuilder sb, int pointerCount) {
        sb.append(". ");
        sb.append(pointerCount);
        sb.append(" pointers");
    }

    private static void appendCurrentPointer(StringBuilder sb, int index, int id) {
        sb.append(". current pointer: index=");
        sb.append(index);
        sb.append(", id=");
        sb.append(id);
    }

    private static void appendPointerPosition(StringBuilder sb, MotionEvent event, int pointerIndex) {
        sb.append(". p");
        sb.append(pointerIndex);
        sb.append(": (");
        sb.append(event.getX(pointerIndex));
        sb.append(", ");
        sb.append(event.getY(pointerIndex));
        sb.append(")");
    }

    /**
     * The bits under ACTION_MASK give the action type, and ACTION_POINTER_INDEX_MASK shifted by
     * ACTION_POINTER_INDEX_SHIFT gives the pointer it concerns: a second finger touching down
     * gives ACTION_POINTER_DOWN with index 1, logged as the label, ". 2 pointers", the current
     * index and id, then ". p1: " with its position.
     */
    public static void d(MotionEvent event) {
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                sb.append("ACTION_DOWN");
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                appendCurrentPointer(sb, pointerIndex, event.getPointerId(pointerIndex));
                appendPointerPosition(sb, event, pointerIndex);
                break;
            }
            case MotionEvent.ACTION_UP: {
                sb.append("ACTION_UP");
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                appendCurrentPointer(sb, pointerIndex, event.getPointerId(pointerIndex));
                appendPointerPosition(sb, event, pointerIndex);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                sb.append("ACTION_MOVE");
                int count = event.getPointerCount();
                appendPointerCount(sb, count);
                // Move events can carry several pointers, so each is listed; two fingers give ". 2
                // pointers" followed by p0 and p1 positions.
                for (int i = 0; i < count; i++) {
                    appendPointerPosition(sb, event, i);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                sb.append("ACTION_CANCEL");
                appendPointerCount(sb, event.getPointerCount());
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                sb.append("ACTION_OUTSIDE");
                appendPointerCount(sb, event.getPointerCount());
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                sb.append("ACTION_POINTER_DOWN");
                appendPointerCount(sb, event.getPointerCount());
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                appendCurrentPointer(sb, pointerIndex, event.getPointerId(pointerIndex));
                appendPointerPosition(sb, event, pointerIndex);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                sb.append("ACTION_POINTER_UP");
                appendPointerCount(sb, event.getPointerCount());
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                appendCurrentPointer(sb, pointerIndex, event.getPointerId(pointerIndex));
                appendPointerPosition(sb, event, pointerIndex);
                break;
            }
            // Other action types, such as hover or scroll events, are logged only by this label.
            default:
                sb.append("ACTION UNKNOWN");
        }
        d(sb.toString());
    }

    /**
     * With file logging off the message is dropped; the tag is never written anywhere.
     */
    public static void d(String tag, String msg) {
        if (sWriteToFile) {
            logToFile(msg);
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (sWriteToFile) {
            logToFile(msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void startTiming() {
        sTime = System.currentTimeMillis();
    }

    /**
     * Logs milliseconds since the last startTiming or printTiming and restarts the lap: a start at
     * 1000, then prints at 1250 and 1400, report 250 and 150. Without a prior startTiming the
     * first figure is the full epoch time.
     */
    public static void printTiming(String msg) {
        d(msg + " takes " + (System.currentTimeMillis() - sTime));
        sTime = System.currentTimeMillis();
    }

    private static void logToFile(String msg) {
        File log = new File(Environment.getExternalStorageDirectory(), "Calridor.log.txt");
        if (!log.exists()) {
            try {
                // A failed create is only printed; FileWriter then tries to create the file
                // itself, and its IOException is printed too, so logging never throws to the
                // caller.
                log.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BufferedWriter writer = null;
        try {
            // The file is opened in append mode and closed for every message, keeping earlier
            // entries and buffering nothing between calls.
            writer = new BufferedWriter(new FileWriter(log, true));
            writer.append(msg);
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
