/*
 * Lazily created shared holder of a bitmap list; callers insert pictures at chosen positions and
 * read back the same list object.
 */
package il.co.altenia.ernmobileapp.Model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class CheckPic {
    private ArrayList<Bitmap> pics = new ArrayList<>();

    private static CheckPic instance;

    public static CheckPic getInstance() {
        if (instance == null) {
            instance = new CheckPic();
        }

        return instance;
    }

    public void addPicToList(int index, Bitmap pic) {
        // Shifts later entries right; an index above the current size throws.
        pics.add(index, pic);
    }

    public ArrayList<Bitmap> getPics() {
        return pics;
    }
}
