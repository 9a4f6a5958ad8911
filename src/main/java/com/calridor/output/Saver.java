/*
 * Lets a saver report its maximum image copies and adjust pixel counts.
 */
package com.calridor.output;

public interface Saver{
    float getMaxImageCopies();
    void adjustSavePixelNum(SaveSizeCalulator.SaveParam size);
}
