/*
 * Resolves the app's cache and files directory paths and checks for bundled assets and plain
 * files. Each method that needs a Context fetches it from ContextProvider on every call, and
 * returns null or false when there is none instead of failing.
 */
package com.zf3.io;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

import services.ContextProvider;

public class AndroidFileSystem
{
    public String cachesDirectory()
    {
        Context context = ContextProvider.getInstance().getContext();
        if (context == null)
        {
            return null;
        }
        return context.getCacheDir().getAbsolutePath();
    }

    public String filesDirectory()
    {
        Context context = ContextProvider.getInstance().getContext();
        if (context == null)
        {
            return null;
        }
        return context.getFilesDir().getAbsolutePath();
    }

    public boolean assetExists(String path)
    {
        Context context = ContextProvider.getInstance().getContext();
        if (context == null)
        {
            return false;
        }

        AssetManager assetManager = context.getAssets();
        try
        {
            // Opening the asset is the existence test: an IOException from open means it is
            // absent. The stream is closed at once because only the open matters.
            assetManager.open(path).close();
        }
        catch (IOException ex)
        {
            return false;
        }
        return true;
    }

    /**
     * The AssetManager is returned as an untyped Object, so callers must cast it. It is null when
     * no Context is available.
     */
    public Object assetManager()
    {
        Context context = ContextProvider.getInstance().getContext();
        if (context == null)
        {
            return null;
        }
        return context.getAssets();
    }

    public boolean fileExists(String path)
    {
        return new File(path).exists();
    }
}
