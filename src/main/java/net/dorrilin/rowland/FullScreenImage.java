/*
 * Shows the image at a content URI passed in the launching intent as a full-screen zoomable view,
 * reading the bitmap through the content resolver; if reading fails, the error is printed and no
 * content view is set.
 */
package net.dorrilin.rowland;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;

import net.dorrilin.common.TouchImageView;

public class FullScreenImage extends Activity
{

    public static final String URI_KEY = "URI_KEY";
    public static final String BITMAP_KEY = "BITMAP_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try{
            Intent intent = getIntent();
            // Callers must put the image's Uri under URI_KEY.
            Uri uri = intent.getParcelableExtra(URI_KEY);
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

            // A null bitmap leaves the activity without content.
            if(bitmap != null)
            {
                TouchImageView view = new TouchImageView(this);
                view.setImageBitmap(bitmap);
                view.setMaxZoom(4f);
                setContentView(view);
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
    }
}
