/*
 * Maps Uris to integer codes. Registration and lookup both branch on the platform version: Jelly
 * Bean MR2 and later use UriMatcher, and earlier versions use an exact-match HashMap. Both methods
 * run the same check, so a Uri is always looked up in the store it was added to.
 */
package dev.mark.share.utilities;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;

public final class UriRouter {
    private final UriMatcher matcher;
    private final int defaultCode;
    private final HashMap<Uri, Integer> uriCodes = new HashMap<>();

    public UriRouter(int defaultCode){
        this.defaultCode = defaultCode;
        this.matcher = new UriMatcher(defaultCode);
    }

    private boolean isUriMatcherAvailable(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public void addUri(Uri uri, int uriCode){
        if (isUriMatcherAvailable()){
            matcher.addURI(uri.getAuthority(),
                    uri.getPath(),
                    uriCode);
        }else{
            // Older platforms fall back to exact Uri lookup.
            uriCodes.put(uri, uriCode);
        }
    }

    public int match(Uri uri){
        if (isUriMatcherAvailable()){
            return matcher.match(uri);
        }else {
            Integer uriCode = uriCodes.get(uri);
            // On the map path, a Uri that was never added returns defaultCode.
            if (uriCode != null) {
                return uriCode;
            }else{
                return defaultCode;
            }
        }
    }

}
