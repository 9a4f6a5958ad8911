/*
 * Shows the current image's result bitmap full screen and closes on a double tap. With no current
 * image it finishes at once, before setting any layout.
 */
package calridor.OMatic;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

public class FullPreviewActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ImageManager.getCurrentImage() == null) {
            finish();
            return;
        }

        setContentView(R.layout.full_preview);
        ImageView imageView = (ImageView) findViewById(R.id.photo);
        imageView.setImageBitmap(ImageManager.getCurrentImage().getResultCopy(false));
        imageView.setOnTouchListener(new ImageGestureListener());
    }

    private class ImageGestureListener extends GestureListener {

        public ImageGestureListener() {
            super(FullPreviewActivity.this);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Only the release of the second tap closes the screen; the other events of the
            // gesture are left unhandled.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                FullPreviewActivity.this.finish();
                return true;
            }

            return false;
        }
    }
}
