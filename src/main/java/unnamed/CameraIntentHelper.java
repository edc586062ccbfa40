/*
 * Supports choosing an image from other apps. getCameraIntents lists one explicitly targeted copy
 * of the image intent per matching activity. getResultUri turns the result intent's data into a
 * URI the caller can read, rewriting media-document URIs to media store URIs.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the intents of the apps that can supply an image, and reads the image they return.
 */
public class CameraIntentHelper {

    /**
     * One intent per app that handles the action for images, aimed at that app, leaving out the
     * system documents picker.
     */
    public static List<Intent> getCameraIntents(PackageManager packageManager, String action, boolean includeDocuments) {
        // ACTION_GET_CONTENT is matched by type alone; any other action also gets the external
        // images collection as its data.
        Intent imageIntent = Intent.ACTION_GET_CONTENT.equals(action)
                ? new Intent(action) : new Intent(action, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imageIntent.setType("image/*");
        List<Intent> intents = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(imageIntent, 0)) {
            if (info.activityInfo.packageName.equals("com.android.documentsui")) {
                continue;
            }
            // Each copy is pinned to one activity by component and package, so launching it opens
            // that app directly instead of a chooser.
            Intent intent = new Intent(imageIntent);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            intent.setPackage(info.activityInfo.packageName);
            intents.add(intent);
        }
        return intents;
    }

    /**
     * The picked image's URI. An image picked as a media document is given as its media store
     * entry, whose DATA column holds the file path.
     */
    public static Uri getResultUri(Context context, Intent data) {
        Uri uri = data.getData();
        if (uri != null && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // The document ID is a type, a colon and the media row ID; for "image:42" the URI
            // becomes the images collection with 42 appended.
            String mediaId = DocumentsContract.getDocumentId(uri).split(":")[1];
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
        }
        return uri;
    }
}
